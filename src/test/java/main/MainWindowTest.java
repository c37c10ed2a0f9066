/*
 * These checks drive the one main window that create_interface builds before any test method, and
 * every test method shares it. Most checks run inside invokeAndWait, so Swing parts are read and
 * changed on the event thread. A default handler collects exceptions thrown on any thread, and the
 * method run after each test fails if the list is not empty. Components are found by depth-first
 * walks of the container tree that return the first match. Tests that change shared parts, such as
 * renderers, the layout or a light's tracing, undo the change before they end.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JMenuBar;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import main.tools.ToolSegGen;
import main.view2d.InteractionListener;
import main.view2d.Viewport2d;
import main.view3d.LightModel;
import main.view3d.Viewport3d;

import misc.Voxel;
import misc.grid.BitCube;

import org.junit.After;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import renderer.Renderer2d;

import threads.RSThread;

/**
 * The interface as MasterControl.create_interface builds it; needs a display (Xvfb will do).
 */
public class MainWindowTest
{
	/**
	 * Filled by the default handler from whichever thread threw, so the list is synchronized. It
	 * is never cleared, so an entry fails the check after every later test too.
	 */
	private static final List<Throwable> _uncaught = Collections.synchronizedList(new ArrayList<Throwable>());

	@BeforeClass
	public static void create_interface() throws Exception
	{
		// An assumption in the class setup skips every test of the class on a headless machine
		// instead of failing them.
		Assume.assumeFalse("needs a display", GraphicsEnvironment.isHeadless());
		// Installed before the window is built so that exceptions from events queued during
		// creation, which invokeAndWait does not report, are still caught.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> _uncaught.add(e));
		// As at the program's start, the look and feel is set before any window part is made.
		YaDiV.check_java3d();
		// invokeAndWait rethrows an exception from create_interface wrapped in
		// InvocationTargetException, which fails the whole class setup.
		SwingUtilities.invokeAndWait(() -> MasterControl.create_interface());
	}

	@After
	public void no_exception_on_the_event_thread() throws Exception
	{
		// The empty runnable returns only after every event queued before it has run, so their
		// exceptions are in the list before it is counted.
		SwingUtilities.invokeAndWait(() -> { });
		assertEquals("uncaught: " + _uncaught, 0, _uncaught.size());
	}

	/**
	 * Depth-first search for the first button whose text equals the given text exactly, in
	 * component order. It returns null when none matches. Menu items are not children of the
	 * content pane, so callers passing it find only panel buttons.
	 */
	private static AbstractButton button(Container c, String text)
	{
		for (Component comp : c.getComponents())
		{
			if (comp instanceof AbstractButton && text.equals(((AbstractButton)comp).getText()))
				return (AbstractButton)comp;
			if (comp instanceof Container)
			{
				AbstractButton b = button((Container)comp, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/**
	 * Returns the first tabbed pane in the tree that has a tab with the given title, or null.
	 */
	private static JTabbedPane tabs_with(Container c, String title)
	{
		for (Component comp : c.getComponents())
		{
			if (comp instanceof JTabbedPane && ((JTabbedPane)comp).indexOfTab(title) >= 0)
				return (JTabbedPane)comp;
			if (comp instanceof Container)
			{
				JTabbedPane t = tabs_with((Container)comp, title);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	@Test
	public void window_shows_menus_views_tools_and_status_bar() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			MainWindow w = MasterControl.get_window();
			assertTrue(w.isShowing());

			JMenuBar mb = w.getJMenuBar();
			// Five menus are expected, but only the titles of the first three are checked.
			assertEquals(5, mb.getMenuCount());
			assertEquals("File", mb.getMenu(0).getText());
			assertEquals("Volume", mb.getMenu(1).getText());
			assertEquals("Segment", mb.getMenu(2).getText());

			assertTrue(SwingUtilities.isDescendingFrom(MasterControl.get_v2d(), w));
			assertTrue(SwingUtilities.isDescendingFrom(MasterControl.get_v3d(), w));
			assertNotNull(MasterControl.get_status_bar());
			assertSame(StatusBar.get_instance(), MasterControl.get_status_bar());
			assertTrue(SwingUtilities.isDescendingFrom(MasterControl.get_status_bar(), w));

			// The tools pane is located by one tab title, and the same pane must also hold the
			// other two tabs.
			JTabbedPane tools = tabs_with(w.getContentPane(), "Segmentation");
			assertNotNull(tools);
			assertTrue(tools.indexOfTab("View 3D") >= 0);
			assertTrue(tools.indexOfTab("Offline Render") >= 0);
			assertTrue(MasterControl.get_lights().size() >= 1);
		});
	}

	@Test
	public void mode_buttons_switch_the_2d_interaction() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			Viewport2d v2d = MasterControl.get_v2d();
			Container c = MasterControl.get_window().getContentPane();

			button(c, "Draw").doClick();
			// Each mode button sets the 2d model's active listener to the viewport's matching
			// listener object, so identity is compared.
			assertSame(v2d._draw_seg_listener, v2d.get_model().getActiveInteractionListener());
			button(c, "Erase").doClick();
			assertSame(v2d._erase_seg_listener, v2d.get_model().getActiveInteractionListener());

			// The buttons follow a mode set elsewhere.
			v2d.setInteractionListener(v2d._bbox_listener);
			// The BBox button must become selected even though no button was clicked.
			assertTrue(button(c, "BBox").isSelected());

			button(c, "Seed").doClick();
			assertSame(v2d.seed_listener, v2d.get_model().getActiveInteractionListener());
		});
	}

	@Test
	public void fullscreen_3d_hides_the_other_parts_and_comes_back() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			MainWindow w = MasterControl.get_window();

			// Full-screen 3d layout; validate lays the window out so that the widths read next are
			// current.
			w.build_layout(true);
			w.validate();
			assertFalse(SwingUtilities.isDescendingFrom(MasterControl.get_v2d(), w));
			// The 3d view must take more than 90 percent of the content width; for a 1000 pixel
			// pane it must be wider than 900.
			assertTrue(MasterControl.get_v3d().getWidth() > w.getContentPane().getWidth() * 0.9);

			// Rebuilding the normal layout must put the 2d view back and make it show.
			w.build_layout(false);
			w.validate();
			assertTrue(SwingUtilities.isDescendingFrom(MasterControl.get_v2d(), w));
			assertTrue(MasterControl.get_v2d().isShowing());
		});
	}

	@Test
	public void stop_button_stops_the_stopable_thread() throws Exception
	{
		// The thread spins until its _stop_soon flag is set, so only a stop request can end it.
		RSThread t = new RSThread(null, true, true)
		{
			@Override
			public void my_run()
			{
				while (!_stop_soon)
					Thread.onSpinWait();
			}
		};
		t.start();

		AbstractButton stop = button(MasterControl.get_status_bar(), "Stop");
		// Polls up to 100 times 50 ms, that is 5 s, because the Stop button need not be enabled
		// yet when start returns.
		for (int i = 0; i < 100 && !stop.isEnabled(); i++)
			Thread.sleep(50);
		assertTrue(stop.isEnabled());

		SwingUtilities.invokeAndWait(() -> stop.doClick());
		// Waits at most 5 s for the thread to end after the click.
		t.join(5000);
		assertFalse(t.isAlive());
	}

	@Test
	public void a_loaded_volume_gets_a_slice_slider_in_the_2d_view() throws Exception
	{
		// The volume is built off the event thread. The 2d view then reads it inside
		// invokeAndWait.
		MasterControl.get_is().create_empty(20, 10, 5, 1.0, 1.0, 1.0, 8);

		SwingUtilities.invokeAndWait(() -> {
			JSlider slider = slider(MasterControl.get_v2d());
			assertTrue(slider.isEnabled());
			// The slider runs over slice indices, so 5 slices give a maximum of 4.
			assertEquals(4, slider.getMaximum());
		});
	}

	@Test
	public void draw_mode_paints_the_brush_into_the_selection_and_ctrl_erases() throws Exception
	{
		MasterControl.get_is().create_empty(40, 40, 4, 1.0, 1.0, 1.0, 8);

		SwingUtilities.invokeAndWait(() -> {
			Viewport2d v2d = MasterControl.get_v2d();
			button(MasterControl.get_window().getContentPane(), "Draw").doClick();
			InteractionListener draw = v2d.get_model().getActiveInteractionListener();

			// a panel position inside the volume
			Voxel v = new Voxel(-1, -1, -1);
			int px = 0, py = 0;
			// Scans the panel in steps of 4 pixels, row by row. Both loop conditions stop the scan
			// as soon as the converted voxel qualifies.
			for (py = 0; py < v2d.getHeight() && (v._x < 5 || v._y < 5); py += 4)
				for (px = 0; px < v2d.getWidth() && (v._x < 5 || v._y < 5); px += 4)
					v2d.convert_panel_pos_to_voxel(px, py, v);
			assertTrue("no voxel under the panel", v._x >= 5 && v._y >= 5);
			// After the hit, both loops still add 4 once before their conditions end them, so both
			// coordinates step back to the pixel that gave v.
			px -= 4;
			py -= 4;

			// Draw mode writes into the generator's temporary segment, which must start empty on
			// the fresh volume.
			BitCube bc = MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME).get_bc();
			assertEquals(0, bc.count_voxels());
			// Calls the listener directly with a left-button press, bypassing event dispatch. The
			// voxel under the pointer must become set.
			draw.mousePressed(new MouseEvent(v2d, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, px, py, 1, false, MouseEvent.BUTTON1));
			assertTrue(bc.getXYZ(v._x, v._y, v._z));

			// The same press with Ctrl held must clear that voxel again.
			draw.mousePressed(new MouseEvent(v2d, MouseEvent.MOUSE_PRESSED, 0,
					MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.CTRL_DOWN_MASK, px, py, 1, false, MouseEvent.BUTTON1));
			assertFalse(bc.getXYZ(v._x, v._y, v._z));
		});
	}

	@Test
	public void a_layer_of_higher_depth_is_painted_over_one_of_lower_depth() throws Exception
	{
		MasterControl.get_is().create_empty(8, 8, 2, 1.0, 1.0, 1.0, 8);
		SwingUtilities.invokeAndWait(() -> {
			Viewport2d v2d = MasterControl.get_v2d();
			// Both renderers cover the whole 8x8 image with an opaque colour, green for the lower
			// one and red for the higher one.
			Renderer2d lower = solid(0xff00ff00), higher = solid(0xffff0000);
			// The layer with depth 60 is drawn over the one with depth 50, so the centre pixel
			// must be the higher layer's red.
			v2d.add_renderer(lower, 50);
			v2d.add_renderer(higher, 60);
			try
			{
				BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
				v2d.render_into_image(img, 0, 0, false);
				assertEquals(0xffff0000, img.getRGB(4, 4));
			}
			finally
			{
				// Removed in finally so the shared viewport keeps no test layers if the check
				// fails.
				v2d.del_renderer(higher);
				v2d.del_renderer(lower);
			}
		});
	}

	@Test
	public void the_3d_view_builds_with_a_light_that_traces_the_rotation() throws Exception
	{
		// Takes the first light of the shared map. Tracing is turned off again in finally because
		// later tests use the same light.
		LightModel light = MasterControl.get_lights().values().iterator().next();
		light.set_tracing(true);
		try
		{
			SwingUtilities.invokeAndWait(() -> assertNotNull(new Viewport3d()));
		}
		finally
		{
			light.set_tracing(false);
		}
	}

	/**
	 * Returns a renderer that gives an 8x8 image of one colour, whatever mode and index it is
	 * asked for.
	 */
	private static Renderer2d solid(final int argb)
	{
		return new Renderer2d()
		{
			@Override
			public Image render_image(int mode, int idx)
			{
				BufferedImage b = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
				for (int y = 0; y < 8; y++)
					for (int x = 0; x < 8; x++)
						b.setRGB(x, y, argb);
				return b;
			}
		};
	}

	/**
	 * First slider in a depth-first walk of the container tree, or null.
	 */
	private static JSlider slider(Container c)
	{
		for (Component comp : c.getComponents())
		{
			if (comp instanceof JSlider)
				return (JSlider)comp;
			if (comp instanceof Container)
			{
				JSlider s = slider((Container)comp);
				if (s != null)
					return s;
			}
		}
		return null;
	}
}
