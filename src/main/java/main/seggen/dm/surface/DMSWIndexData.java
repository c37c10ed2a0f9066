/*
 * UserData that holds one integer index under a class-wide registered ID.
 */
package main.seggen.dm.surface;

import misc.linkedsurface.UserData;

public class DMSWIndexData extends UserData {
	public static final int _DATA_ID = register_class(DMSWIndexData.class);
	public int _i;
	public DMSWIndexData(int i) {
		_i = i;
	}
}
