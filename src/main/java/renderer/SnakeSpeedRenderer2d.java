/*
 * Paints a speed-coloured overlay of a level-set distance function into the pixel buffers
 * inherited from Renderer2d. Each voxel's speed is mapped onto a blue-to-red ramp between a
 * minimum and maximum, taken either from the settings or computed by the distance function over
 * the narrow band or the whole grid. Only mode 0 is drawn; buffers of other modes are just
 * cleared. New narrow-band data and option changes both send a redraw request to observers, and
 * data arriving during a render is retried later on the AWT event queue.
 */
package renderer;

import java.awt.EventQueue;
import java.awt.Image;
import java.util.ArrayList;

import main.Message;
import main.seggen.levelset.DistanceFunction;

import misc.Voxel;

import settings.Settings;
import settings.SettingsOwner;

public class SnakeSpeedRenderer2d extends Renderer2d implements SettingsOwner {
	/**
	 * When true, render_image takes the bounds from the two options below instead of asking the
	 * distance function for them.
	 */
	public static final String OPT_GLOBAL_SCALE =
		Settings.register_bool_opt(
		    SnakeSpeedRenderer2d.class,
		    "global scale",
		    "If disabled, the theoretical minimum and maximum of the speed function "
		    + "is used. This usually means that the real speed values can not be "
		    + "seperated optically. If in doubt, set to false.",
		    false);

	public static final String OPT_GLOBAL_SCALE_MIN =
		Settings.register_double_opt(
		    SnakeSpeedRenderer2d.class,
		    "global scale min",
		    "Minimum for the scale function if 'global scale' is true.",
		    0d);

	public static final String OPT_GLOBAL_SCALE_MAX =
		Settings.register_double_opt(
		    SnakeSpeedRenderer2d.class,
		    "global scale max",
		    "Maximum for the scale function if 'global scale' is true.",
		    1d);

	/**
	 * Shifted into the top byte of every pixel by render_image, so the default 80 becomes
	 * 0x50000000.
	 */
	public static final String OPT_ALPHA =
	    Settings.register_int_opt(
	        SnakeSpeedRenderer2d.class,
	        "alpha",
	        "Transparency value.",
	        80);

	/**
	    Constructor of SnakeSpeedRenderer2d.
	*/
	public SnakeSpeedRenderer2d(DistanceFunction phi, boolean narrow_band, ArrayList<Voxel> narrowBand) {
		_phi = phi;
		_use_narrow_band = narrow_band;
		// Copied so that the clear and addAll in new_speed_data leave the caller's list untouched;
		// the copy is also the lock shared by rendering and updates.
		_narrow_band = new ArrayList<Voxel>(narrowBand);
		Settings.register_owner(this);

		_rendering_in_progress = false;
		_update_delayed = false;
	}

	/**
	 * Returns an ARGB pixel: pure blue below the minimum, pure red above the maximum, and a linear
	 * mix in between; alpha must already sit in the top byte.
	 */
	private int calc_color(int x, int y, int z, double[] min_max_speed, double delta, int alpha) {
		int color;
		double speed = _phi.get_speed(x, y, z);
		if (speed < min_max_speed[0]) {
			color = 255;
		} else if (speed > min_max_speed[1]) {
			color = 255 << 16;
		} else {
			// With min 0, max 1 and speed 0.25, gamma is 0.25, giving red 63 and blue 191. If
			// delta is zero and speed equals the minimum, gamma is NaN and both channels cast to
			// 0.
			double gamma = (speed - min_max_speed[0]) / delta;
			if (gamma > 1d) {
				gamma = 1d;
			} else if (delta < 0d) {
				gamma = 0d;
			}
			color = ((int) (gamma * 255d) << 16) | (int)((1d - gamma) * 255d);
		}
		return color | alpha;
	}
	public Image render_image(int mode, int idx) {
		// Guards against re-entry by handing back the current image unchanged.
		if (_rendering_in_progress) {
			return _bimg[mode];
		}
		_rendering_in_progress = true;

		int alpha = Settings.get_int_option(this, OPT_ALPHA) << 24;
		// Holding this lock keeps new_speed_data from replacing the band while it is read here.
		synchronized (_narrow_band) {
		double[] min_max_speed;
		if (Settings.get_bool_option(this, OPT_GLOBAL_SCALE)) {
			min_max_speed = new double[2];
			// floatValue narrows the option to float precision before it is stored back as a
			// double.
			min_max_speed[0] = Settings.get_double_option(this, OPT_GLOBAL_SCALE_MIN).floatValue();
			min_max_speed[1] = Settings.get_double_option(this, OPT_GLOBAL_SCALE_MAX).floatValue();
		} else {
			if (_use_narrow_band) {
				min_max_speed = _phi.compute_min_max_speed(_narrow_band);
			} else {
				min_max_speed = _phi.compute_min_max_speed();
			}
		}

		// clear pixels
		for (int i = 0; i < _pixels[mode].length; i++) {
			_pixels[mode][i] = 0;
		}

		double delta = (min_max_speed[1] - min_max_speed[0]);
		if (_phi.is_3d()) {
			if (_use_narrow_band) {
				if (mode == 0) {
					for (int nb = 0; nb < _narrow_band.size(); nb++) {
						Voxel v = _narrow_band.get(nb);
						// In 3D only band voxels lying on slice idx are drawn, at row-major offset
						// y * width + x.
						if (v._z == idx) {
							_pixels[mode][v._y * _w[mode] + v._x] = calc_color(v._x, v._y, idx, min_max_speed, delta, alpha);
						}
					}
				}
			} else {
				if (mode == 0) {
					for (int y = 0; y < _h[mode]; y++) {
						int pixel_counter = y * _w[mode];
						for (int x = 0; x < _w[mode]; x++) {
							_pixels[mode][pixel_counter++] = calc_color(x, y, idx, min_max_speed, delta, alpha);
						}
					}
				}
			}
		} else {
			if (_use_narrow_band) {
				if (mode == 0) {
					for (int nb = 0; nb < _narrow_band.size(); nb++) {
						Voxel v = _narrow_band.get(nb);
						// A 2D function is shown on only one slice, the one whose index matches
						// get_2d_index; every other idx leaves the buffer clear.
						if (idx == _phi.get_2d_index()) {
							_pixels[mode][v._y * _w[mode] + v._x] = calc_color(v._x, v._y, 0, min_max_speed, delta, alpha);
						}
					}
				}
			} else {
				if (mode == 0) {
					if (idx == _phi.get_2d_index()) {
						for (int y = 0; y < _h[mode]; y++) {
							int pixel_counter = y * _w[mode];
							for (int x = 0; x < _w[mode]; x++) {
								_pixels[mode][pixel_counter++] = calc_color(x, y, 0, min_max_speed, delta, alpha);
							}
						}
					}
				}
			}
		}
		}
		_rendering_in_progress = false;
		return _bimg[mode];
	}

	/**
	    Get the name of this drawer.

	    @return name of the drawer
	*/
	public String get_name() {
		return "Snake Speed Renderer";
	}
	private final DistanceFunction _phi;
	private boolean _use_narrow_band;
	private final ArrayList<Voxel> _narrow_band;
	private boolean _rendering_in_progress;
	private boolean _update_delayed;
	public void new_speed_data(final ArrayList<Voxel> narrow_band, final boolean use_narrow_band) {
		// At most one deferral: the retried call sees _update_delayed set and applies the data
		// once any running render has finished.
		if (_rendering_in_progress && ! _update_delayed) {
			// Delays new speed data while rendering and tries again later.
			_update_delayed = true;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					new_speed_data(narrow_band, use_narrow_band);
				}
			});
			return;
		}
		// Reached either directly or from the deferred retry, which clears the flag so a later
		// render can defer again.
		_update_delayed = false;
		synchronized (_narrow_band) {
			_narrow_band.clear();
			_narrow_band.addAll(narrow_band);
			_use_narrow_band = use_narrow_band;
		}

		// Flags this renderer as changed and asks observers to redraw with the new band.
		setChanged();
		notifyObservers(new Message(M_REQUEST_REDRAW, null));
	}

	/**
	    React on option change events.<br>
	    Results in a change event being fired.

	    @param obj the object which owns the changed option.
	    @param opt_name the name of the changed option.
	    @param opt new value
	*/
	public void settings_changed(Object obj, String opt_name, Object opt) {
		// Compared by reference, so only the String instances returned at registration match.
		if (opt_name == OPT_GLOBAL_SCALE ||
		    opt_name == OPT_GLOBAL_SCALE_MIN ||
		    opt_name == OPT_GLOBAL_SCALE_MAX ||
		    opt_name == OPT_ALPHA) {
			setChanged();
			notifyObservers(new Message(M_REQUEST_REDRAW, null));
		}
	}
}
