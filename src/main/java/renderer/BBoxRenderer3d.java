/*
 * Draws the twelve edges of an axis-aligned box as a Java 3D line shape and keeps it in step with
 * the box model and the settings. The constructor builds a Shape3D with an antialiased line
 * appearance, sets its color, builds geometry from the model and then subscribes to the model and
 * to Viewport3d's settings. Box change messages rebuild the geometry, while background color and
 * this class's color options recolor the existing appearance in place. Hiding removes the
 * geometry, not the shape.
 */
package renderer;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import main.Message;
import main.view3d.Viewport3d;

import misc.AxisAlignedBoundingBox;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

public final class BBoxRenderer3d extends Renderer3d implements SettingsOwner {
	/* 3d Bounding Box */

	/** Settings */
	public static final String OPT_COLOR = Settings.register_color_opt(BBoxRenderer3d.class, "bbox color", "Color of the bounding box", new Color(255, 255, 255));
	/**
	 * When true, OPT_COLOR is ignored and update_border_color derives the border color from the
	 * viewport background instead.
	 */
	public static final String OPT_AUTO_COLOR = Settings.register_bool_opt(BBoxRenderer3d.class, "bbox auto color", "Always use a color that contrasts the background.", true);
	public static final String OPT_VISIBLE = Settings.register_bool_opt(BBoxRenderer3d.class, "visible", "True if the bounding box should be visible", true);

	private final AxisAlignedBoundingBox _bb_model;
	private final Shape3D _cube_shp;
	private final String _name;

	/** Just ignore that */
	@Override
	public final void create_scene() {}
	
	public BBoxRenderer3d(final Viewport3d v3d, int scene_id, AxisAlignedBoundingBox bb_model, String name) {
		super(v3d, scene_id);

		_name = name;
		Settings.register_owner(this);

		_cube_shp = new Shape3D();
		// These capabilities let the geometry be replaced and the appearance read after the shape
		// is live in the scene graph, which render_box and update_border_color both do later.
		_cube_shp.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		_cube_shp.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		_cube_shp.setCapability(Shape3D.ALLOW_APPEARANCE_READ);

		Appearance app = new Appearance();
		app.setCapability(Appearance.ALLOW_COLORING_ATTRIBUTES_READ);
		ColoringAttributes cola = new ColoringAttributes();
		cola.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		LineAttributes lina = new LineAttributes(); // sollen antialiased werden
		lina.setLineAntialiasingEnable(true);

		app.setColoringAttributes(cola);
		app.setLineAttributes(lina);
		_cube_shp.setAppearance(app);

		// The color is set here. The initial geometry is built once the box model is known.
		update_border_color();

		_bg.addChild(_cube_shp);
		// The model must be stored before render_box, which reads its min and max corners.
		_bb_model = bb_model;
		render_box();
		bb_model.addObserver(this, "BBoxRenderer3d()");

		// Viewport3d option changes arrive at settings_changed with obj equal to Viewport3d.class,
		// which is how background changes reach this renderer.
		Settings.register_class_listener(Viewport3d.class, this);
	}


	private final void update_border_color() {
		Color border_col;
		if (Settings.get_bool_option(this, OPT_AUTO_COLOR)) {
			Color bg_col = Settings.get_color_option(Viewport3d.class, Viewport3d.OPT_BG_COLOR);
			/* Heuristik, um den Pixel zu invertieren. */
			/* Brightness als wichtigstes Kriterium */
			int r = bg_col.getRed(), g = bg_col.getGreen(), b = bg_col.getBlue();
			// The grey test needs a channel spread below 20 with every channel between 101 and
			// 155. Example: background 128,128,128 gives spread 0 and mean 128, above 127, so the
			// border is black.
			int max_rgb = Math.max(Math.max(r, g), b);
			// Outside that band the color is the channel-wise inverse, e.g. black 0,0,0 becomes
			// white 255,255,255; a mid grey such as 128 would invert to 127, nearly invisible, so
			// that band is handled separately.
			int min_rgb = Math.min(Math.min(r, g), b);
			/* grauer Pixel: */
			if (max_rgb - min_rgb < 20 && max_rgb > 100 && max_rgb < 156 && min_rgb > 100 && min_rgb < 156) {
				double mean_rgb = (r + b + g) / 3.0;
				if (mean_rgb > 127) { // hell?
					border_col = new Color(0, 0, 0);
				} else {
					border_col = new Color(255, 255, 255);
				}
			} else {// bunter, signifikant brighter/darkerr Pixel
				// hmm RGB kodiert farbe, wir brauchen negativ.
				border_col = new Color(bg_col.getRGB() ^ 0xFFFFFF);
			}
		} else {
			border_col = Settings.get_color_option(this, OPT_COLOR);
			
		}	_cube_shp.getAppearance().getColoringAttributes().setColor(new Color3f(border_col));
		
	}


	private void render_box() {
		if (Settings.get_bool_option(this, OPT_VISIBLE)) {
			int[] bb_min = _bb_model.get_min();
			int[] bb_max = _bb_model.get_max();
	
			Point3f min_min_min, max_min_min, max_max_min, min_max_min;
			Point3f min_min_max, max_min_max, max_max_max, min_max_max;
			min_min_min = new Point3f(bb_min[0], bb_min[1], bb_min[2]);
			max_min_min = new Point3f(bb_max[0], bb_min[1], bb_min[2]);
			max_max_min = new Point3f(bb_max[0], bb_max[1], bb_min[2]);
			min_max_min = new Point3f(bb_min[0], bb_max[1], bb_min[2]);
			min_min_max = new Point3f(bb_min[0], bb_min[1], bb_max[2]);
			max_min_max = new Point3f(bb_max[0], bb_min[1], bb_max[2]);
			max_max_max = new Point3f(bb_max[0], bb_max[1], bb_max[2]);
			min_max_max = new Point3f(bb_min[0], bb_max[1], bb_max[2]);
	
			// LineArray reads the 24 vertices in pairs as 12 segments, so each consecutive
			// coordinate pair below is exactly one box edge.
			LineArray lines = new LineArray(12 * 2, LineArray.COORDINATES);
	
			/* Z = zMin Quader */
			lines.setCoordinate(0, min_min_min);
			lines.setCoordinate(1, max_min_min);
			lines.setCoordinate(2, min_min_min);
			lines.setCoordinate(3, min_max_min);
	
			lines.setCoordinate(4, min_min_min);
			lines.setCoordinate(5, min_min_max);
	
			lines.setCoordinate(6, max_max_max);
			lines.setCoordinate(7, min_max_max);
	
			lines.setCoordinate(8, max_max_max);
			lines.setCoordinate(9, max_min_max);
	
			lines.setCoordinate(10, max_max_max);
			lines.setCoordinate(11, max_max_min);
	
			lines.setCoordinate(12, max_min_min);
			lines.setCoordinate(13, max_max_min);
			lines.setCoordinate(14, max_min_min);
			lines.setCoordinate(15, max_min_max);
	
			/* Y = yMax Quader */
			lines.setCoordinate(16, min_max_min);
			lines.setCoordinate(17, max_max_min);
			lines.setCoordinate(18, min_max_min);
			lines.setCoordinate(19, min_max_max);
	
			lines.setCoordinate(20, min_min_max);
			lines.setCoordinate(21, max_min_max);
			lines.setCoordinate(22, min_min_max);
			lines.setCoordinate(23, min_max_max);
	
			_cube_shp.setGeometry(lines);
		} else {
			// A null geometry keeps the shape in the scene but draws nothing, so showing it again
			// only needs new geometry.
			_cube_shp.setGeometry(null);
		}
	}


	@Override
	public final void update(YObservable o, Message m) {
		if (m._type == AxisAlignedBoundingBox.M_BB_CHANGED) {
			render_box();
		}
	}


	@Override
	public final String get_name() {
		return _name;
	}


	@Override
	public void settings_changed(Object obj, String opt_name, Object opt) {
		// Option names are compared by reference, so opt_name must be the exact String returned at
		// registration. A background change recolors only under auto color, since otherwise
		// OPT_COLOR decides.
		if (obj == Viewport3d.class) {
			if (opt_name == Viewport3d.OPT_BG_COLOR && Settings.get_bool_option(this, OPT_AUTO_COLOR)) {
				update_border_color();
			}
		} else {
			if (opt_name == OPT_AUTO_COLOR || opt_name == OPT_COLOR) {
				update_border_color();
			} else if (opt_name == OPT_VISIBLE) {
				render_box();
			}
		}	}

}
