/*
 * Runs the jobs behind the File and Volume menus by calling ImageStack, MenuBar and
 * VolumeOperations directly. Most tests use a fresh ImageStack, but mirror uses the shared stack
 * from MasterControl because it takes no stack argument. Messages are watched with latch observers
 * from await_message. create_empty and del_marker send theirs before returning, so a zero count is
 * checked at once. Resize and mirror finish later, so those tests wait up to 10 s for the end
 * message.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.vecmath.Point3d;

import main.tools.ToolSegGen;

import misc.geomarker.GMPoint;
import misc.grid.BitCube;
import misc.helper.VolumeOperations;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Test;

/**
 * The jobs of the File and Volume menus, through the code the menu items call.
 */
public class MenuJobsTest
{
	/** Counts down when the image stack sends the given message. */
	private static CountDownLatch await_message(ImageStack is, final int type)
	{
		// Counts down once, on the first message of the type. Later matches change nothing, and
		// the observer stays registered on the stack.
		final CountDownLatch latch = new CountDownLatch(1);
		is.addObserver(new YObserver()
		{
			@Override
			public void update(YObservable o, Message m)
			{
				if (m._type == type)
					latch.countDown();
			}
		}, "MenuJobsTest");
		return latch;
	}

	@Test
	public void create_empty_volume() throws InterruptedException
	{
		ImageStack is = new ImageStack();
		CountDownLatch end = await_message(is, ImageStack.M_LOADING_END);

		is.create_empty(5, 6, 7, 0.5, 1.0, 2.0, 12);

		// A zero count shows that the end message was sent before create_empty returned.
		assertEquals(0, end.getCount());
		assertEquals(ImageStack.STATE_LOADED, is.get_state());
		assertArrayEquals(new int[] {5, 6, 7}, new int[] {is.get_dim_x(), is.get_dim_y(), is.get_dim_z()});
		assertEquals(2.0, is.get_z_spacing(), 0.0);
		// A 12-bit volume has 2^12 = 4096 possible voxel values.
		assertEquals(4096, is.get_voxel_value_range());
		// The stored file count follows the z dimension of 7.
		assertEquals(7, is.get_dicom_file_number());
	}

	@Test
	public void resize_by_half_halves_dims_and_keeps_segments() throws InterruptedException
	{
		ImageStack is = new ImageStack();
		is.create_empty(8, 8, 4, 1.0, 1.0, 1.0, 8);
		// Only these two voxels are nonzero, so the mean at (1,1,1) below depends on them alone.
		is.get_mutable_voxel_cube().set(2, 2, 2, 100);
		is.get_mutable_voxel_cube().set(3, 3, 3, 60);
		Segment seg = is.create_segment("block", 0xff00ff00);
		// The segment fills the block x and y 0..3, z 0..1, which is 4x4x2 voxels.
		for (int z = 0; z < 2; z++)
			for (int y = 0; y < 4; y++)
				for (int x = 0; x < 4; x++)
					seg.get_bc().setXYZ(x, y, z, true);

		CountDownLatch end = await_message(is, ImageStack.M_RESIZE_END);
		// resize returns true once the job is started. The result is read only after the end
		// message arrives.
		assertTrue(MenuBar.resize(is, 0.5, 0.5, 0.5));
		assertTrue(end.await(10, TimeUnit.SECONDS));

		// Halving 8x8x4 gives 4x4x2, and a spacing of 1.0 becomes 2.0.
		assertArrayEquals(new int[] {4, 4, 2}, new int[] {is.get_dim_x(), is.get_dim_y(), is.get_dim_z()});
		assertEquals(2.0, is.get_x_spacing(), 0.0);
		// Voxel (1,1,1) is the mean of the eight voxels from (2,2,2) to (3,3,3).
		assertEquals(20, is.get_voxel_cube().get(1, 1, 1));
		// The bounding box of the resized volume ends at each dimension minus one.
		assertArrayEquals(new int[] {3, 3, 1}, is.get_bb().get_max());

		// The segment must still be found under its name after the resize.
		assertEquals(seg, is.get_segment("block"));
		BitCube bc = seg.get_bc();
		assertEquals(4, bc.get_dim_x());
		// The 4x4x2 block halves to the cells x and y 0..1 at z 0. So (1,1,0) stays set, while
		// (2,1,0) and (1,1,1) are outside it.
		assertTrue(bc.getXYZ(1, 1, 0));
		assertFalse(bc.getXYZ(2, 1, 0));
		assertFalse(bc.getXYZ(1, 1, 1));
	}

	@Test
	public void enlarging_keeps_an_empty_segment_empty() throws InterruptedException
	{
		ImageStack is = new ImageStack();
		is.create_empty(4, 4, 2, 1.0, 1.0, 1.0, 8);
		Segment seg = is.create_segment("dot", 0xff00ff00);
		seg.get_bc().setXYZ(1, 1, 1, true);

		CountDownLatch end = await_message(is, ImageStack.M_RESIZE_END);
		// Doubling maps voxel (1,1,1) to the cells 2..3 on each axis. So (3,3,3) is set and
		// (4,3,3) is not.
		assertTrue(MenuBar.resize(is, 2.0, 2.0, 2.0));
		assertTrue(end.await(10, TimeUnit.SECONDS));

		// The empty temporary segment must stay empty after enlarging.
		assertFalse(is.get_segment(ToolSegGen.TMP_SEG_NAME).get_bc().getXYZ(0, 0, 0));
		assertTrue(seg.get_bc().getXYZ(3, 3, 3));
		assertFalse(seg.get_bc().getXYZ(4, 3, 3));
	}

	@Test
	public void resize_refuses_a_factor_that_leaves_no_voxel_and_an_empty_field()
	{
		ImageStack is = new ImageStack();
		is.create_empty(8, 8, 4, 1.0, 1.0, 1.0, 8);

		// A factor of 0 gives no voxels in x, and 0.1 on a z depth of 4 gives 0.4, under one
		// voxel. Both are refused, and the volume stays as it was.
		assertFalse(MenuBar.resize(is, 0.0, 1.0, 1.0));
		assertFalse(MenuBar.resize(is, 1.0, 1.0, 0.1));
		assertEquals(8, is.get_dim_x());
		assertEquals(ImageStack.STATE_LOADED, is.get_state());

		// parse_numbers gives null when any field is empty or not a number. Surrounding spaces are
		// trimmed.
		assertNull(MenuBar.parse_numbers(new String[] {"0.5", "", "1"}));
		assertNull(MenuBar.parse_numbers(new String[] {"x"}));
		assertArrayEquals(new double[] {0.5, 2.0}, MenuBar.parse_numbers(new String[] {" 0.5", "2 "}), 0.0);
	}

	@Test
	public void mirror_x_moves_a_known_voxel() throws InterruptedException
	{
		// mirror works on the shared stack from MasterControl, so the volume is created there.
		ImageStack is = MasterControl.get_is();
		is.create_empty(5, 3, 2, 1.0, 1.0, 1.0, 8);
		is.get_mutable_voxel_cube().set(1, 2, 1, 77);

		CountDownLatch end = await_message(is, ImageStack.M_FILTER3D_END);
		VolumeOperations.mirror(VolumeOperations.MIRROR_X);
		assertTrue(end.await(10, TimeUnit.SECONDS));

		// In a width of 5, x = 1 mirrors to 5 - 1 - 1 = 3, and y and z are unchanged.
		assertEquals(77, is.get_voxel_cube().get(3, 2, 1));
		assertEquals(0, is.get_voxel_cube().get(1, 2, 1));
		assertEquals(ImageStack.STATE_LOADED, is.get_state());
	}

	@Test
	public void deleting_a_marker_tells_the_observers()
	{
		ImageStack is = new ImageStack();
		GMPoint p = new GMPoint("p", new Point3d(1, 2, 3));
		assertTrue(is.add_marker(p));
		CountDownLatch del = await_message(is, ImageStack.M_DEL_MARKER);

		is.del_marker(p);

		// The delete message must arrive before del_marker returns, and the name must then be
		// unknown.
		assertEquals(0, del.getCount());
		assertNull(is.get_marker("p"));
	}
}
