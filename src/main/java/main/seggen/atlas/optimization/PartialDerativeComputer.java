package main.seggen.atlas.optimization;

import java.util.concurrent.Callable;

import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;

import main.seggen.SegGenAtlas;
import main.seggen.atlas.Atlas;
import main.seggen.atlas.similarity.EntropieComputer;
import main.seggen.atlas.similarity.HistogramPartComputer;

import misc.transform.NonrigidTransformation;

import settings.Settings;

/**
 * Threaded class for partial derativedComputer 
 */
public final class PartialDerativeComputer implements Callable<PDCResult>
{
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	private final NonrigidTransformation _transform;
	private final Atlas _atlas;
	private final int _z;
	private final int _y;
	private final int _x;
	
	/**
	 * Reused for every similarity evaluation of this task and cleared before each one. Each task
	 * has its own set, so parallel tasks never share counts.
	 */
	private final EntropieComputer _imageEntropy = new EntropieComputer();
	private final EntropieComputer _atlasEntropy = new EntropieComputer();
	private final EntropieComputer _jointEntropy = new EntropieComputer();
	private final Point3i _start = new Point3i();
	private final Point3i _finish = new Point3i();
	private final NonRigidOptimization _opt; 
	  
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// constructor 
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** constructor. 
	 * @param atlas	the atlas
	 * @param transform	the non-rigid-transform
	 * @param x	3D-x coord
	 * @param y	3D-y coord
	 * @param z	3D-z coord
	 * @param opt	the owner
	 */
	public PartialDerativeComputer(Atlas atlas, NonrigidTransformation transform, int x, int y, int z, NonRigidOptimization opt)
	{
		_transform = transform;
		_x = x;
		_y = y;
		_z = z;
		_opt = opt;	
		_atlas = atlas;

		//start corner of the region influenced by the grid point
		_start.x =  Math.max((int)((x - 3) * transform.get_cell_size().x), 0);
		// Region around the grid point, clipped to the cube. With cell size 10 and x = 5, x runs
		// from (5-3)*10 = 20 to (5+1)*10 = 60.
		_start.y =  Math.max((int)((y - 3) * transform.get_cell_size().y), 0);
		_start.z =  Math.max((int)((z - 3) * transform.get_cell_size().z), 0);
		 
		//finish corner of the region influenced by the grid point
		_finish.x = Math.min((int)((x + 1) * transform.get_cell_size().x), atlas.get_voxel_cube().get_dim_x() - 1);
		_finish.y = Math.min((int)((y + 1) * transform.get_cell_size().y), atlas.get_voxel_cube().get_dim_y() - 1);
		_finish.z = Math.min((int)((z + 1) * transform.get_cell_size().z), atlas.get_voxel_cube().get_dim_z() - 1);
		 
	}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// thread control	
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public PDCResult call()
	throws Exception
	{   
		//compute the partial-derative for grid-point-coordinates
		 Vector3f gradient = new Vector3f();
		 // The factor scales the per-axis grid spacing, so the probe step follows the cell size on
		 // each axis.
		 float delta_factor = Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_DELTA).floatValue();
		
		 // The point is moved in place and restored to its original value after each axis. The
		 // next axis and later tasks then start from the unperturbed position.
		 Point3f grid_point = _transform.get_grid_point(_x, _y, _z);
		
		 float orig_x = grid_point.x;
		 float orig_y = grid_point.y;
		 float orig_z = grid_point.z;
		 
		 float right_sim = 0, left_sim = 0;
		 // With dx 10 and a factor of 0.1, x is probed at orig - 1 and orig + 1.
		 float delta = _transform.get_dx() * delta_factor;           
		 
		 //for x      
		 if( ! stop())
		 {
			 grid_point.x = orig_x + delta;
			 right_sim = computeSimilarity();
			 grid_point.x = orig_x - delta;
			 left_sim = computeSimilarity(); 
			 // Central difference: with delta 1, right 1.2 and left 1.0, the x component is 0.2 / 2
			 // = 0.1.
			 gradient.x = (right_sim - left_sim) / (2 * delta);  
			 grid_point.x = orig_x;
		 }            
		 
		 //for y
		 if( ! stop())
		 {
			 delta = _transform.get_dy() * delta_factor;
			 
			 grid_point.y = orig_y + delta;
			 right_sim = computeSimilarity();
			 grid_point.y = orig_y - delta;
			 left_sim = computeSimilarity(); 
			 gradient.y = (right_sim - left_sim) / (2 * delta);  
			 grid_point.y = orig_y;
		 }          
		  
		//for z
		 if( ! stop())
		 {
			 delta = _transform.get_dz() * delta_factor; 
			 
			 grid_point.z = orig_z + delta;
			 right_sim = computeSimilarity();
			 grid_point.z = orig_z - delta;
			 left_sim = computeSimilarity(); 
			 gradient.z = (right_sim - left_sim) / (2 * delta);  
			 grid_point.z = orig_z;     
			
			 // Progress is counted only when the z axis ran. A stop request skips it.
			 _opt.inc_progress_value(1);
		 }

		// Axes skipped by a stop request keep a zero component.
		return new PDCResult(_x, _y, _z, gradient);
	}

/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// other methods	
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/** Methode to compute the Similarity between Atlas and Image. 
	 * @return the Similarity
	 */
	private float computeSimilarity() throws Exception
	{     
		// The computers accumulate counts, so they must be emptied before each evaluation.
		_imageEntropy.clear();
		_atlasEntropy.clear();
		_jointEntropy.clear(); 

		//fraction of voxels to consider
		float considered_voxel = Settings.get_int_option(SegGenAtlas.class, 
				SegGenAtlas.OPT_SIM_VOXELS) * 1.0f/100;   

		// The setting is a percentage: 25 becomes 0.25 of the region's voxels, sampled at random.
		HistogramPartComputer computer = new HistogramPartComputer(_atlas,
				_jointEntropy, _imageEntropy, _atlasEntropy, //entropies
				_transform,												//Transform
				_start, _finish,	//Boundings
				considered_voxel											//Considered voxels
				);  
		
		// A histogram failure ends this task; the optimization reports it.
		computer.call();
		
		 // A zero joint entropy occurs when there are no samples or only one distinct value pair.
		 // It returns 2.0 directly instead of dividing by zero.
		 if(_jointEntropy.compute() == 0) return 2.0f;
			
			 float sim = 0;
			 // A stop request yields similarity 0 without computing the ratio.
			 if( ! stop())
			 {
				 sim = (_imageEntropy.compute() + _atlasEntropy.compute()) / _jointEntropy.compute();
			 } 
			 return sim; 
		 
	}     
	
	/** gets if a stop was requested
		@return if to stop 
	*/
	private boolean stop()
	{
		return _opt.will_stop();
	}
}
