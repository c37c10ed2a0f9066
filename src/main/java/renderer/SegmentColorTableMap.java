package renderer;

import java.util.ArrayList;
import java.util.List;

import main.Segment;

import misc.grid.RegularGrid3i;

import raycaster.gui.SegmentService;

/**
 * Colours every voxel with the colour table of the first of the given segments that holds it,
 * else with the table of the "All Voxels" segment, if that is among them, else transparent. A
 * table is indexed by the voxel value.
 */
public final class SegmentColorTableMap
{
	private final RegularGrid3i _vc;
	private final List<Segment> _segments = new ArrayList<Segment>();
	private final List<int[]> _tables = new ArrayList<int[]>();
	private int[] _all_voxels_table;

	/**
	 * @param segments the segments in order of precedence
	 * @param tables the ARGB colour table of each segment, in the same order
	 */
	public SegmentColorTableMap(RegularGrid3i vc, List<Segment> segments, List<int[]> tables)
	{
		_vc = vc;
		for (int i = 0; i < segments.size(); i++)
		{
			if (segments.get(i) == SegmentService.ALL_VOXELS_SEGMENT)
			{
				_all_voxels_table = tables.get(i);
			}
			else
			{
				_segments.add(segments.get(i));
				_tables.add(tables.get(i));
			}
		}
	}

	/**
	 * ARGB colour of the voxel.
	 */
	public int color_at(int x, int y, int z)
	{
		final int value = _vc.get(x, y, z);
		for (int i = 0; i < _segments.size(); i++)
			if (_segments.get(i).get_bc().getXYZ(x, y, z))
				return lookup(_tables.get(i), value);
		return _all_voxels_table != null ? lookup(_all_voxels_table, value) : 0;
	}

	// The tables hold one entry per value below the volume's value range; larger values take the last.
	private static int lookup(int[] table, int value)
	{
		return table[Math.min(value, table.length - 1)];
	}
}
