package main;

import misc.grid.BitCube;
import misc.messages.YObservable;

/**
 * A named, coloured segmentation of the volume: one bit per voxel in a BitCube.
 */
public class Segment extends YObservable
{
	public static final int M_SEG_CHANGED = Message.register_message("Segment Changed");
	public static final int M_SEG_COL_CHANGED = Message.register_message("Segment Color Changed");
	public static final int M_SEG_NAME_CHANGED = Message.register_message("Segment Name Changed");
	public static final int M_SEG_SIZE_CHANGED = Message.register_message("Segment Size Changed");
	public static final int M_SEG_SLICE_LOADED = Message.register_message("Segment Slice Loaded");

	private String _name;
	private int _color;
	private BitCube _bc;

	public Segment(String name, int dim_x, int dim_y, int dim_z)
	{
		_name = name;
		_bc = new BitCube(dim_x, dim_y, dim_z);
	}

	public String get_name()
	{
		return _name;
	}

	/**
	 * Sends M_SEG_NAME_CHANGED with the old name, so holders of name maps can re-key.
	 */
	public void set_name(String name)
	{
		String old_name = _name;
		_name = name;
		send(M_SEG_NAME_CHANGED, old_name);
	}

	/** ARGB colour. */
	public int get_color()
	{
		return _color;
	}

	public void set_color(int argb)
	{
		_color = argb;
		send(M_SEG_COL_CHANGED, null);
	}

	public BitCube get_bc()
	{
		return _bc;
	}

	public void set_bc(BitCube bc)
	{
		boolean size_changed = bc.get_dim_x() != _bc.get_dim_x() || bc.get_dim_y() != _bc.get_dim_y()
				|| bc.get_dim_z() != _bc.get_dim_z();
		_bc = bc;
		if (size_changed)
			send(M_SEG_SIZE_CHANGED, null);
		new_data(true);
	}

	public void translate(int dx, int dy, int dz)
	{
		_bc.translate(dx, dy, dz);
		new_data(new SegChangeInfo(SegChangeInfo.TRANSLATION, new int[] { dx, dy, dz }), false);
	}

	/**
	 * Tells the observers that the whole segment may have changed.
	 * @param calc_bb recompute the bounding box of the set voxels first
	 */
	public void new_data(boolean calc_bb)
	{
		new_data(new SegChangeInfo(SegChangeInfo.NEW_DATA, null), calc_bb);
	}

	public void new_data(SegChangeInfo info, boolean calc_bb)
	{
		if (calc_bb)
			_bc.calc_bb();
		send(M_SEG_CHANGED, info);
	}

	private void send(int type, Object obj)
	{
		setChanged();
		notifyObservers(new Message(type, obj));
	}

	@Override
	public String toString()
	{
		return _name;
	}
}
