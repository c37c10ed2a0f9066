/*
 * Declares a force computed for one vertex of a surface, given a force vector and returning a
 * vector.
 */
package main.seggen.dm.forces;

import javax.vecmath.Vector3d;

import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

public interface ISingleVertForce extends ISingleForce {
	public Vector3d getForce(DMSurface dms, 
			LinkedTriaSurface.LinkedVert vert,
			Vector3d force, int qual);
}
