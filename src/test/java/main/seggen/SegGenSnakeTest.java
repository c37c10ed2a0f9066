/*
 * set_up writes a ball into the shared image stack and tells observers the voxels changed. It then
 * clears the temporary segment and the seeds and turns off the generator box. Each snake test sets
 * its panel's options through Settings, builds the panel, clicks Start and waits for the
 * segmentation end message through SegGenTest.run_and_wait. It then flushes the event queue, so
 * status labels are current when read. assert_rim judges the result by distance bands around the
 * rim. The last test checks the curvature of DistanceFunction directly.
 */
package main.seggen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.StatusBar;
import main.seggen.levelset.DistanceFunction;
import main.tools.ToolSegGen;

import misc.Voxel;
import misc.grid.BitCube;
import misc.grid.MutableRegularGrid3i;

import org.junit.Before;
import org.junit.Test;

import settings.Settings;

/**
 * The level set active contours on a 24^3 volume holding a bright ball (value 200, radius 7):
 * started from a small sphere at the centre, the front must stop at the rim.
 */
public class SegGenSnakeTest
{
	private static final int DIM = 24;
	private static final int C = 12;
	private static final int R = 7;

	private ImageStack _is;
	private Segment _seg;

	@Before
	public void set_up()
	{
		_is = MasterControl.get_is();
		_is.create_empty(DIM, DIM, DIM, 1.0, 1.0, 1.0, 8);
		MutableRegularGrid3i vc = _is.get_mutable_voxel_cube();
		for (int z = 0; z < DIM; z++)
			for (int y = 0; y < DIM; y++)
				for (int x = 0; x < DIM; x++)
					vc.set(x, y, z, dist(x, y, z) <= R ? 200 : 0);
		// The change message makes observers of the stack see the new voxel values.
		_is.send_message(ImageStack.M_VC_CHANGED, null);
		_seg = _is.get_segment(ToolSegGen.TMP_SEG_NAME);
		_seg.get_bc().clear();
		_is.get_seeds().clear();
		// Without the generator box, the front may grow over the whole volume.
		SegGen.use_bb(false);
	}

	/**
	 * Euclidean distance in voxels from the ball centre at (12,12,12).
	 */
	private static double dist(int x, int y, int z)
	{
		return Math.sqrt((x - C) * (x - C) + (y - C) * (y - C) + (z - C) * (z - C));
	}

	/**
	 * Finds the status label by its known opening words and returns the first such text in tree
	 * order, or null.
	 */
	private static String status(Container c)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof JLabel)
			{
				String t = ((JLabel) child).getText();
				if (t != null && (t.startsWith("No seed") || t.startsWith("done") || t.startsWith("running") || t.startsWith("stopped")))
					return t;
			}
			if (child instanceof Container)
			{
				String t = status((Container) child);
				if (t != null) return t;
			}
		}
		return null;
	}

	private void run(final SegGenLevelSet panel) throws Exception
	{
		SegGenTest.run_and_wait(new Runnable()
		{
			public void run()
			{
				SegGenTest.find_button(panel, "Start").doClick();
			}
		});
		// The empty event lets updates queued when the run ended reach the labels before they are
		// read.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
	}

	/**
	 * Each generator class keeps its own options: start from the seed rather than a segment,
	 * narrow band on, radius 2 and 60 iterations.
	 */
	private static void set_common(Class<?> c, boolean is_3d)
	{
		Settings.set_class_bool_option(c, SegGenLevelSet.OPT_3D, is_3d);
		Settings.set_class_bool_option(c, SegGenLevelSet.OPT_FROM_SEGMENT, false);
		Settings.set_class_bool_option(c, SegGenLevelSet.OPT_NARROW_BAND, true);
		Settings.set_class_int_option(c, SegGenLevelSet.OPT_RADIUS, 2);
		Settings.set_class_int_option(c, SegGenLevelSet.OPT_ITERATIONS, 60);
	}

	/**
	 * The selection must cover the ball's cut (or the ball) but little beyond the rim.
	 */
	private void assert_rim(boolean is_3d)
	{
		// Voxels within R - 1 = 6 count as inside and should be set. Set voxels beyond R + 1.5 =
		// 8.5 count as outside and must not exist. The ring in between is not judged.
		BitCube bc = _seg.get_bc();
		int inside = 0, missed = 0, outside = 0;
		// In 2d, only the seed's slice z = C is scanned.
		for (int z = is_3d ? 0 : C; z <= (is_3d ? DIM - 1 : C); z++)
			for (int y = 0; y < DIM; y++)
				for (int x = 0; x < DIM; x++)
				{
					double d = dist(x, y, z);
					if (d <= R - 1)
					{
						inside++;
						if (!bc.getXYZ(x, y, z)) missed++;
					}
					else if (d > R + 1.5 && bc.getXYZ(x, y, z))
					{
						outside++;
					}
				}
		assertEquals("voxels set far outside the rim", 0, outside);
		// Up to one twentieth of the inside voxels may be missed; with 100 inside, 5 misses pass.
		assertTrue("front stopped early: " + missed + " of " + inside, missed <= inside / 20);
	}

	/**
	 * Counts set voxels of the temporary segment in one slice.
	 */
	private int count_slice(int z)
	{
		int n = 0;
		for (int y = 0; y < DIM; y++)
			for (int x = 0; x < DIM; x++)
				if (_seg.get_bc().getXYZ(x, y, z)) n++;
		return n;
	}

	@Test
	public void edge_stopping_snake_grows_to_the_rim_in_2d() throws Exception
	{
		_is.set_seed(new Voxel(C, C, C));
		SegGenSnake snake = new SegGenSnake(_seg);
		set_common(SegGenSnake.class, false);
		snake.create_gui();
		run(snake);
		assert_rim(false);
		// 2d works in the seed's slice only.
		assertEquals(0, count_slice(C + 1));
		// A finished run leaves a status starting with "done".
		assertTrue(status(snake).startsWith("done"));
	}

	@Test
	public void energy_snake_grows_to_the_rim_in_3d() throws Exception
	{
		_is.set_seed(new Voxel(C, C, C));
		SegGenSnakeEnergy snake = new SegGenSnakeEnergy(_seg);
		set_common(SegGenSnakeEnergy.class, true);
		snake.create_gui();
		run(snake);
		assert_rim(true);
	}

	@Test
	public void status_bar_stop_ends_a_run() throws Exception
	{
		_is.set_seed(new Voxel(C, C, C));
		final SegGenSnake snake = new SegGenSnake(_seg);
		set_common(SegGenSnake.class, false);
		// The huge iteration count keeps the run going until a Stop is clicked.
		Settings.set_class_int_option(SegGenSnake.class, SegGenLevelSet.OPT_ITERATIONS, 10000000);
		snake.create_gui();
		// The Stop button is looked up in a newly made StatusBar.
		final AbstractButton stop = SegGenTest.find_button(new StatusBar(), "Stop");
		// The anonymous runnable records its findings in this array, because captured locals must
		// be final. They are checked after the run has ended.
		final boolean[] seen = new boolean[2];
		SegGenTest.run_and_wait(new Runnable()
		{
			public void run()
			{
				SegGenTest.find_button(snake, "Start").doClick();
				// Yields for up to 20 s, waiting for Stop to be enabled after Start.
				long end = System.currentTimeMillis() + 20000;
				while (!stop.isEnabled() && System.currentTimeMillis() < end)
					Thread.yield();
				seen[0] = stop.isEnabled();
				// While it runs, the generator panel is greyed out.
				seen[1] = SegGenTest.find_button(snake, "Start").isEnabled();
				// Should the status bar's Stop stay greyed out, the panel's own ends the run.
				(seen[0] ? stop : SegGenTest.find_button(snake, "Stop")).doClick();
			}
		});
		// Flushes the event queue so the status label shows the stopped run.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
		assertTrue("the status bar's Stop stays greyed out", seen[0]);
		assertFalse(seen[1]);
		assertTrue(status(snake).startsWith("stopped"));
	}

	@Test
	public void starting_without_seed_says_so() throws Exception
	{
		SegGenSnake snake = new SegGenSnake(_seg);
		set_common(SegGenSnake.class, false);
		snake.create_gui();
		run(snake);
		// Without a seed, nothing is selected, and the status says so.
		assertEquals(0, _seg.get_bc().count_voxels());
		assertTrue(status(snake).startsWith("No seed"));
	}

	@Test
	public void curvature_of_a_sphere_is_two_over_its_radius()
	{
		LinkedList<Voxel> seeds = new LinkedList<Voxel>();
		seeds.add(new Voxel(15, 15, 15));
		int[] min = { 0, 0, 0 };
		int[] max = { 30, 30, 30 };
		// Seed at the centre (15,15,15) of a 31^3 grid. The curvature of a sphere's distance
		// function at distance r is 2/r.
		DistanceFunction phi3 = new DistanceFunction(seeds, 5, 31, 31, 31, 1.0, 1.0, 1.0, min, max, true);
		// (23,15,15) lies 8 from the centre, giving 2/8 = 0.25 within 0.02. (15,9,15) lies 6 away,
		// giving 2/6 within 0.03.
		assertEquals(2.0 / 8.0, phi3.compute_curvature3d(23, 15, 15), 0.02);
		assertEquals(2.0 / 6.0, phi3.compute_curvature3d(15, 9, 15), 0.03);

		int[] max2 = { 30, 30, 0 };
		// On a one-slice grid, the circle's curvature at distance 8 is 1/8.
		DistanceFunction phi2 = new DistanceFunction(seeds, 5, 31, 31, 1, 1.0, 1.0, 1.0, min, max2, false);
		assertEquals(1.0 / 8.0, phi2.compute_curvature2d(23, 15), 0.01);
	}
}
