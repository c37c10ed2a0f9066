/*
 * Estimates normalized mutual information between the atlas and the image under an affine
 * transform. call() resets three shared entropy histograms and splits the atlas volume along z
 * into slab tasks. It runs those tasks on a fixed thread pool, where each task adds its voxel
 * samples to the same histograms, then evaluates (H(image) + H(atlas)) / H(joint). Results from
 * compute() and get_joint_entropy() describe the most recent call(), so call() must run first.
 */
package main.seggen.atlas.similarity;

import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3i;

import main.YaDiV;
import main.seggen.SegGenAtlas;
import main.seggen.atlas.Atlas;

import misc.transform.AffineTransformation;

import settings.Settings;

/**
	NMIComputer: implements a Similarity-measure by using Normalized mutual information 
*/

public final class NMIComputer implements SimilarityMeasure 
{
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// attributes
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
 

	/** the Atlas */
	private final Atlas _atlas;
	/** the transformation-matrix*/
	private Transform3D _trans;
	/** entropy of image voxel*/
	private EntropieComputer _image_entropy = new EntropieComputer();
	/** entropy of atlas voxel values */
	private EntropieComputer _atlas_entropy = new EntropieComputer();
	/** entropy of Joint-Space*/
	private EntropieComputer _joint_entropy = new EntropieComputer();
	
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// constructor 
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	/** 
	 * Constructor
	 * @param atlas	the Atlas-Data set 
	 * @param trans	the Transformation
	 *
	 */
	public NMIComputer(Atlas atlas, Transform3D trans)
	{    
		_atlas = atlas;
		_trans = trans; 
	}

////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// thread control	
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	 
	@Override
	public SimilarityMeasure call() throws Exception 
	{             
		// When set, each slab samples a random subset of voxels instead of visiting every voxel.
		boolean use_random = Settings.get_bool_option(
				SegGenAtlas.class, SegGenAtlas.OPT_SIM_RANDOM_VOXELS);
		int to_use = Settings.get_int_option(
				SegGenAtlas.class, SegGenAtlas.OPT_SIM_VOXELS);

		// start each evaluation with empty histograms
		_image_entropy = new EntropieComputer();
		_atlas_entropy = new EntropieComputer();
		// get_joint_entropy() returns these fresh objects, so a reference taken before this call
		// keeps the previous evaluation's counts.
		_joint_entropy = new EntropieComputer();

		//chose the parcount
		int thread_count = 1;
		
		//init the Threadpool
		ExecutorService es = Executors.newFixedThreadPool(thread_count);

		//init the LinkedList for Threads
		LinkedList<HistogramPartComputer> list = new LinkedList<HistogramPartComputer>();

		//get the Cube-Dimensions
 
		int dim_x = _atlas.get_voxel_cube().get_dim_x();
		int dim_y = _atlas.get_voxel_cube().get_dim_y();
		// part_width is dim_z divided by thread_count; with one thread and dim_z 100, a single
		// slab covers z 0 to 99.
		int dim_z = _atlas.get_voxel_cube().get_dim_z();
		
		//split along z into one part per thread
		int part_width = dim_z / thread_count; //Parts 
		
		//go through the RAW-data
		for(int z_start = 0; z_start < dim_z - 1; z_start += part_width)
		{
			Point3i start  = new Point3i(0, 0, z_start);
			// finish is inclusive and clamped to the last slice: with z_start 0 and part_width
			// 100, finish z is min(100, 100) - 1 = 99.
			Point3i finish = new Point3i(dim_x - 1, dim_y - 1, Math.min(z_start + part_width, dim_z) - 1 );
			//add an Array of HistogramPartComputer
			if(use_random)
				list.add(new HistogramPartComputer(_atlas, 
						_joint_entropy, _image_entropy, _atlas_entropy,
						new AffineTransformation(_trans), start, finish, to_use * 0.01f));
			else
				list.add(new HistogramPartComputer(_atlas, 
						_joint_entropy, _image_entropy, _atlas_entropy,
						new AffineTransformation(_trans), start, finish));
		}

		//run over Threads
		try
		{
			// invokeAll blocks until every task has finished; f.get() then rethrows any task
			// failure wrapped in an ExecutionException, which the catch below handles.
			List <Future<Hashtable<Integer, Integer>>> map_parts =  es.invokeAll(list);
 
			///////////////////////////////////////////////////////////////////////////
 
			for(Future<Hashtable<Integer, Integer>> f:map_parts)
			{   
				f.get();
			}       
		}
		catch (Exception ex)
		{
			YaDiV.report(YaDiV.ReportType.REPORT_DEBUG,
					"NMIComputer: Thread problem detected while computing Histogram: "+ex
					);
			es.shutdown();
			// The pool is shut down before rethrowing so its thread does not outlive the failed
			// evaluation.
			throw ex;
		}

		//stop all running Threads
		es.shutdown();
		// The returned value is dropped, but each EntropieComputer caches its entropy, so later
		// compute() calls reuse those values without summing again.
		compute();

		// Returning this lets a caller that submits measures to an executor get the evaluated
		// measure back from its Future.
		return this;
	}
	
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// other methods	
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	 
	@Override
	public float compute()
	{   
		//compute the Similarity 
		return 	(_image_entropy.compute() + _atlas_entropy.compute()) / _joint_entropy.compute();
	}  
	
	@Override
	public EntropieComputer get_joint_entropy()
	{
		return _joint_entropy;
	}
	
	@Override
	public Transform3D get_transformation() 
	{
		return _trans;
	}
	
	@Override
	public void set_transformation(Transform3D t) 
	{
		// Only the next call() uses the new transform; until then the histograms still reflect the
		// previous one.
		_trans = t;
	}
}
