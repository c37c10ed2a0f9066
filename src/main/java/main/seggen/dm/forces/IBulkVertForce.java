/*
 * Declares a force that works on a whole array of a surface's vertices, filling output vectors and
 * accept flags.
 */
package main.seggen.dm.forces;

import javax.vecmath.Vector3d;

import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

public interface IBulkVertForce extends IBulkForce {
	public Vector3d[] getForce(DMSurface dms, 
			LinkedTriaSurface.LinkedVert[] verts,
			Vector3d[] force, boolean[] accept, int qual);
}
