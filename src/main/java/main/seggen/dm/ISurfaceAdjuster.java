/*
 * Component that receives the model surface to change its mesh; the configuration dialog lists
 * these under Surface Adjuster.
 */
package main.seggen.dm;

import main.seggen.dm.surface.DMSurface;

public interface ISurfaceAdjuster extends IDMComponent {

	public void adjustMesh(DMSurface model_surface);
}
