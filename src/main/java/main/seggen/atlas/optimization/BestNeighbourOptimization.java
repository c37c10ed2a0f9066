/*
 * Hill-climbs an affine atlas transform. Each round builds small translation, scaling and rotation
 * steps, applies each one after the current transform, scores the candidates in parallel with
 * NMIComputer, and returns the best to the loop in AffineOptimization. Step sizes start at the
 * configured maxima, and halve_parameters halves them until finished sees all three below their
 * minimums. Scores are cached by transform in looked_for, so a candidate already scored is not
 * sent again. With a monitor, init first dry-runs the halving to learn how many rounds the
 * progress bar needs.
 */
package main.seggen.atlas.optimization;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

import javax.media.j3d.Transform3D;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import main.MasterControl;
import main.YaDiV;
import main.seggen.SegGenAtlas;
import main.seggen.atlas.Atlas;
import main.seggen.atlas.similarity.NMIComputer;
import main.seggen.atlas.similarity.SimilarityMeasure;

import misc.transform.AffineTransformation;

import settings.Settings;
import settings.SettingsOwner;

/**
 * A level-1 affine registration optimizer.
 * 
 * In the first implementation we use the simple hill-hlimbing technique to 
 * identify the best neighbour of the current candidate transformation. This neighbour
 * is then chosen as starting point and built from other neighbours.
 * 
 */
public final class BestNeighbourOptimization extends AffineOptimization {
	
	/**
	 * The smaller this value, the longer the process seek for a maximum.
	 */
	private float _min_translation;
	/**
	 * Lower bounds for the step sizes; a kind of step stops producing candidates once its size is
	 * no longer above its bound.
	 */
	private float _min_angle;
	private float _min_scale;
	
	/**
	 * Current step sizes, read from the settings maxima and halved together each round. _angle
	 * goes to Transform3D rotations and so is in radians; _scale_factor is added to or taken from
	 * 1.
	 */
	private float _translation;
	private float _angle;
	private float _scale_factor;
	
  /** Halving steps done */
  private int _halving_steps;
	
	/** Stores all similairities, till now looked for */
	private final HashMap<Transform3D, Float> looked_for = new HashMap<Transform3D, Float>();
	
	/**
	 * Constructor.
	 * @param atlas Is used as reference for similarity computation.
	 * @param parent Can control termination of process.
	 * @param monitor Show bar in pronty.
	 */
	public BestNeighbourOptimization(final Atlas atlas, final SettingsOwner parent, final boolean monitor) {
	  super(parent, monitor);
	  _atlas = atlas;
	  init(atlas);
	}
	
	/**
	 * Constructor.
	 * @param atlas Is used as reference for similarity computation.
	 * @param parent Can control termination of process.
	 * @param monitor Show bar in pronty.
	 * @param trans Is used to start optimization process.
	 */
	public BestNeighbourOptimization(final Atlas atlas, final SettingsOwner parent, final boolean monitor, 
	                                 final AffineTransformation trans) {
	  // The starting transform goes to the superclass as _trans; init still sets _atlas and the
	  // step sizes.
	  super(parent, monitor, trans);
	  init(atlas);
	}
	
	private void init(final Atlas atlas) {
	  _atlas = atlas;
	  
	  set_label("Optimizing similarity");
	  // Dry run: it halves working copies of the settings until finished holds, so _halving_steps
	  // becomes the progress maximum. With a translation max of 16 and min of 1, translation needs
	  // five halvings (8, 4, 2, 1, 0.5), because finished wants a strict drop below the minimum.
	  // The count is the largest of the three kinds.
	  if ( _monitor ) {
	    /**
	     * Before doing, compute optimal number of halve_parameters calls
	     */

	    // safe values of parameters for reuse
	    _translation = (float) (double) Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_TRANS_MAX);
	    _min_translation = (float) (double) Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_TRANS_MIN);
	    _angle = (float) (double) Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_ROTATION_MAX);
	    _min_angle = (float) (double) Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_ROTATION_MIN);
	    _scale_factor = (float) (double) Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_SCALE_MAX);
	    _min_scale = (float) (double) Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_SCALE_MIN);

	    // _monitor is off during the dry run and set back afterwards; the counter is reset so the
	    // real run counts from 0.
	    _monitor = false;
	    while( ! finished() ) {
	      halve_parameters();
	    }
	    init_progress_measure("Rigid Optimization ...", 0, _halving_steps, 0);
	    _halving_steps = 0;
	    _monitor = true;
	  }
	  
	  // The step sizes are reloaded because the dry run has halved them; without this the real
	  // search would begin already finished.
	  _translation = (float) (double) Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_TRANS_MAX);
	  _min_translation = (float) (double) Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_TRANS_MIN);
	  _angle = (float) (double) Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_ROTATION_MAX);
	  _min_angle = (float) (double) Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_ROTATION_MIN);
	  _scale_factor = (float) (double) Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_SCALE_MAX);
	  _min_scale = (float) (double) Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_SCALE_MIN);
	}
	
	/**
	 * Returns relative steps, not absolute transforms: six axis translations, two uniform and/or
	 * six per-axis scalings, and six axis rotations, so at most 20 entries. A kind whose step is
	 * not above its minimum adds none, and the list may be empty.
	 */
	private LinkedList<Transform3D> get_next_steps( ) {
		LinkedList<Transform3D> nextSteps = new LinkedList<Transform3D>();

		// translation
		if ( _translation > _min_translation ) {
			Transform3D trans = new Transform3D();
			trans.setTranslation(new Vector3f(_translation,0,0));
			nextSteps.add(trans);

			trans = new Transform3D();
			trans.setTranslation(new Vector3f(-_translation,0,0));
			nextSteps.add(trans);

			trans = new Transform3D();
			trans.setTranslation(new Vector3f(0,_translation,0));
			nextSteps.add(trans);

			trans = new Transform3D();
			trans.setTranslation(new Vector3f(0,-_translation,0));
			nextSteps.add(trans);

			trans = new Transform3D();
			trans.setTranslation(new Vector3f(0,0,_translation));
			nextSteps.add(trans);

			trans = new Transform3D();
			trans.setTranslation(new Vector3f(0,0,-_translation));
			nextSteps.add(trans);
		}

		/** vector to move in image center */
		Vector3f center = 
			new Vector3f(
					(float)MasterControl.get_is().get_dim_x() / 2,    //x
					(float)MasterControl.get_is().get_dim_y() / 2,    //y
					(float)MasterControl.get_is().get_dim_z() / 2     //z
			);

		/** translate to origin transformation */
		Transform3D translate_center_to_origin = new Transform3D();
		// Scaling and rotation steps are built as T(center) * M * T(-center), so they pivot on the
		// image center. For a 256 x 256 x 100 image the center is (128, 128, 50): a uniform scale
		// of 1.1 moves (138, 128, 50) to (139, 128, 50) while the center stays put.
		translate_center_to_origin.setTranslation(new Vector3f(-center.x, -center.y, -center.z));
		/** translate from origin transformation */
		Transform3D translate_origin_to_center = new Transform3D();
		translate_origin_to_center.setTranslation(center);

		// scaling
		if ( _scale_factor > _min_scale ) {
			// Uniform and per-axis scaling are switched independently by the settings, so both,
			// either or neither may be added.
			if ( Settings.get_bool_option(SegGenAtlas.class, SegGenAtlas.OPT_SCALE_UNIFORM) ) {
				Transform3D scale = new Transform3D();
				scale.setScale(1.0 + _scale_factor);
				scale.mul(translate_center_to_origin);
				Transform3D trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				nextSteps.add(trans);

				scale = new Transform3D();
				scale.setScale(1.0 - _scale_factor);
				scale.mul(translate_center_to_origin);
				trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				nextSteps.add(trans);
			}
			if ( Settings.get_bool_option(SegGenAtlas.class, SegGenAtlas.OPT_SCALE_AXIS) ) {
				Transform3D scale = new Transform3D();
				scale.setScale(new Vector3d(1.0 + _scale_factor,1,1));
				scale.mul(translate_center_to_origin);
				Transform3D trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				nextSteps.add(trans);

				scale = new Transform3D();
				scale.setScale(new Vector3d(1.0 - _scale_factor,1,1));
				scale.mul(translate_center_to_origin);
				trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				nextSteps.add(trans);

				scale = new Transform3D();
				scale.setScale(new Vector3d(1,1.0 + _scale_factor,1));
				scale.mul(translate_center_to_origin);
				trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				nextSteps.add(trans);

				scale = new Transform3D();
				scale.setScale(new Vector3d(1,1.0 - _scale_factor,1));
				scale.mul(translate_center_to_origin);
				trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				nextSteps.add(trans);

				scale = new Transform3D();
				scale.setScale(new Vector3d(1,1,1.0 + _scale_factor));
				scale.mul(translate_center_to_origin);
				trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				nextSteps.add(trans);

				scale = new Transform3D();
				scale.setScale(new Vector3d(1,1,1.0 - _scale_factor));
				scale.mul(translate_center_to_origin);
				trans = new Transform3D(translate_origin_to_center);
				trans.mul(scale);
				nextSteps.add(trans);
			}
		}

		// rotation
		if ( _angle > _min_angle ) {
			Transform3D rot = new Transform3D();
			rot.rotX ( _angle );
			rot.mul(translate_center_to_origin);
			Transform3D trans = new Transform3D(translate_origin_to_center);
			trans.mul(rot);
			nextSteps.add(trans);

			rot = new Transform3D();
			rot.rotX ( -_angle );
			rot.mul(translate_center_to_origin);
			trans = new Transform3D(translate_origin_to_center);
			trans.mul(rot);
			nextSteps.add(trans);

			rot = new Transform3D();
			rot.rotY ( _angle );
			rot.mul(translate_center_to_origin);
			trans = new Transform3D(translate_origin_to_center);
			trans.mul(rot);
			nextSteps.add(trans);

			rot = new Transform3D();
			rot.rotY ( -_angle );
			rot.mul(translate_center_to_origin);
			trans = new Transform3D(translate_origin_to_center);
			trans.mul(rot);
			nextSteps.add(trans);

			rot = new Transform3D();
			rot.rotZ ( _angle );
			rot.mul(translate_center_to_origin);
			trans = new Transform3D(translate_origin_to_center);
			trans.mul(rot);
			nextSteps.add(trans);

			rot = new Transform3D();
			rot.rotZ ( -_angle );
			rot.mul(translate_center_to_origin);
			trans = new Transform3D(translate_origin_to_center);
			trans.mul(rot);
			nextSteps.add(trans);
		}

		return nextSteps;
	}

	/**
	 * All three steps must be strictly below their minimums, or have halved down to 0.0, so a
	 * minimum of 0 or less still ends the process.
	 */
	@Override
	protected boolean finished() {
		if ( ( ( _translation < _min_translation || _translation <= 0 ) && 
				( _angle < _min_angle || _angle <= 0 ) &&
				( _scale_factor < _min_scale || _scale_factor <= 0 ) ) ) 
			return true;
		else 
			return false;
	}

	@Override
	protected SimilarityMeasure compute_next() {

		/** Get all next steo transformations */
		final List<Transform3D> next_steps = get_next_steps();
		/** result similarity */
		SimilarityMeasure sim = null;

		/** thread list for NMIComputer tasks */
		final List<NMIComputer> thread_list = new LinkedList<NMIComputer>();
		/** thread list for NMIComputer results */
		final List<SimilarityMeasure> result_list = new LinkedList<SimilarityMeasure>();
		
		/* put all the new jobs in thread_list */
		for ( Transform3D t : next_steps ) {
			// t.mul(_trans) makes t = step * _trans, so the step acts after the current transform.
			// The product replaces the list entry, which is also the key checked in looked_for.
			t.mul(_trans);
			/* simpliest check if already processed */
			
			
			if ( ! looked_for.containsKey(t) ) {
				thread_list.add(new NMIComputer(_atlas,t));
			}
		}
		
		// Null makes the caller halve the steps and leave its inner loop. This happens when no
		// kind still yields steps or when every candidate was already scored.
		if ( thread_list.size() == 0 ) {
			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, 
					"SimilarityMeasure: thread mayday (no transformations possible)");
			return null;
		}
		
		
		// invokeAll blocks until every NMIComputer on the shared pool is done. An interruption or
		// a failed task lands in the catch below, and the method returns sim as it stood, which is
		// null if no best had been chosen yet.
		try {
			/* execute all computation threads in the _ex excecute service */
			final List<Future<SimilarityMeasure>> computed_similarities = _ex.invokeAll(thread_list);
			
			if ( computed_similarities.size() == 0 ) {
				YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "computed mayday: computed_similarities.size() == 0");
			}
			
			for(final Future<SimilarityMeasure> future :computed_similarities){				
                result_list.add(future.get());
			}
			
			if ( result_list.size() == 0 ) {
				YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "computed mayday: result_list.size() == 0");
			}
			
			// Picks the strictly highest score, so a tie keeps the earlier entry in list order. An
			// empty list makes get(0) throw, which the catch turns into a null result.
			sim = result_list.get(0);
			final Iterator<SimilarityMeasure> result_it = result_list.iterator();
			final Iterator<Future<SimilarityMeasure>> comput_it = computed_similarities.iterator();
			do {
			  final SimilarityMeasure res = result_it.next();
			  final Future<SimilarityMeasure> com = comput_it.next();
			  final float similarity = res.compute();
			  
			  // Each scored transform is cached under the result's own transform, for the skip
			  // check above.
			  looked_for.put(res.get_transformation(), similarity);
			  
			  if ( similarity > sim.compute() ) {
				  sim = com.get();
			  }
			} while ( result_it.hasNext() );
		} catch (Exception e) {
			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "Error: " + e + " (sim = null!)");
		}
		
		return sim;
	}

	@Override
	protected void halve_parameters() {
		// All three sizes halve together, even those already below their minimum. The counter
		// feeds both the dry run in init and the progress bar.
		_angle /= 2;
		_translation /= 2;
		_scale_factor /= 2;
		_halving_steps ++;
    
	  set_progress_val(_halving_steps);
	}
}
