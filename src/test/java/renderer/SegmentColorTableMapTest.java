package renderer;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import main.Segment;

import misc.grid.VoxelCube;

import org.junit.Test;

import raycaster.gui.SegmentService;

/**
 * A voxel takes its colour from the first listed segment that holds it, else from "All Voxels",
 * else it is transparent; the table is indexed by the voxel value.
 */
public class SegmentColorTableMapTest
{
	@Test
	public void first_segment_holding_the_voxel_wins_then_all_voxels()
	{
		VoxelCube vc = new VoxelCube(3, 1, 1, 4);
		vc.set(0, 0, 0, 1);
		vc.set(1, 0, 0, 2);
		vc.set(2, 0, 0, 3);
		Segment a = new Segment("a", 3, 1, 1);
		a.get_bc().setXYZ(0, 0, 0, true);
		Segment b = new Segment("b", 3, 1, 1);
		b.get_bc().setXYZ(0, 0, 0, true);
		b.get_bc().setXYZ(1, 0, 0, true);
		int[] all_table = { 0, 0x11, 0x12, 0x13 };
		int[] a_table = { 0, 0xa1, 0xa2, 0xa3 };
		int[] b_table = { 0, 0xb1, 0xb2, 0xb3 };

		SegmentColorTableMap map = new SegmentColorTableMap(vc,
			Arrays.asList(SegmentService.ALL_VOXELS_SEGMENT, a, b), Arrays.asList(all_table, a_table, b_table));
		assertEquals(0xa1, map.color_at(0, 0, 0));
		assertEquals(0xb2, map.color_at(1, 0, 0));
		assertEquals(0x13, map.color_at(2, 0, 0));

		SegmentColorTableMap without_all = new SegmentColorTableMap(vc, Arrays.asList(b), Arrays.asList(b_table));
		assertEquals(0, without_all.color_at(2, 0, 0));
	}
}
