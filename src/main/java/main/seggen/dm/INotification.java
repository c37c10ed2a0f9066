package main.seggen.dm;

import javax.vecmath.Vector3d;

import main.seggen.dm.surface.DMSurface;

/**
 * Callbacks around the deformation loop. The general visualization redraws in end_step and
 * calculated_forces and ignores begin_step and did_end.
 */
public interface INotification extends IDMComponent{

	/* called directly before the loop starts */
	public void will_start(DMSurface model_surface);
	
	public void begin_step(DMSurface model_surface, int step);
	
	public void end_step(DMSurface model_surface, int step);
	
	/**
	 * @param combined_forces -- a combination of the other forces 
	 */
	public void calculated_forces(DMSurface model_surface, int step, Vector3d[] vert_forces, Vector3d[] edge_forces, Vector3d[] tria_forces, Vector3d[] combined_forces);
		
	public void did_end(DMSurface model_surface, int step);
}
