package main.seggen.atlas.optimization;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.media.j3d.Transform3D;

import main.YaDiV;
import main.seggen.atlas.Atlas;
import main.seggen.atlas.VoxelCubeJointHistogram;
import main.seggen.atlas.similarity.NMIComputer;
import main.seggen.atlas.similarity.SimilarityMeasure;

import misc.StopWatch;
import misc.transform.AffineTransformation;

import settings.SettingsOwner;

import threads.RSThread;

/**
 * Hill-climbing base: subclasses supply neighbour search, step halving and the stop rule, and this
 * class keeps the best transformation found.
 */
public abstract class AffineOptimization extends RSThread {
  
  private static final int THREADCOUNT = 8;
  /** the current value transformation (hopefully converges to similarity maximum) */
	protected Transform3D _trans = new Transform3D();
  /** Executor for computation */
	protected final static ExecutorService _ex = Executors.newFixedThreadPool(THREADCOUNT);
  /** image comparison uses the grid of the atlas */
	protected Atlas _atlas;
	
	/**
	 * Constructor.
	 * @param parent Can control termination of process.
	 * @param monitor Show bar in pronty.
	 */
	public AffineOptimization(final SettingsOwner parent, final boolean monitor) {
		super(parent, monitor, true);
	}
	
	/**
	 * Constructor.
	 * @param parent Can control termination of process.
	 * @param monitor Show bar in pronty.
	 * @param trans Is used to start optimization process.
	 */
	public AffineOptimization(final SettingsOwner parent, final boolean monitor, final AffineTransformation trans) {
		super(parent, monitor, true);
		_trans = trans.getTrans();
	}
	
	@Override
	public void my_run () {
		
		StopWatch sw = new StopWatch();
		sw.start();
		
		YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "Starting optimization process");
			
		/**
		 *  start value
		 */
		SimilarityMeasure next_sim = new NMIComputer(_atlas,_trans);
		// If the start value throws, next_sim keeps the uncomputed NMIComputer and is used as the
		// start anyway.
		try {
			next_sim = next_sim.call();
		} catch(Exception ex) {
			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "AffineOptimization: " + ex);
		}
		SimilarityMeasure sim = next_sim;
		
		while( ! finished() && ! _stop_soon ) {
			// Keeps stepping while the best neighbour improves. When none does, or compute_next
			// returns null, it halves the steps and re-checks finished.
			while( true ) {
				
				// Adopts next_sim only if strictly better, so _trans holds the best transformation
				// seen so far.
				if ( next_sim != null && next_sim.compute() > sim.compute() ) {
					sim = next_sim;
					_trans = next_sim.get_transformation();
				}
				final SimilarityMeasure current_sim = compute_next();
				
				// The atlas gets a copy, so it does not share the matrix held by sim.
				_atlas.set_trans(new AffineTransformation(new Transform3D(sim.get_transformation())));
				
				VoxelCubeJointHistogram.get_instance().build_histogram(sim.get_joint_entropy(), "" + sim.compute());
				
				next_sim = current_sim;
				
				// An equal similarity counts as no gain, so a plateau also halves the steps.
				if ( ( next_sim == null ) || ! ( sim.compute() < next_sim.compute() ) ) {
					halve_parameters();
					break;
				}
			}
		}
		
		set_progress_val(get_progress_max());
		
		YaDiV.report( 
				YaDiV.ReportType.REPORT_TIME, 
				"Finished optimazion process, max similarity = " + sim.compute() 
				+ " in " + sw);
		
		VoxelCubeJointHistogram.get_instance().build_histogram(sim.get_joint_entropy(), "" + sim.compute());
		
	}
	
	/**
	 * Half the step sizes
	 */
	abstract protected void halve_parameters ();
	
	/**
	 * Criterion to finish the first algorithm.
	 */
	abstract protected boolean finished ();
	
	/**
	 * Compute the next transform to track.
	 * @return Best transformation, or null if similarity has decreased after step
	 */
	abstract protected SimilarityMeasure compute_next ();

}
