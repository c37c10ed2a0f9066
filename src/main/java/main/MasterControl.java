package main;

import main.tools.ToolRayCasting;
import main.tools.ToolSegGen;
import main.tools.ToolView3d;
import main.view2d.Viewport2d;
import main.view3d.LightModel;
import main.view3d.LightSettings;
import main.view3d.Viewport3d;

/**
 * Holds the program's single model, the ImageStack, and the parts of the user interface that
 * other classes reach statically.
 */
public final class MasterControl
{
	public static final String _version = "1.0";
	public static final String _timestamp = "2026-12-17";

	// Created at class load, so headless code and tests have a model without an interface.
	private static final ImageStack _is = new ImageStack();

	private static LightSettings _lights;
	private static Viewport2d _v2d;
	private static Viewport3d _v3d;
	private static MainWindow _window;
	private static StatusBar _status_bar;

	private MasterControl()
	{
	}

	public static ImageStack get_is()
	{
		return _is;
	}

	public static LightSettings get_lights()
	{
		return _lights;
	}

	public static Viewport2d get_v2d()
	{
		return _v2d;
	}

	public static Viewport3d get_v3d()
	{
		return _v3d;
	}

	public static MainWindow get_window()
	{
		return _window;
	}

	public static StatusBar get_status_bar()
	{
		return _status_bar;
	}

	/**
	 * Builds the user interface; called once on the event thread.
	 */
	public static void create_interface()
	{
		// The 3D view builds its lights from here, and the last light cannot be deleted.
		_lights = new LightSettings();
		_lights.add_light(new LightModel("light 1"));

		// The 3D view follows the model of the 2D view.
		_v2d = new Viewport2d();
		_v3d = new Viewport3d();

		// The segmentation tool comes first: its SegGens set the bounding box that brush strokes
		// need.
		ToolSegGen tool_seg_gen = new ToolSegGen();
		ToolView3d tool_view3d = new ToolView3d();
		ToolRayCasting tool_ray_casting = new ToolRayCasting();

		// The window builds the menu bar, the status bar and the magnifier last.
		_window = new MainWindow(tool_seg_gen, tool_view3d, tool_ray_casting);
		_status_bar = StatusBar.get_instance();
		_window.setVisible(true);
	}
}
