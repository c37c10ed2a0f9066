package main.seggen.dm.surface.userdata;

/**
 * Values are copied into FixedDataHandler on construction; changing them later has no effect on an
 * existing handler.
 */
public class FixedParameter {
	// minimal distance a vert has to move within the evaluated steps
	public double min_movement;
	// how much samples are evaluated per point
	public int min_movement_steps;
	// after which step to fix verts
	public int min_movement_start_after_step;
	// should we fix all verts that are not inside the data?
	public boolean fix_outside;
	
}
