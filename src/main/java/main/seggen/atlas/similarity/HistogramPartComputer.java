package main.seggen.atlas.similarity;

import java.util.Hashtable;
import java.util.Random;
import java.util.concurrent.Callable;

import javax.vecmath.Point3f;
import javax.vecmath.Point3i;

import main.MasterControl;
import main.seggen.atlas.Atlas;

import misc.VoxelColorTable;
import misc.grid.RegularGrid3i;
import misc.transform.Transformation;

/**
 * implementation of HistogramPartComputer 
 */ 
 
public final class HistogramPartComputer implements Callable<Hashtable<Integer, Integer>>
{
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

	/** entropy of the joint data sets*/
	private final EntropieComputer _joint_entropy;
	/** entropy of the atlas voxel data set*/
	private final EntropieComputer _atlas_entropy;
	/** entropy of the image voxel data set */
	private final EntropieComputer _image_entropy;
	/** a filter*/
	private final ReconstructionFilter _filter;
	/** the current transform*/
	private final Transformation _trans;			
	/** the atlas*/
	private final Atlas _atlas;
	/** the current voxel cube of the image*/
	private final RegularGrid3i _image_cube;
	/** the finish border in the atlas*/
	private final Point3i _finish;
	/** the start border in the atlas*/
	private final Point3i _start;
	/** true if complete atlas considered*/
	private boolean _use_all = true;
	/** the percentage in voxels to consider */
	private float _to_use;

	 
	/** the color table for the atlas*/
	public static VoxelColorTable _atlas_colors;
	/**	the color table for the image*/
	public static VoxelColorTable _image_colors;

	/** initializes the color tables */
	public static void init_voxel_color_tables()
	{
		
		// Identity tables: each voxel value maps to itself. Both must be built before any call(),
		// since look_for indexes them directly.
		_atlas_colors = new VoxelColorTable(Atlas.get_instance().get_voxel_value_range());
		for(int i = 0; i < _atlas_colors._colors.length; i++)
			_atlas_colors._colors[i] = i;
		
		_image_colors = new VoxelColorTable(MasterControl.get_is().get_voxel_value_range());
		for(int i = 0; i < _image_colors._colors.length; i++)
			_image_colors._colors[i] = i;
	} 
	
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// constructor 
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	 
	/** constructor.
	 * @param atlas	the atlas
	 * @param joint_entropy entropy of joint-space
	 * @param image_entropy entropy of image-Vcube
	 * @param atlas_entropy entropy of atlas-Vcube
	 * @param trans	the transform
	 * @param start point3i-container for start
	 * @param finish point3i-container for finish
	 */
	public HistogramPartComputer(Atlas atlas, 
			EntropieComputer joint_entropy, EntropieComputer image_entropy, EntropieComputer atlas_entropy,
			Transformation trans, 
			Point3i start, Point3i finish
			)
	{  
		_atlas = atlas;    		
		_image_entropy = image_entropy;   
		_atlas_entropy = atlas_entropy;    	
		_joint_entropy = joint_entropy;

		_trans = trans;

		_start = start;
		_finish = finish;		 

		// The image cube is fetched once, at construction.
		_image_cube = MasterControl.get_is().get_voxel_cube();  
		// Points outside the image sample as 0, see NearestNeighbourhoodFilter.
		_filter =  new NearestNeighbourhoodFilter(_image_cube);

	}

	/** constructor.
	 * @param atlas	the atlas
	 * @param joint_entropy entropy of joint-space
	 * @param image_entropy entropy of image-Vcube
	 * @param atlas_entropy entropy of atlas-Vcube
	 * @param trans	the transform
	 * @param start point3i-container for start
	 * @param finish point3i-container for finish
	 * @param to_use	the percentage in voxels to consider	 
	 */
	public HistogramPartComputer(Atlas atlas, 
			EntropieComputer joint_entropy, EntropieComputer image_entropy, EntropieComputer atlas_entropy,
			Transformation trans, 
			Point3i start, Point3i finish,
			float  to_use
			)
	{ 
		// Same setup as the full-region constructor, then switched to random sampling.
		this(atlas, 
			 joint_entropy, image_entropy, atlas_entropy,
			 trans, 
			 start, finish);

		_use_all = false; 
		_to_use  = to_use;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// thread control	
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	  
	@Override
	public Hashtable<Integer, Integer> call() 
	throws Exception 
	{ 
		//compute all 
		if(_use_all)
			compute_for_all_voxel();
		//compute to_use Voxels
		else 
			compute_for_random_voxel();

		// Results go into the EntropieComputer objects passed in, which several computers may
		// share; the return value is always null.
		return null;
	}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// other methods	
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/** algorithm for computing over a random amount of voxels */
	private void compute_for_random_voxel()
	{  
		// The sample count uses the extents without +1. A fraction of 0.25 on a region with
		// extents 40 x 40 x 40 gives 16000 samples, and a region one voxel thick on any axis gives
		// none.
		int to_use = (int)(_to_use * (_finish.x - _start.x) * 
				(_finish.y - _start.y) * 
				(_finish.z - _start.z));
		int rand_x = _finish.x - _start.x + 1;
		int rand_y = _finish.y - _start.y + 1;
		int rand_z = _finish.z - _start.z + 1;

		// Unseeded, so each call samples a different voxel set.
		Random rand = new Random();
		for(int i = 0; i < to_use; i++)
		{
			// nextInt(n) returns 0..n-1, so the +1 in rand_x makes both start and finish
			// reachable.
			int x = rand.nextInt(rand_x) + _start.x;
			int y = rand.nextInt(rand_y) + _start.y; 
			int z = rand.nextInt(rand_z) + _start.z;

			look_for(x, y, z); 
		}	 
	}

	/** algorithm for computing over all voxels*/
	private void compute_for_all_voxel()
	{
		// Bounds are inclusive on both ends.
		for(int z = _start.z; z <= _finish.z; z++)
			for(int y = _start.y; y <= _finish.y; y++)
				for(int x = _start.x; x <= _finish.x; x++)	
					look_for(x, y, z);
	}

	/** looks for a new pair
	 *  @param x x-value to be match
	 *  @param y y-value  to be match
	 *  @param z z-value  to be match
	 */
	private void look_for(int x, int y, int z)
	{
		RegularGrid3i atlas_vc = _atlas.get_voxel_cube();

		//get gray value from atlas
		int atlas_value = _atlas_colors._colors[atlas_vc.get(x, y, z)];
		 
		// The atlas voxel is mapped into image space. The sample is rounded to the nearest integer
		// value before indexing the color table.
		Point3f p = _trans.transform(x, y, z);                                                
		//get gray value from inverse image
		int image_value = _image_colors._colors[(int)(_filter.sample(p) + 0.5)];


		//add position to  atlas-list 
		_atlas_entropy.insert_pair_key(atlas_value);
		//add position to image-list
		_image_entropy.insert_pair_key(image_value);		    			
		//add to both to  pair-list
		_joint_entropy.insert_pair_key(
				EntropieComputer.get_hash(atlas_value, image_value));

	}
}
