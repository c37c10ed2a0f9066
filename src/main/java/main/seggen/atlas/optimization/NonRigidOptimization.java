package main.seggen.atlas.optimization;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;

import main.StatusBar;
import main.YaDiV;
import main.seggen.SegGenAtlas;
import main.seggen.atlas.Atlas;

import misc.transform.NonrigidTransformation;
import misc.transform.Transformation;

import settings.Settings;
import settings.SettingsOwner;

import threads.RSThread;

/**
 * Optimizes the Non-rigid-Transformation using gradient ascent 
 * @see NonrigidTransformation 
 */                                
public final class NonRigidOptimization extends RSThread 
{  
	/**
	 * Shared with every PartialDerativeComputer of this run; each task builds its own
	 * NonrigidTransformation from the current one.
	 */
	private final Atlas _atlas;
	private final NonrigidTransformation _transform;
	private final ExecutorService ex;	/**< the executer for multithreading*/
	  
/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// constructor
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/** Constructor. 
	 * @param atlas	the atlas
	 * @param before_trans	the global transform
	 * @param parent	the owner
	 * @param monitor	 */
	public NonRigidOptimization(Atlas atlas, Transformation before_trans, SettingsOwner parent, boolean monitor)
	{           	
		super(parent, monitor, true);
		
		//initialize the executer with multiple Threads   
		ex = Executors.newFixedThreadPool(Settings.get_int_option(
				SegGenAtlas.class, SegGenAtlas.OPT_THREAD_COUNT).intValue()
				);
		
		_atlas = atlas;

		// A nonrigid input seeds a new NonrigidTransformation built from it. Any other transform
		// becomes the base of a new 5x5x5 control grid sized to the atlas voxel cube.
		if(before_trans instanceof NonrigidTransformation) //no global transformation, only nonrigid 
			_transform = new NonrigidTransformation((NonrigidTransformation)before_trans); 
		else //global trans exists 
			_transform  = new NonrigidTransformation(_atlas.get_voxel_cube().get_dim_x(), 
					_atlas.get_voxel_cube().get_dim_y(), 
					_atlas.get_voxel_cube().get_dim_z(),  
					5, 5, 5, before_trans);
		//set myselve stopable
		StatusBar.get_instance().set_stopable(this);		 
	}
	
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
// thread control	
////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void my_run() 
	{    

		//mue = gradient step
		float mue = Settings.get_double_option(SegGenAtlas.class, SegGenAtlas.OPT_MUE).floatValue();
		
		Point3i dim = _transform.get_grid_dim();            
		int loop_count = 0;

		// The iteration count is read on every pass, so a settings change takes effect during a
		// running optimization.
		while(loop_count < Settings.get_int_option(SegGenAtlas.class, SegGenAtlas.OPT_ITERATION_COUNT).intValue() && ! _stop_soon) 
		{     
			loop_count ++;

			// The progress total is one step per control point. Each task adds its step only after
			// all three axes have run.
			init_progress_measure("Non-Rigid Optimization ...", 0, dim.x * dim.y * dim.z, 0);                     
 
			//definition of the looplist  
			LinkedList<PartialDerativeComputer> list = new LinkedList<PartialDerativeComputer>(); 
			//fill list with new calculatable Objects
			for(int z = 0; z < dim.z; z++)
				for(int y = 0; y < dim.y; y++)
					for(int x = 0; x < dim.x; x++)	
					{
						// Each task gets its own transform because call() moves one grid point
						// temporarily; parallel tasks must not see each other's moves.
						NonrigidTransformation trans = new NonrigidTransformation(_transform);
						list.add(new PartialDerativeComputer(_atlas, trans,  x, y, z, this));
					}                          
			
			//new instance of a  gradient-grid
			GradientGrid gradient = new GradientGrid(dim);
			
			// A failing task is reported and ends the optimization without updating the grid.
			try
			{   	
				//multithreading  
				List<Future<PDCResult>> map_parts = ex.invokeAll(list);  
				 
				//collect results from threads 
				for(Future<PDCResult> f:map_parts)
				{      
					// invokeAll returns only when all tasks are done, so get() does not wait here;
					// it rethrows a task's exception.
					PDCResult result =  f.get();
					gradient.set_gradient(result._x, result._y, result._z, result._gradient); 
				}           		
			}
			catch(Exception ex)
			{ 
				YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "ERROR WITH TREADS WHILE OPTIMIZING NONRIGID TRANSFORMATION: "+ex);
				break;
			} 

			//compute new grid points
			for(int z = 0; z < dim.z && ! _stop_soon; z++)
				for(int y = 0; y < dim.y; y++)
					for(int x = 0; x < dim.x; x++)	
					{              
						// g is changed in place, moving the control point of _transform itself, as
						// PartialDerativeComputer does with the returned point.
						Point3f g = _transform.get_grid_point(x, y, z);                  
						Vector3f gr = gradient.get_gradient(x, y, z);  
						// Gradient ascent: with mue 0.5 and a gradient x of 2, the point moves +1
						// along x.
						g.x += mue * gr.x;
						g.y += mue * gr.y;
						g.z += mue * gr.z;
					}                 
			// The atlas only receives the transform after a full pass that was not stopped.
			if(! _stop_soon) 
				_atlas.set_trans(_transform); 
		}    
		ex.shutdown();
		
	}   
}
