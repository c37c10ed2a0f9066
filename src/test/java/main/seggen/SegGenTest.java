/*
 * set_up writes a ball into the shared image stack and counts its voxels as the expected selection
 * size. It then clears the temporary segment and the seeds and turns the generator box off. Each
 * test drives one generator panel through its Settings options and buttons and checks the
 * temporary segment. Region growing runs in a thread and is awaited with run_and_wait. The other
 * generators act at once on a click or an option change. find_button and run_and_wait are also
 * used by the snake tests.
 */
package main.seggen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFormattedTextField;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.seggen.connect.ConnectedPart;
import main.tools.ToolSegGen;

import misc.Voxel;
import misc.grid.BitCube;
import misc.grid.MutableRegularGrid3i;
import misc.grid.PaddedBitCube;
import misc.messages.YObservable;
import misc.messages.YObserver;

import org.junit.Before;
import org.junit.Test;

import settings.Settings;

/**
 * The segment generators on a 20^3 volume holding a bright ball (value 200, radius 5) at the
 * centre on a black background.
 */
public class SegGenTest
{
	static final int DIM = 20;
	static final int C = 10;
	static final int R = 5;

	private ImageStack _is;
	private Segment _seg;
	/**
	 * The number of voxels for which in_ball holds, which equals the number set to 200.
	 */
	private int _ball_voxels;

	@Before
	public void set_up()
	{
		_is = MasterControl.get_is();
		_is.create_empty(DIM, DIM, DIM, 1.0, 1.0, 1.0, 8);
		MutableRegularGrid3i vc = _is.get_mutable_voxel_cube();
		_ball_voxels = 0;
		for (int z = 0; z < DIM; z++)
			for (int y = 0; y < DIM; y++)
				for (int x = 0; x < DIM; x++)
				{
					boolean in = in_ball(x, y, z);
					vc.set(x, y, z, in ? 200 : 0);
					if (in) _ball_voxels++;
				}
		_is.send_message(ImageStack.M_VC_CHANGED, null);
		_seg = _is.get_segment(ToolSegGen.TMP_SEG_NAME);
		_seg.get_bc().clear();
		_is.get_seeds().clear();
		SegGen.use_bb(false);
	}

	/**
	 * Integer test without a square root. It includes the rim voxels at exactly distance R, such
	 * as (C, C, C + R).
	 */
	static boolean in_ball(int x, int y, int z)
	{
		return (x - C) * (x - C) + (y - C) * (y - C) + (z - C) * (z - C) <= R * R;
	}

	static AbstractButton find_button(Container c, String text)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container)
			{
				AbstractButton b = find_button((Container) child, text);
				if (b != null) return b;
			}
		}
		return null;
	}

	/**
	 * Collects every formatted text field in tree order into found and returns it. A field is not
	 * searched for children.
	 */
	static List<JFormattedTextField> find_fields(Container c, List<JFormattedTextField> found)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JFormattedTextField)
				found.add((JFormattedTextField) child);
			else if (child instanceof Container)
				find_fields((Container) child, found);
		}
		return found;
	}

	/**
	 * Runs the action and waits for the segmentation thread it starts to end.
	 */
	static void run_and_wait(Runnable action) throws InterruptedException
	{
		// Counted down by the segmentation end message. The observer is added before the action,
		// so an end that comes at once is not missed.
		final CountDownLatch done = new CountDownLatch(1);
		YObserver o = new YObserver()
		{
			public void update(YObservable yo, Message m)
			{
				if (m._type == ImageStack.M_SEG_END) done.countDown();
			}
		};
		MasterControl.get_is().addObserver(o, "test");
		try
		{
			action.run();
			// Fails after 60 s without an end message.
			assertTrue("segmentation thread did not end", done.await(60, TimeUnit.SECONDS));
		}
		finally
		{
			// Removed in finally so the shared stack keeps no observer of a finished test.
			MasterControl.get_is().deleteObserver(o);
		}
	}

	@Test
	public void range_selects_the_values_in_the_range()
	{
		SegGenRange range = new SegGenRange(_seg);
		range.create_gui();
		Settings.set_class_bool_option(SegGenRange.class, SegGenRange.OPT_AUTO_UPDATE, true);
		// The final range is 150..200, which holds the ball's 200 but not the background's 0. So
		// the selection must equal the ball.
		Settings.set_class_int_option(SegGenRange.class, SegGenRange.OPT_MIN, 0);
		Settings.set_class_int_option(SegGenRange.class, SegGenRange.OPT_MAX, 0);
		Settings.set_class_int_option(SegGenRange.class, SegGenRange.OPT_MAX, 200);
		// Auto update runs the range thread at once for each range of some width.
		Settings.set_class_int_option(SegGenRange.class, SegGenRange.OPT_MIN, 150);
		BitCube bc = _seg.get_bc();
		assertEquals(_ball_voxels, bc.count_voxels());
		// The rim voxel at distance 5 is selected, and the next one out is not.
		assertTrue(bc.getXYZ(C, C, C + R));
		assertFalse(bc.getXYZ(C, C, C + R + 1));
	}

	@Test
	public void range_field_takes_a_value_shown_with_grouping()
	{
		// A 12-bit volume, so a maximum of 1200 lies inside the value range.
		_is.create_empty(DIM, DIM, DIM, 1.0, 1.0, 1.0, 12);
		SegGenRange range = new SegGenRange(_is.get_segment(ToolSegGen.TMP_SEG_NAME));
		range.create_gui();
		Settings.set_class_bool_option(SegGenRange.class, SegGenRange.OPT_AUTO_UPDATE, false);
		// The second field is the maximum; 1200 is shown as "1,200".
		JFormattedTextField max_field = find_fields(range, new ArrayList<JFormattedTextField>()).get(1);
		max_field.setValue(Integer.valueOf(1200));
		// Fires the field's action as Enter would, which must store the value in the options.
		max_field.postActionEvent();
		assertEquals(1200, Settings.get_int_option(SegGenRange.class, SegGenRange.OPT_MAX).intValue());
	}

	@Test
	public void region_grow_uses_the_mean_of_the_seeds_inside_the_box() throws Exception
	{
		SegGenRegionGrow rg = new SegGenRegionGrow(_seg);
		rg.create_gui();
		Settings.set_class_bool_option(SegGenRegionGrow.class, SegGenRegionGrow.OPT_USE_ROI_VALUES, false);
		Settings.set_class_bool_option(SegGenRegionGrow.class, SegGenRegionGrow.OPT_USE_SPACING, false);
		// With a variance of 0.1, growth stays on voxels equal to the seed mean.
		Settings.set_class_double_option(SegGenRegionGrow.class, SegGenRegionGrow.OPT_VARIANCE, 0.1);
		_is.set_seed(new Voxel(C, C, C));
		// A second seed on the background, outside the box, must not lower the mean.
		_is.add_or_remove_seed(new Voxel(1, 1, 1));
		// The box 3..17 holds the ball, which spans 5..15, but not the background seed at (1,1,1).
		SegGen.get_seg_gen_bb().set_box(3, 3, 3, 17, 17, 17);
		SegGen.use_bb(true);
		try
		{
			run_and_wait(new Runnable()
			{
				public void run()
				{
					SegGenRegionGrow.start_stop();
				}
			});
		}
		finally
		{
			SegGen.use_bb(false);
		}
		// Only the centre seed is inside the box, so the mean is 200 and exactly the ball is
		// grown.
		assertEquals(_ball_voxels, _seg.get_bc().count_voxels());
		assertFalse(_seg.get_bc().getXYZ(1, 1, 1));
	}

	@Test
	public void edge_marks_the_rim_and_opening_keeps_the_selection()
	{
		// The extra voxel shows whether building the panel's GUI clears the selection.
		_seg.get_bc().setXYZ(1, 1, 1, true);
		SegGenEdge edge = new SegGenEdge(_seg);
		edge.create_gui();
		assertTrue("opening the tab cleared the selection", _seg.get_bc().getXYZ(1, 1, 1));

		Settings.set_class_double_option(SegGenEdge.class, SegGenEdge.OPT_GRADIENT_LENGTH, 0.01);
		find_button(edge, "Generate").doClick();
		BitCube bc = _seg.get_bc();
		assertTrue(bc.getXYZ(C + R, C, C));
		// Voxels on both sides of the rim are marked, the flat centre is not, and Generate
		// replaces the earlier voxel at (1,1,1).
		assertTrue(bc.getXYZ(C + R + 1, C, C));
		assertFalse(bc.getXYZ(C, C, C));
		assertFalse(bc.getXYZ(1, 1, 1));
	}

	@Test
	public void bit_ops_shrink_grow_invert_and_mirror()
	{
		BitCube bc = _seg.get_bc();
		// A 5x5x5 cube at 5..9, which is 125 voxels.
		for (int z = 5; z < 10; z++)
			for (int y = 5; y < 10; y++)
				for (int x = 5; x < 10; x++)
					bc.setXYZ(x, y, z, true);
		bc.calc_bb();
		SegGenBitOps ops = new SegGenBitOps(_seg);
		ops.create_gui();

		find_button(ops, "Shrink").doClick();
		// Shrinking leaves the 3x3x3 core at 6..8, which is 27 voxels.
		assertEquals(27, bc.count_voxels());
		find_button(ops, "Grow").doClick();
		// Growing adds a 3x3 layer on each of the 6 faces, 27 + 54 = 81 voxels. Inverting then
		// leaves 8000 - 81.
		assertEquals(27 + 6 * 9, bc.count_voxels());
		find_button(ops, "Invert").doClick();
		assertEquals(DIM * DIM * DIM - 81, bc.count_voxels());
		find_button(ops, "Invert").doClick();
		find_button(ops, "mirror x").doClick();
		// Mirroring in x maps x to 19 - x. So 7 goes to 12, and the face voxel (5,7,6) goes to
		// (14,7,6) and leaves its old place empty.
		assertTrue(bc.getXYZ(DIM - 1 - 7, 7, 7));
		assertTrue(bc.getXYZ(DIM - 1 - 5, 7, 6));
		assertFalse(bc.getXYZ(5, 7, 6));
	}

	@Test
	public void center_to_seed_keeps_the_size_inside_the_volume()
	{
		SegGenBoundingBox box = new SegGenBoundingBox(_seg);
		// A box 5 voxels wide. The seeds (10,11,10) and (12,13,12) have the mean (11,12,11), so
		// the centred box starts at 9 in x and runs 10..14 in y.
		SegGen.get_seg_gen_bb().set_box(0, 0, 0, 4, 4, 4);
		_is.set_seed(new Voxel(10, 11, 10));
		_is.add_or_remove_seed(new Voxel(12, 13, 12));
		box.center_to_seed();
		assertEquals(9, SegGen.get_seg_gen_bb().get_min_x());
		assertEquals(10, SegGen.get_seg_gen_bb().get_min_y());
		assertEquals(14, SegGen.get_seg_gen_bb().get_max_y());

		// Centred at z 18, the box would span 16..20. It is shifted back inside to 15..19, keeping
		// its size, while x is clipped at 19 and y at 0.
		_is.set_seed(new Voxel(DIM - 1, 0, DIM - 2));
		box.center_to_seed();
		assertEquals(DIM - 1, SegGen.get_seg_gen_bb().get_max_x());
		assertEquals(0, SegGen.get_seg_gen_bb().get_min_y());
		assertEquals(DIM - 5, SegGen.get_seg_gen_bb().get_min_z());
		assertEquals(4, SegGen.get_seg_gen_bb().get_max_z() - SegGen.get_seg_gen_bb().get_min_z());
	}

	@Test
	public void connected_part_traces_and_deletes_inside_its_box()
	{
		BitCube bc = _seg.get_bc();
		// A line of 11 voxels at x 2..12 that traces as one part.
		for (int x = 2; x <= 12; x++)
			bc.setXYZ(x, 5, 5, true);
		// A second part, not touching the first.
		bc.setXYZ(2, 9, 9, true);
		PaddedBitCube gotcha = new PaddedBitCube(DIM, DIM, DIM, 1);
		// The box of the tracing ends at x = 8, as the generator box would.
		gotcha.setXYZ(9, 5, 5, true);
		ConnectedPart p = new ConnectedPart(bc, new Voxel(2, 5, 5));
		// The set voxel at x = 9 in the gotcha cube ends the tracing. So x 2..8 is traced, which
		// is 7 voxels with a box maximum of 8.
		p.trace(_is.get_voxel_cube(), gotcha, new BitCube(DIM, DIM, DIM), null, 0, DIM * DIM);
		assertEquals(7, p.get_voxel_number());
		assertEquals(8, p.get_bb_max().x);

		p.delete();
		assertFalse(bc.getXYZ(8, 5, 5));
		assertTrue("delete left the box of the part", bc.getXYZ(9, 5, 5));
		// Left are x 9..12 of the line, 4 voxels, plus the separate voxel at (2,9,9).
		assertEquals(4 + 1, bc.count_voxels());
	}

	@Test
	public void value_border_of_a_part_filling_the_volume()
	{
		BitCube bc = _seg.get_bc();
		// Every voxel is selected, so the traced part is the whole volume and nothing lies outside
		// it.
		for (int z = 0; z < DIM; z++)
			for (int y = 0; y < DIM; y++)
				for (int x = 0; x < DIM; x++)
					bc.setXYZ(x, y, z, true);
		ConnectedPart p = new ConnectedPart(bc, new Voxel(0, 0, 0));
		p.trace(_is.get_voxel_cube(), new PaddedBitCube(DIM, DIM, DIM, 1), new BitCube(DIM, DIM, DIM), null, 0, DIM * DIM);
		// detect_value_border must report no border for value 0 compared with EQUALS.
		assertFalse(p.detect_value_border(_is.get_voxel_cube(), 0, main.seggen.connect.CompareType.EQUALS));
	}
}
