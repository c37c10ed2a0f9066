/*
 * Turns slices of the loaded voxel cube into 2D RGB pixel data, either through a voxel color table
 * windowed by center and width or through a per-voxel segment color map. The window comes from
 * settings, is mapped into raw voxel units with the image stack's slope and intercept, and is
 * pushed into the color table before observers are asked to redraw. render_image fills this
 * renderer's own per-view buffers and marks seed voxels; the alpha methods fill caller images,
 * scaled or written directly, optionally with segment images drawn over them. Histogram updates
 * reset the window from the image stack.
 */
package renderer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.VoxelCubeHistogram;

import misc.Voxel;
import misc.VoxelColorTable;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

/**
 * Renders the voxel data, as grey image with layer-marker dots.
 * 
 */
public final class BGImageRenderer2d extends Renderer2d implements SettingsOwner {

	/**
	 * Center and width are in the stack's rescaled units; update_roi_func converts them back to
	 * raw voxel values.
	 */
	public static final String OPT_W_CENTER = Settings.register_int_opt(BGImageRenderer2d.class, "window center", "Window center for the ROI function (see DICOM standard to find out more)", 0);
	public static final String OPT_W_WIDTH = Settings.register_int_opt(BGImageRenderer2d.class, "window width", "Window width for the ROI function (see DICOM standard to find out more)", 0);
	public static final String OPT_COLOR_MODE = Settings.register_enum_opt(BGImageRenderer2d.class, "color mode", "Chooses between grey, pseudo color or custom rendering", VoxelColorTable.VoxelColorMode.GREY);
	public static final String OPT_VISIBLE = Settings.register_bool_opt(BGImageRenderer2d.class, "visible", "If set to false, the BG image is always rendered black", true);

	private int _window_min; // The minimal voxel-value, or lower
	private int _window_max; // The maximal voxel-value, or higher
	private int _window_width; // The width of the slice window
	private int _window_center; // The voxel-center value (of the slice window)
	private final String _name;
	private VoxelColorTable _vct;
	private SegmentColorTableMap _color_table_map;
	/**
	 * Added to every slice index in render_image, so a renderer can show a neighbouring slice of
	 * the same view.
	 */
	private final int _displacement;
	/**
	 * Holds the alpha byte already shifted into bits 24 to 31, e.g. 255 becomes 0xFF000000, ready
	 * to OR into a pixel.
	 */
	private int _alpha;
	/**
	 * Only written in this class: set_color_table_map sets it, build_vct and update_roi_func clear
	 * it, so callers can tell whether the _from_tf_set methods or the color-table methods match
	 * the current coloring.
	 */
	public boolean _use_tf_hack = false;


	public BGImageRenderer2d(String name) {
		this(name, 0, 255);
	}


	public BGImageRenderer2d(String name, int displacement, int alpha) {
		_name = name;
		_vct = null;
		_displacement = displacement; // displacement of slices used in 2d
										// rendering
		_alpha = alpha << 24;

		Settings.register_owner(this);

		// The histogram's M_VCH_UPDATE message makes update reset the window through
		// init_roi_func.
		MasterControl.get_is().get_vch().addObserver(this, "BGImageRenderer2d");
	}


	public void set_default_alpha(int def) {
		_alpha = (def << 24);
	}


	public VoxelColorTable get_voxel_color_table() {
		return _vct;
	}


	public void init_roi_func() {
		ImageStack is = MasterControl.get_is();

		Settings.set_class_int_option(BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_CENTER, is.get_grey_window_center());
		Settings.set_class_int_option(BGImageRenderer2d.class, BGImageRenderer2d.OPT_W_WIDTH, is.get_grey_window_width());
		update_roi_func();
	}


	@Override
	public void allocate() { // allocate images mit richtigen größen
		super.allocate();
		build_vct();
	}


	/** Called when Settings changed */
	private final void update_roi_func() {
		ImageStack is = MasterControl.get_is();
		int slope = is.get_slope();
		int intercept = is.get_intercept();

		// Example with slope 1 and intercept -1024: center option 40 gives (40 + 1024) / 1 = 1064
		// and width 400 gives 400, so the window spans 864 to 1264. Other slopes truncate through
		// integer division.
		_window_center = (Settings.get_int_option(this, OPT_W_CENTER) - intercept) / slope;
		_window_width = Settings.get_int_option(this, OPT_W_WIDTH) / slope;

		_window_min = _window_center - _window_width / 2;
		_window_max = _window_center + _window_width / 2;

		// The table may not exist yet if this runs before allocate.
		if (_vct == null) {
			build_vct();
		}

		_vct.init_roi_func(_window_min, _window_max, (VoxelColorTable.VoxelColorMode) Settings.get_enum_option(this, OPT_COLOR_MODE));
		// Reinitialising the table puts color-table rendering back in force, so the segment map
		// mode is dropped.
		_use_tf_hack = false;
		setChanged();
		notifyObservers(new Message(M_REQUEST_REDRAW, null));
	}


	/**
	 * Number of slices along the axis a view cuts: view 0 steps through z, view 1 through x and
	 * view 2 through y, matching the fixed index in the render loops.
	 */
	public int get_dim(int viewmode) {
		ImageStack is = MasterControl.get_is();
		RegularGrid3i vc = is.get_voxel_cube();
		switch (viewmode) {
		case 0:
			return vc.get_dim_z();
		case 1:
			return vc.get_dim_x();
		case 2:
			return vc.get_dim_y();
		default:
			throw new IllegalArgumentException();
		}
	}


	/**
	 * Note: This does NOT render the selected region, as that segment will be
	 * rendered above this image in most cases. If the bg-images are rendered
	 * transparently
	 */
	@Override
	public final Image render_image(final int mode, int idx) {
		ImageStack is = MasterControl.get_is();

		// Before loading, or while hidden, the buffer is returned untouched; settings_changed has
		// already zeroed it when visibility was switched off.
		if(is.get_state()==ImageStack.STATE_PRE_LOAD || !Settings.get_bool_option(this, OPT_VISIBLE)) return _bimg[mode]; // keine Daten? keine bilder

		idx += _displacement;
		RegularGrid3i vc = is.get_voxel_cube();
		
		// An index shifted outside the volume yields an all-zero, fully transparent image instead
		// of an out-of-range read.
		if( (idx < 0) || (idx >= get_dim(mode))) {
			clear(mode);
			return _bimg[mode];
		}

		LinkedList<Voxel> seeds = is.get_seeds();

		int value;
		int pixel_counter = 0;
		int seed_color; 
		// Seeds get full red and blue plus the renderer's alpha, overwriting the voxel color at
		// their pixel.
		seed_color = 0x00FF00FF | _alpha; 
		Iterator<Voxel> vi;
		Voxel seed;

		if (mode == 0) {
			// In view 0 the image columns are x and rows are y; each row starts at y times the
			// width. The table color's own alpha is masked off and replaced by _alpha.
			for (int y = 0; y < _h[mode]; y++) {
				pixel_counter = y * _w[mode];
				for (int x = 0; x < _w[mode]; x++) {
					// Voxel values index the table directly, so each must fall inside the range
					// the table was built for.
					value = vc.get(x, y, idx);
					_pixels[mode][pixel_counter++] = (_vct._colors[value] & 0xFFFFFF) | _alpha; // setze
																								// bild
																								// RGB
				}
			}

			vi = seeds.iterator();
			while (vi.hasNext()) {
				seed = vi.next();
				if (idx == seed._z) {
					_pixels[mode][seed._y * _w[mode] + seed._x] = seed_color;
				}
			}
		} else if (mode == 1) {
			// View 1 uses y as column and z as row with x fixed at the slice index; view 2 below
			// uses x and z with y fixed.
			for (int z = 0; z < _h[mode]; z++) {
				pixel_counter = z * _w[mode];
				for (int y = 0; y < _w[mode]; y++) {
					value = vc.get(idx, y, z);
					_pixels[mode][pixel_counter++] = (_vct._colors[value] & 0xFFFFFF) | _alpha;
				}
			}

			vi = seeds.iterator();
			while (vi.hasNext()) {
				seed = vi.next();
				if (idx == seed._x) {
					_pixels[mode][seed._z * _w[mode] + seed._y] = seed_color;
				}
			}
		} else { // mode 2

			for (int z = 0; z < _h[mode]; z++) {
				pixel_counter = z * _w[mode];
				for (int x = 0; x < _w[mode]; x++) {
					value = vc.get(x, idx, z);
					_pixels[mode][pixel_counter++] = (_vct._colors[value] & 0xFFFFFF) | _alpha;
				}
			}

			vi = seeds.iterator();
			while (vi.hasNext()) {
				seed = vi.next();
				if (idx == seed._y) {
					_pixels[mode][seed._z * _w[mode] + seed._x] = seed_color;
				}
			}
		}
		return _bimg[mode];
	}


	private void clear(final int mode) {
		Arrays.fill(_pixels[mode], 0);
	}


	/**
	 * Same as above function, but draws directly onto given Image, saves
	 * createing a whole lomg of images This is very fast though, since bg image
	 * just serves as base for segment.
	 */
	public final void render_scaled_alpha_bg_image(BufferedImage bimg_alpha, int mode, int idx,
			LinkedList<SegRenderer2d> seg_renders, VoxelColorTable custom_colors) {

		Iterator<SegRenderer2d> seg_it;
		SegRenderer2d sr;
		// A caller-supplied table replaces the window table for this call only, and its colors,
		// alpha included, are copied unchanged.
		int[] color_table = (custom_colors != null ? custom_colors._colors : _vct._colors);

		ImageStack is = MasterControl.get_is();
		RegularGrid3i vc = is.get_voxel_cube();

		int value;
		int pixelcounter = 0;

		// The slice goes into this renderer's own buffer for the view, whose size must match the
		// slice dimensions; the result is read back through _bimg[mode].
		if (mode == 0) {

			int y_size = vc.get_dim_y();
			int x_size = vc.get_dim_x();
			for (int y = 0; y < y_size; y++) {
				for (int x = 0; x < x_size; x++) { // TODO Migrate this code
													// to use interator

					value = vc.get(x, y, idx); // get vox
					_pixels[mode][pixelcounter++] = color_table[value];
				}
			}
		} else if (mode == 1) { // x adnvance ansteigend y nach links z nach
								// oben
			int z_size = vc.get_dim_z();
			int y_size = vc.get_dim_y();
			for (int z = 0; z < z_size; z++) {
				for (int y = 0; y < y_size; y++) {
					value = vc.get(idx, y, z); // get vox
					_pixels[mode][pixelcounter++] = color_table[value];
				}
			}
		} else { // mode 2
			int z_size = vc.get_dim_z();
			int x_size = vc.get_dim_x();
			for (int z = 0; z < z_size; z++) {
				for (int x = 0; x < x_size; x++) {
					value = vc.get(x, idx, z);
					_pixels[mode][pixelcounter++] = color_table[value];
				}
			}
		}

		// Segment images are drawn in list order, each stretched to the buffer size, so later
		// renderers cover earlier ones.
		if (seg_renders != null && seg_renders.size() != 0) {
			Graphics2D g2 = (Graphics2D) _bimg[mode].getGraphics();
			seg_it = seg_renders.iterator();
			while (seg_it.hasNext()) {
				sr = seg_it.next();
				Image seg_img = sr.render_image(mode, idx);
				g2.drawImage(seg_img, 0, 0, _bimg[mode].getWidth(), _bimg[mode].getHeight(), null);
			}
			g2.dispose();
		}

		// The target must be backed by an int buffer; clearing it to zero keeps transparent slice
		// parts from blending with old content.
		int[] bimg_alpha_pixels = ((DataBufferInt) bimg_alpha.getRaster().getDataBuffer()).getData();

		for (int i = 0; i < bimg_alpha_pixels.length; i++) {
			bimg_alpha_pixels[i] = 0; // 0x00000000
		}

		Graphics2D g2 = (Graphics2D) bimg_alpha.getGraphics();
		// Nearest-neighbour scaling keeps each voxel a sharp block when enlarged instead of
		// blurring edges.
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g2.drawImage(_bimg[mode], 0, 0, bimg_alpha.getWidth(), bimg_alpha.getHeight(), null);
		g2.dispose();

	}


	/**
	 * Same scaling path as above, but colors come per voxel from the segment map and nothing is
	 * overlaid; set_color_table_map must have run first, as it is the only place _color_table_map
	 * is assigned.
	 */
	public final void render_scaled_alpha_bg_image_from_tf_set(BufferedImage bimg_alpha, int mode, int idx) {

		ImageStack is = MasterControl.get_is();
		RegularGrid3i vc = is.get_voxel_cube();

		int pixelcounter = 0;

		if (mode == 0) {

			int y_size = vc.get_dim_y();
			int x_size = vc.get_dim_x();
			for (int y = 0; y < y_size; y++) {
				for (int x = 0; x < x_size; x++) {
					_pixels[mode][pixelcounter++] = _color_table_map.color_at(x, y, idx);
				}
			}
		} else if (mode == 1) { // x adnvance ansteigend y nach links z nach
								// oben
			int z_size = vc.get_dim_z();
			int y_size = vc.get_dim_y();
			for (int z = 0; z < z_size; z++) {
				for (int y = 0; y < y_size; y++) {
					_pixels[mode][pixelcounter++] = _color_table_map.color_at(idx, y, z);
				}
			}
		} else { // mode 2
			int z_size = vc.get_dim_z();
			int x_size = vc.get_dim_x();
			for (int z = 0; z < z_size; z++) {
				for (int x = 0; x < x_size; x++) {
					_pixels[mode][pixelcounter++] = _color_table_map.color_at(x, idx, z);
				}
			}
		}

		int[] bimg_alpha_pixels = ((DataBufferInt) bimg_alpha.getRaster().getDataBuffer()).getData();

		for (int i = 0; i < bimg_alpha_pixels.length; i++) {
			bimg_alpha_pixels[i] = 0; // 0x00000000
		}

		Graphics2D g2 = (Graphics2D) bimg_alpha.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g2.drawImage(_bimg[mode], 0, 0, bimg_alpha.getWidth(), bimg_alpha.getHeight(), null);
		g2.dispose();

	}


	/**
	 * Same as above function, but draws directly onto given Image, saves
	 * creating a whole lomg of images This is very fast though, since bg image
	 * just serves as base for segment.
	 */
	public final void render_alpha_bg_image(BufferedImage bimg_alpha, int mode, int idx, LinkedList<SegRenderer2d> seg_renders, VoxelColorTable custom_colors) {

		ImageStack is = MasterControl.get_is();
		RegularGrid3i vc = is.get_voxel_cube();
		int[] color_table = (custom_colors != null ? custom_colors._colors : _vct._colors);

		int value;
		int pixelcounter = 0;
		// Writes straight into the target's int buffer without scaling, so the target must hold at
		// least the slice and be laid out row by row with the slice width.
		int[] pixels = ((DataBufferInt) bimg_alpha.getRaster().getDataBuffer()).getData();

		if (mode == 0) {

			int y_size = vc.get_dim_y();
			int x_size = vc.get_dim_x();
			for (int y = 0; y < y_size; y++) {
				for (int x = 0; x < x_size; x++) { // TODO Migrate this code
													// to use interator

					value = vc.get(x, y, idx); // get vox
					pixels[pixelcounter++] = color_table[value];
				}
			}
		} else if (mode == 1) { // x adnvance ansteigend y nach links z nach
								// oben

			int z_size = vc.get_dim_z();
			int y_size = vc.get_dim_y();
			for (int z = 0; z < z_size; z++) {
				for (int y = 0; y < y_size; y++) {
					value = vc.get(idx, y, z); // get vox
					pixels[pixelcounter++] = color_table[value];
				}
			}
		} else { // mode 2

			int z_size = vc.get_dim_z();
			int x_size = vc.get_dim_x();
			for (int z = 0; z < z_size; z++) {
				for (int x = 0; x < x_size; x++) {
					value = vc.get(x, idx, z);

					pixels[pixelcounter++] = color_table[value];
				}
			}
		}

		Graphics2D g2;
		// Here segments are drawn onto the target itself, at its full size.
		if (seg_renders != null && seg_renders.size() != 0) {
			g2 = (Graphics2D) bimg_alpha.getGraphics();
			Iterator<SegRenderer2d> seg_it = seg_renders.iterator();
			while (seg_it.hasNext()) {
				SegRenderer2d sr = seg_it.next();
				Image seg_img = sr.render_image(mode, idx);
				g2.drawImage(seg_img, 0, 0, bimg_alpha.getWidth(), bimg_alpha.getHeight(), null);
			}
		}
	}


	/**
	 * Unscaled counterpart of the scaled tf-set method; the buffer requirements of
	 * render_alpha_bg_image apply.
	 */
	public final void render_alpha_bg_image_from_tf_set(BufferedImage bimg_alpha, int mode, int idx) {

		ImageStack is = MasterControl.get_is();
		RegularGrid3i vc = is.get_voxel_cube();

		int pixelcounter = 0;
		int[] pixels = ((DataBufferInt) bimg_alpha.getRaster().getDataBuffer()).getData();

		if (mode == 0) {

			int y_size = vc.get_dim_y();
			int x_size = vc.get_dim_x();
			for (int y = 0; y < y_size; y++) {
				for (int x = 0; x < x_size; x++) { // TODO Migrate this code
													// to use interator
					pixels[pixelcounter++] = _color_table_map.color_at(x, y, idx);
				}
			}
		} else if (mode == 1) { // x adnvance ansteigend y nach links z nach
								// oben

			int z_size = vc.get_dim_z();
			int y_size = vc.get_dim_y();
			for (int z = 0; z < z_size; z++) {
				for (int y = 0; y < y_size; y++) {
					pixels[pixelcounter++] = _color_table_map.color_at(idx, y, z);
				}
			}
		} else { // mode 2

			int z_size = vc.get_dim_z();
			int x_size = vc.get_dim_x();
			for (int z = 0; z < z_size; z++) {
				for (int x = 0; x < x_size; x++) {
					pixels[pixelcounter++] = _color_table_map.color_at(x, idx, z);// y
																					// =
																					// idx
				}
			}
		}

	}


	public void set_color_table_map(SegmentColorTableMap color_table_map) {
		_color_table_map = color_table_map;
		_use_tf_hack = true;
		setChanged();
		notifyObservers(new Message(M_REQUEST_REDRAW, null));
	}


	/**
	 * The new table covers the image stack's voxel value range; the segment map mode is dropped
	 * and a redraw requested.
	 */
	private void build_vct() {
		_vct = new VoxelColorTable(MasterControl.get_is().get_voxel_value_range());
		_use_tf_hack = false;
		setChanged();
		notifyObservers(new Message(M_REQUEST_REDRAW, null));
	}


	@Override
	public final void update(YObservable o, Message m) {
		super.update(o, m); // update viewports

		// Data changes only need a redraw because pixels are recomputed on every render; a
		// histogram update also resets the window.
		if (m._type == ImageStack.M_FILTER3D_STEP || m._type == ImageStack.M_FILTER3D_END || m._type == ImageStack.M_RESIZE_STEP
				|| m._type == ImageStack.M_VC_CHANGED) {
			setChanged();
			notifyObservers(new Message(M_REQUEST_REDRAW, null));
		} else if (m._type == VoxelCubeHistogram.M_VCH_UPDATE) {
			init_roi_func();
		}

	}


	@Override
	public final String get_name() {
		return _name;
	}


	@Override
	public final void settings_changed(Object obj, String opt_name, Object opt) {
		// Option names are matched by reference against the registered strings. Window and color
		// mode changes both rebuild the table mapping.
		if (opt_name == OPT_W_CENTER || opt_name == OPT_W_WIDTH) {
			update_roi_func();
		} else if (opt_name == OPT_COLOR_MODE) {
			update_roi_func();
		} else if (opt_name == OPT_VISIBLE) {
			// Hiding zeroes all three view buffers once, since render_image stops writing them
			// while hidden.
			if (!(Boolean) opt) { // Clear image
				for (int m = 0; m < 3; m++)
					for (int i = 0; i < _pixels[m].length; i++) {
						_pixels[m][i] = 0;
					}
			}
			setChanged();
			notifyObservers(new Message(M_REQUEST_REDRAW, null));
		}
	}

}
