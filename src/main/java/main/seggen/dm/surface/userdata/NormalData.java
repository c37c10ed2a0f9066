/*
 * User data slot holding a single normal vector, registered under its own _DATA_ID.
 */
package main.seggen.dm.surface.userdata;

import javax.vecmath.Vector3d;

import misc.linkedsurface.UserData;

public class NormalData extends UserData {
	public static final int	_DATA_ID	= register_class(NormalData.class);

	public Vector3d			normal		= new Vector3d();
}
