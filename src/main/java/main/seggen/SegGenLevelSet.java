package main.seggen;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.seggen.levelset.DistanceFunction;
import main.view2d.Viewport2d;

import misc.StopWatch;
import misc.Voxel;
import misc.grid.BitCube;
import misc.messages.YObservable;

import org.apache.log4j.Logger;

import renderer.SnakeSpeedRenderer2d;

import settings.JBoolOptionCheckbox;
import settings.JDoubleOptionTextfield;
import settings.JIntegerOptionTextfield;
import settings.Settings;
import settings.SettingsOwner;

import threads.SegmentingThread;

/**
 * Base of the level set active contours. The level set phi (negative inside) starts from spheres
 * of the given radius around the seeds or from the temp segment, inside the generator box, either
 * in one transversal slice (2d) or in 3d. A thread moves it step by step by dt times the speed of
 * the subclass, over a narrow band around the front or over the whole box. Every few steps phi is
 * made a distance function again, and phi < 0 is written into the temp segment.
 */
abstract class SegGenLevelSet extends SegGen implements SettingsOwner
{
	private static final Logger logger = Logger.getLogger(SegGenLevelSet.class);

	// Option names; each subclass registers them on its own class with register_options.
	public static final String OPT_RADIUS = "Seed Radius";
	public static final String OPT_FROM_SEGMENT = "Start From Segment";
	public static final String OPT_3D = "3D";
	public static final String OPT_NARROW_BAND = "Narrow Band";
	public static final String OPT_EPS = "Curvature Weight";
	public static final String OPT_DT = "Time Step";
	public static final String OPT_ITERATIONS = "Iterations";
	public static final String OPT_SHOW_SPEED = "Show Speed";

	/** Half width of the narrow band in voxels. */
	private static final double BAND_WIDTH = 4.0;

	/** phi is made a distance function again every REINIT_STEPS steps. */
	private static final int REINIT_STEPS = 4;

	/** Depth of the speed layer in the 2d view: above the segments, below the boxes. */
	private static final int SPEED_LAYER_DEPTH = 50;

	private LevelSetThread _thread;
	private DistanceFunction _phi;
	private SnakeSpeedRenderer2d _speed_renderer;
	private JLabel _jl_status;
	private JButton _jb_stop;

	protected static void register_options(Class<?> c)
	{
		Settings.register_int_opt(c, OPT_RADIUS, "Radius (mm) of the start spheres around the seeds", 3);
		Settings.register_bool_opt(c, OPT_FROM_SEGMENT, "Start from the selection segment instead of the seeds", false);
		Settings.register_bool_opt(c, OPT_3D, "Work in 3d; otherwise in the shown transversal slice (or the first seed's slice)", false);
		Settings.register_bool_opt(c, OPT_NARROW_BAND, "Move the level set only near its front", true);
		Settings.register_double_opt(c, OPT_EPS, "Weight of the curvature (smoothing) term", 0.2);
		Settings.register_double_opt(c, OPT_DT, "Time step; at most 0.5 keeps the front stable", 0.4);
		Settings.register_int_opt(c, OPT_ITERATIONS, "Number of time steps", 300);
		Settings.register_bool_opt(c, OPT_SHOW_SPEED, "Show the speed in the 2d view", true);
	}

	public SegGenLevelSet(Segment seg)
	{
		super(seg);
	}

	/**
	 * Prepares what compute_speed needs once the level set of a run exists.
	 * @param slice the image slice of a 2d level set
	 */
	protected abstract void init_speed(DistanceFunction phi, int slice);

	/**
	 * Called after each reinitialisation, before the speeds of the following steps.
	 */
	protected void update_speed_data(DistanceFunction phi, int slice)
	{
	}

	/**
	 * Speed at a voxel of the level set (z is 0 in 2d); positive speeds grow the inside.
	 */
	protected abstract double compute_speed(DistanceFunction phi, int x, int y, int z, int slice);

	/**
	 * The options of the speed model, shown beside the common ones.
	 */
	protected abstract GMPanel create_model_options();

	private final class LevelSetThread extends SegmentingThread
	{
		public LevelSetThread(SettingsOwner parent)
		{
			super(parent, true);
			_label = get_name();
		}

		@Override
		public void my_run()
		{
			do
			{
				_restart = false;
				Class<?> c = SegGenLevelSet.this.getClass();
				ImageStack is = MasterControl.get_is();
				LinkedList<Voxel> seeds = is.get_seeds();
				boolean from_segment = Settings.get_bool_option(c, OPT_FROM_SEGMENT);
				if (!from_segment && seeds.isEmpty())
				{
					logger.warn("active contour: no seed set");
					show_status("No seed set: place a seed first");
					return;
				}
				boolean is_3d = Settings.get_bool_option(c, OPT_3D);
				boolean use_band = Settings.get_bool_option(c, OPT_NARROW_BAND);
				double dt = Settings.get_double_option(c, OPT_DT);
				int iterations = Settings.get_int_option(c, OPT_ITERATIONS);

				// In 2d the level set lives in slice 0 of its arrays, so its box is flat in z.
				int[] bb_min = _bb_min.clone();
				int[] bb_max = _bb_max.clone();
				if (!is_3d)
				{
					bb_min[2] = 0;
					bb_max[2] = 0;
				}
				int z_size = is_3d ? is.get_dim_z() : 1;
				int slice = seeds.isEmpty() ? 0 : seeds.getFirst()._z;
				Viewport2d v2d = MasterControl.get_v2d();
				if (from_segment && v2d != null && v2d.get_model().get_view_mode() == Viewport2d.VIEWMODE_T)
				{
					slice = v2d.get_model().get_active_image();
				}
				BitCube bc = _seg.get_bc();
				if (_phi == null)
				{
					_phi = from_segment
						? new DistanceFunction(bc, slice, is.get_dim_x(), is.get_dim_y(), z_size,
							is.get_x_spacing(), is.get_y_spacing(), is.get_z_spacing(), bb_min, bb_max, is_3d)
						: new DistanceFunction(seeds, Settings.get_int_option(c, OPT_RADIUS),
							is.get_dim_x(), is.get_dim_y(), z_size,
							is.get_x_spacing(), is.get_y_spacing(), is.get_z_spacing(), bb_min, bb_max, is_3d);
				}
				else if (from_segment)
				{
					_phi.reinitialize_distance_function(bc, slice, is.get_dim_x(), is.get_dim_y(), z_size,
						is.get_x_spacing(), is.get_y_spacing(), is.get_z_spacing(), bb_min, bb_max, is_3d);
				}
				else
				{
					_phi.reinitialize_distance_function(seeds, Settings.get_int_option(c, OPT_RADIUS),
						is.get_dim_x(), is.get_dim_y(), z_size,
						is.get_x_spacing(), is.get_y_spacing(), is.get_z_spacing(), bb_min, bb_max, is_3d);
				}
				slice = is_3d ? 0 : _phi.get_2d_index();
				// A seed start replaces the whole selection, as the other generators do.
				if (!from_segment)
				{
					bc.clear();
				}
				double h = is_3d ? is.get_min_spacing() : Math.min(is.get_x_spacing(), is.get_y_spacing());
				ArrayList<Voxel> band = new ArrayList<Voxel>();
				init_speed(_phi, slice);
				if (_speed_renderer == null)
				{
					_speed_renderer = new SnakeSpeedRenderer2d(_phi, use_band, band);
					show_speed_layer();
				}
				show_status("running");
				init_progress_measure(get_name(), 0, iterations, 0);

				StopWatch sw = new StopWatch(true);
				int step;
				for (step = 0; step < iterations && !_stop_soon && !_restart; step++)
				{
					if (step % REINIT_STEPS == 0)
					{
						reinitialize(h);
						collect_band(band, use_band, h);
						update_speed_data(_phi, slice);
						if (sw.get_ms() >= 200)
						{
							publish(band, use_band, slice);
							sw.reset();
						}
					}
					// All speeds are taken from the same phi before any voxel moves.
					for (Voxel v : band)
					{
						_phi.set_speed(v._x, v._y, v._z, compute_speed(_phi, v._x, v._y, v._z, slice));
					}
					for (Voxel v : band)
					{
						_phi.set_dist(v._x, v._y, v._z, _phi.get_dist(v._x, v._y, v._z) - dt * _phi.get_speed(v._x, v._y, v._z));
					}
					set_progress_val(step + 1);
				}
				publish(band, use_band, slice);
				show_status((_stop_soon ? "stopped after " : "done: ") + step + " steps");
			}
			while (_restart);
		}
	}

	/**
	 * Makes phi a signed distance from its front again: distances from the front voxels (the
	 * inside voxels next to the outside), shifted by half a voxel so that the zero level lies
	 * between the front and the outside, where it was.
	 */
	private void reinitialize(double h)
	{
		int[] min = _phi.get_min();
		int[] max = _phi.get_max();
		boolean is_3d = _phi.is_3d();
		ArrayList<Voxel> front = new ArrayList<Voxel>();
		for (int z = min[2]; z <= max[2]; z++)
			for (int y = min[1]; y <= max[1]; y++)
				for (int x = min[0]; x <= max[0]; x++)
				{
					if (is_3d ? _phi.is_front3d(x, y, z) : _phi.is_front2d(x, y))
					{
						front.add(new Voxel(x, y, z));
					}
				}
		if (is_3d)
		{
			_phi.reinitialize_distances3d(front, true);
		}
		else
		{
			_phi.reinitialize_distances2d(front, true);
		}
		for (int z = min[2]; z <= max[2]; z++)
			for (int y = min[1]; y <= max[1]; y++)
				for (int x = min[0]; x <= max[0]; x++)
				{
					_phi.set_dist(x, y, z, _phi.get_dist(x, y, z) - 0.5 * h);
				}
	}

	/**
	 * The voxels that move: those near the front, or all of the box, leaving out the box faces,
	 * where the speed has no stencil.
	 */
	private void collect_band(ArrayList<Voxel> band, boolean use_band, double h)
	{
		int[] min = _phi.get_min();
		int[] max = _phi.get_max();
		int z_min = _phi.is_3d() ? min[2] + 1 : 0;
		int z_max = _phi.is_3d() ? max[2] - 1 : 0;
		band.clear();
		for (int z = z_min; z <= z_max; z++)
			for (int y = min[1] + 1; y < max[1]; y++)
				for (int x = min[0] + 1; x < max[0]; x++)
				{
					if (!use_band || Math.abs(_phi.get_dist(x, y, z)) <= BAND_WIDTH * h)
					{
						band.add(new Voxel(x, y, z));
					}
				}
	}

	/**
	 * Writes phi < 0 of the box (of the slice in 2d) into the temp segment and shows the speed.
	 */
	private void publish(ArrayList<Voxel> band, boolean use_band, int slice)
	{
		int[] min = _phi.get_min();
		int[] max = _phi.get_max();
		BitCube bc = _seg.get_bc();
		for (int z = min[2]; z <= max[2]; z++)
			for (int y = min[1]; y <= max[1]; y++)
				for (int x = min[0]; x <= max[0]; x++)
				{
					bc.setXYZ(x, y, _phi.is_3d() ? z : slice, _phi.get_dist(x, y, z) < 0.0);
				}
		_seg.new_data(true);
		if (_speed_renderer != null)
		{
			_speed_renderer.new_speed_data(band, use_band);
		}
	}

	/**
	 * Adds the speed layer to the 2d view or removes it, as the show option says.
	 */
	private void show_speed_layer()
	{
		final Viewport2d v2d = MasterControl.get_v2d();
		// The view may be absent when the generator runs without a window.
		if (v2d == null)
		{
			return;
		}
		final boolean show = Settings.get_bool_option(getClass(), OPT_SHOW_SPEED);
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (show)
				{
					v2d.add_renderer(_speed_renderer, SPEED_LAYER_DEPTH);
				}
				else
				{
					v2d.del_renderer(_speed_renderer);
				}
			}
		});
	}

	private void show_status(final String text)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (_jl_status != null)
				{
					_jl_status.setText(text);
				}
			}
		});
	}

	/**
	 * Starts a run, or restarts the running one.
	 */
	private void start()
	{
		if (_thread != null && _thread.getState() != Thread.State.TERMINATED)
		{
			_thread.restart();
		}
		else
		{
			_thread = new LevelSetThread(this);
			_thread.start();
		}
	}

	@Override
	public void create_gui()
	{
		Class<?> c = getClass();
		JButton jb_start = new JButton("Start");
		jb_start.setToolTipText("Starts the active contour, or starts it again while it runs");
		jb_start.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				start();
			}
		});
		_jb_stop = new JButton("Stop");
		_jb_stop.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (_thread != null)
				{
					_thread.stop_soon();
				}
			}
		});
		_jl_status = new JLabel(" ");

		GMPanel gmp_start = new GMPanel();
		gmp_start.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Start",
			TitledBorder.CENTER, TitledBorder.TOP));
		gmp_start.add("radius", new JIntegerOptionTextfield(c, OPT_RADIUS, 4));
		gmp_start.add("from_segment", new JBoolOptionCheckbox(c, OPT_FROM_SEGMENT));
		gmp_start.add("is_3d", new JBoolOptionCheckbox(c, OPT_3D));
		gmp_start.set_layout(
			"<table cellpadding='2' border='0'>" +
			"  <tr>" +
			"    <td anchor='east'>Seed radius (mm)</td>" +
			"    <td anchor='west'>::radius::</td>" +
			"  </tr>" +
			"<tr>" +
			"    <td colspan='2' anchor='west'>::from_segment::</td>" +
			"  </tr>" +
			"<tr>" +
			"    <td colspan='2' anchor='west'>::is_3d::</td>" +
			"  </tr>" +
			"</table>");

		GMPanel gmp_run = new GMPanel();
		gmp_run.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Evolution",
			TitledBorder.CENTER, TitledBorder.TOP));
		gmp_run.add("eps", new JDoubleOptionTextfield(c, OPT_EPS, 5));
		gmp_run.add("dt", new JDoubleOptionTextfield(c, OPT_DT, 5));
		gmp_run.add("iterations", new JIntegerOptionTextfield(c, OPT_ITERATIONS, 5));
		gmp_run.add("narrow_band", new JBoolOptionCheckbox(c, OPT_NARROW_BAND));
		gmp_run.add("show_speed", new JBoolOptionCheckbox(c, OPT_SHOW_SPEED));
		gmp_run.set_layout(
			"<table cellpadding='2' border='0'>" +
			"  <tr>" +
			"    <td anchor='east'>Curvature weight</td>" +
			"    <td anchor='west'>::eps::</td>" +
			"  </tr>" +
			"<tr>" +
			"    <td anchor='east'>Time step</td>" +
			"    <td anchor='west'>::dt::</td>" +
			"  </tr>" +
			"<tr>" +
			"    <td anchor='east'>Iterations</td>" +
			"    <td anchor='west'>::iterations::</td>" +
			"  </tr>" +
			"<tr>" +
			"    <td anchor='west'>::narrow_band::</td>" +
			"    <td anchor='west'>::show_speed::</td>" +
			"  </tr>" +
			"</table>");

		GMPanel gmp_model = create_model_options();
		gmp_model.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Speed",
			TitledBorder.CENTER, TitledBorder.TOP));

		add("gmp_start", gmp_start);
		add("gmp_run", gmp_run);
		add("gmp_model", gmp_model);
		add("jb_start", jb_start);
		add("jb_stop", _jb_stop);
		add("jl_status", _jl_status);
		set_layout(
			"<table width='100%' cellpadding='2' border='0'>" +
			"  <tr>" +
			"    <td fill='both'>::gmp_start::</td>" +
			"    <td fill='both'>::gmp_run::</td>" +
			"    <td fill='both'>::gmp_model::</td>" +
			"  </tr>" +
			"<tr>" +
			"    <td colspan='3'>" +
			"      <table cellpadding='2' border='0'>" +
			"        <tr>" +
			"          <td>::jb_start::</td>" +
			"          <td>::jb_stop::</td>" +
			"          <td anchor='west'>::jl_status::</td>" +
			"        </tr>" +
			"      </table>" +
			"    </td>" +
			"  </tr>" +
			"</table>");

		Settings.register_class_listener(c, this);
		check_state();
	}

	@Override
	public boolean gui_created()
	{
		return _jl_status != null;
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt)
	{
		if (opt_name == OPT_SHOW_SPEED && _speed_renderer != null)
		{
			show_speed_layer();
		}
	}

	/**
	 * The panel is disabled while any segmentation runs; its Stop button stays usable.
	 */
	@Override
	public void update(YObservable o, Message m)
	{
		super.update(o, m);
		if (m._type == ImageStack.M_SEG_START && _jb_stop != null)
		{
			_jb_stop.setEnabled(true);
		}
	}
}
