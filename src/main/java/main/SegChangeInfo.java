package main;

/**
 * Tells the observers of a segment what kind of change M_SEG_CHANGED reports.
 */
public class SegChangeInfo
{
	/** The whole segment may have changed; no data. */
	public static final int NEW_DATA = 0;
	/** int[6]: min x,y,z and max x,y,z of the changed region; the in-plane max bounds are exclusive. */
	public static final int BOUNDED_CHANGE = 1;
	/** int[3]: the translation dx,dy,dz. */
	public static final int TRANSLATION = 2;
	/** Mirrored along one axis; no data. */
	public static final int MIRROR_X = 3;
	public static final int MIRROR_Y = 4;
	public static final int MIRROR_Z = 5;

	public final int _change_type;
	public final Object _data;

	public SegChangeInfo(int change_type, Object data)
	{
		_change_type = change_type;
		_data = data;
	}
}
