package main.seggen.dm;

import main.seggen.dm.surface.DMSurface;

/**
 * A dm component that decides from the surface and step number whether the deformation loop should
 * stop.
 */
public interface IAbortCriterion extends IDMComponent {

	/**
	 * return true for abort and false for normal execution
	 */
	public boolean check_abort(DMSurface model_surface, int step);
}
