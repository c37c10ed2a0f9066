/*
 * Declares a force that works on a whole array of a surface's edges, filling output vectors and
 * accept flags.
 */
package main.seggen.dm.forces;

import javax.vecmath.Vector3d;

import main.seggen.dm.surface.DMSurface;

import misc.linkedsurface.LinkedTriaSurface;

public interface IBulkEdgeForce extends IBulkForce {
	public Vector3d[] getForce(DMSurface dms, 
			LinkedTriaSurface.LinkedEdge[] edges,
			Vector3d[] force, boolean[] accept, int qual);
}
