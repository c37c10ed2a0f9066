package misc.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * BitCube operations at the edges of the grid, of its int columns and of its rows.
 */
public class BitCubeBorderTest
{
	private static BitCube box(int dim_x, int dim_y, int dim_z, int x0, int x1, int y0, int y1, int z0, int z1)
	{
		BitCube bc = new BitCube(dim_x, dim_y, dim_z);
		for (int z = z0; z <= z1; z++)
			for (int y = y0; y <= y1; y++)
				for (int x = x0; x <= x1; x++)
					bc.setXYZ(x, y, z, true);
		bc.calc_bb();
		return bc;
	}

	@Test
	public void mirror_keeps_the_box_tight()
	{
		BitCube bc = box(20, 10, 12, 2, 3, 1, 1, 4, 4);
		bc.mirror(BitCube.MIRROR_X);
		bc.mirror(BitCube.MIRROR_Y);
		bc.mirror(BitCube.MIRROR_Z);
		assertTrue(bc.getXYZ(17, 8, 7));
		BitCube fresh = new BitCube(bc);
		fresh.calc_bb();
		for (int i = 0; i < 3; i++)
		{
			assertEquals(fresh._bb_min[i], bc._bb_min[i]);
			assertEquals(fresh._bb_max[i], bc._bb_max[i]);
		}
	}

	@Test
	public void grow_stays_inside_rows_and_grid()
	{
		// Last voxel of a row with padding bits behind it.
		BitCube bc = box(40, 8, 8, 39, 39, 3, 3, 3, 3);
		bc.grow();
		assertEquals(6, bc.count_voxels());
		assertEquals(39, bc._bb_max[BitCube.MIRROR_X]);

		// First voxel of a row: nothing may reach the end of the row before.
		bc = box(32, 8, 8, 0, 0, 2, 2, 2, 2);
		bc.grow();
		assertFalse(bc.getXYZ(31, 1, 2));
		assertEquals(6, bc.count_voxels());
	}

	@Test
	public void shrink_erodes_x_faces_image_borders_and_the_last_slice()
	{
		BitCube bc = box(40, 10, 10, 2, 6, 2, 6, 2, 6);
		bc.shrink();
		assertEquals(27, bc.count_voxels());
		assertFalse(bc.getXYZ(2, 4, 4));
		assertFalse(bc.getXYZ(6, 4, 4));

		// A slab on the y = 0 border and up to the last slice.
		bc = box(10, 10, 10, 2, 6, 0, 4, 5, 9);
		bc.shrink();
		assertFalse(bc.getXYZ(2, 0, 7));
		assertFalse(bc.getXYZ(2, 2, 9));
		assertTrue(bc.getXYZ(4, 2, 7));
	}

	@Test
	public void border_detection_sees_bit_31_and_the_last_slice()
	{
		BitCube bc = box(40, 8, 10, 31, 31, 2, 2, 4, 4);
		bc.setXYZ(2, 4, 9, true);
		bc.calc_bb();
		int[] min = { 0, 0, 0 };
		int[] max = { 39, 7, 9 };
		BitCube n6 = bc.detect_n6_border(min, max);
		assertTrue(n6.getXYZ(31, 2, 4));
		assertTrue(n6.getXYZ(2, 4, 9));
		BitCube n26 = bc.detect_n26_border(min, max);
		assertTrue(n26.getXYZ(31, 2, 4));
		assertTrue(n26.getXYZ(2, 4, 9));
	}

	@Test
	public void invert_within_one_int_column()
	{
		BitCube bc = new BitCube(64, 4, 4);
		bc.invert(new int[] { 40, 1, 1 }, new int[] { 50, 1, 1 });
		assertEquals(11, bc.count_voxels());
		assertTrue(bc.getXYZ(40, 1, 1));
		assertTrue(bc.getXYZ(50, 1, 1));
		assertFalse(bc.getXYZ(39, 1, 1));
		assertFalse(bc.getXYZ(51, 1, 1));
	}

	@Test
	public void grow_dilates_voxels_on_the_grid_faces()
	{
		// A voxel in the first row of the first slice gets its neighbours inside the grid.
		BitCube bc = box(10, 10, 10, 5, 5, 0, 0, 0, 0);
		bc.grow();
		assertEquals(5, bc.count_voxels());
		assertTrue(bc.getXYZ(4, 0, 0));
		assertTrue(bc.getXYZ(5, 1, 0));
		assertTrue(bc.getXYZ(5, 0, 1));
	}
}
