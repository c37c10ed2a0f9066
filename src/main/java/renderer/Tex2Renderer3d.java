/*
 * Renders the volume as three stacks of textured planes plus up to three slice-plane quads, all
 * under the base branch group. create_scene detaches the texture cube, refills its images from
 * _imr2d when the background option is on and data is ready, reattaches it, then places the slice
 * planes. settings_changed sorts options into three groups: those that force a full rebuild, those
 * that only move or hide planes, and colour or transparency options written into shared attribute
 * objects in place. The plane shapes are added once in the constructor and only their geometry
 * changes afterwards.
 */
package renderer;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.view2d.Viewport2dModel;
import main.view3d.Viewport3d;

import misc.VoxelColorTable;

import org.apache.log4j.Logger;

import settings.Settings;
import settings.SettingsOwner;

/**
 * Draws the volume as three stacks of axis-aligned textured planes (one stack per slice
 * orientation), and the slice planes of the 2D view.
 */
public final class Tex2Renderer3d extends TexRenderer3d implements SettingsOwner
{
	private static final Logger logger = Logger.getLogger(Tex2Renderer3d.class);

	/**
	 * settings_changed tests option names with ==, so it matches these exact string objects.
	 */
	public static final String OPT_RENDER_PLANE = Settings.register_bool_opt(Tex2Renderer3d.class, "render slice plane",
		"Shows the plane of the slice shown in the 2D view.", true);

	public static final String OPT_RENDER_ORTHO = Settings.register_bool_opt(Tex2Renderer3d.class, "render ortho planes",
		"Shows the planes of the active slices of all three orientations.", false);

	public static final String OPT_RENDER_BG = Settings.register_bool_opt(Tex2Renderer3d.class, "render background",
		"Render the volume data as stacks of 2D textures.", false);

	public static final String OPT_DEBUG_SHOW_T = Settings.register_bool_opt(Tex2Renderer3d.class, "debug: show t borders",
		"Outlines the transversal texture planes.", false);

	public static final String OPT_DEBUG_SHOW_S = Settings.register_bool_opt(Tex2Renderer3d.class, "debug: show s borders",
		"Outlines the sagittal texture planes.", false);

	public static final String OPT_DEBUG_SHOW_F = Settings.register_bool_opt(Tex2Renderer3d.class, "debug: show f borders",
		"Outlines the frontal texture planes.", false);

	public static final String OPT_BG_TRANS = Settings.register_double_opt(Tex2Renderer3d.class, "bg transparency",
		"Transparency of the texture planes.", 0.5);

	public static final String OPT_PLANE_TRANS = Settings.register_double_opt(Tex2Renderer3d.class, "plane transparency",
		"Transparency of the slice planes.", 0.7);

	public static final String OPT_BG_COLOR = Settings.register_color_opt(Tex2Renderer3d.class, "bg color",
		"Colour the texture planes are modulated with.", new Color(255, 255, 255));

	public static final String OPT_PLANE_T_COLOR = Settings.register_color_opt(Tex2Renderer3d.class, "plane t color",
		"Colour of the transversal slice plane.", new Color(255, 64, 64));

	public static final String OPT_PLANE_S_COLOR = Settings.register_color_opt(Tex2Renderer3d.class, "plane s color",
		"Colour of the sagittal slice plane.", new Color(64, 255, 64));

	public static final String OPT_PLANE_F_COLOR = Settings.register_color_opt(Tex2Renderer3d.class, "plane f color",
		"Colour of the frontal slice plane.", new Color(64, 64, 255));

	/**
	 * Image i of a stack shows slice i * steps, so a step of 2 keeps about half the slices.
	 */
	public static final String OPT_TEX_STEPS = Settings.register_int_opt(Tex2Renderer3d.class, "texture steps",
		"Only every n-th slice becomes a texture plane (1..8). Larger values use less memory.", 2);

	/** Texture side used when the canvas needs power-of-two textures. */
	private static final int TEX_DIM = 256;

	/**
	 * Indexed like the view modes, so plane m takes its colour from PLANE_COLOR_OPTS[m].
	 */
	private static final String[] PLANE_COLOR_OPTS = { OPT_PLANE_T_COLOR, OPT_PLANE_S_COLOR, OPT_PLANE_F_COLOR };

	private final Tex2Cube _tex2_cube;

	/** One slice plane per orientation; a hidden plane has no geometry. */
	private final Shape3D[] _plane_shps = new Shape3D[3];
	private final ColoringAttributes[] _plane_col_atts = new ColoringAttributes[3];
	/**
	 * One object shared by all three planes, so a single write changes the transparency of every
	 * plane.
	 */
	private final TransparencyAttributes _plane_trans_att;

	public Tex2Renderer3d(Viewport3d v3d, int scene_id)
	{
		super(v3d, scene_id);

		Settings.register_owner(this);

		TransparencyAttributes bg_trans_att = new TransparencyAttributes(TransparencyAttributes.BLENDED,
			Settings.get_double_option(this, OPT_BG_TRANS).floatValue());
		// The write capabilities let settings_changed change colour and transparency after the
		// scene is live.
		bg_trans_att.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		ColoringAttributes bg_col_att = new ColoringAttributes();
		bg_col_att.setColor(new Color3f(Settings.get_color_option(this, OPT_BG_COLOR)));
		bg_col_att.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		_tex2_cube = new Tex2Cube(bg_trans_att, bg_col_att);

		_plane_trans_att = new TransparencyAttributes(TransparencyAttributes.BLENDED,
			Settings.get_double_option(this, OPT_PLANE_TRANS).floatValue());
		_plane_trans_att.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		PolygonAttributes pol_att = new PolygonAttributes();
		// Without culling, a slice plane stays visible from behind.
		pol_att.setCullFace(PolygonAttributes.CULL_NONE);
		for (int m = 0; m < 3; m++)
		{
			_plane_col_atts[m] = new ColoringAttributes();
			_plane_col_atts[m].setColor(new Color3f(Settings.get_color_option(this, PLANE_COLOR_OPTS[m])));
			_plane_col_atts[m].setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
			Appearance ap = new Appearance();
			ap.setColoringAttributes(_plane_col_atts[m]);
			ap.setTransparencyAttributes(_plane_trans_att);
			ap.setPolygonAttributes(pol_att);
			// Starts without geometry; ALLOW_GEOMETRY_WRITE lets show_planes set or clear it while
			// live.
			_plane_shps[m] = new Shape3D(null, ap);
			_plane_shps[m].setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
			_bg.addChild(_plane_shps[m]);
		}

		// Subscribes to the 2D image renderer that supplies the texture images.
		_imr2d.addObserver(this, "Tex2Renderer3d()");
	}

	/**
	 * Rebuilds the texture stacks, when enabled, and the slice planes.
	 */
	@Override
	public synchronized void create_scene()
	{
		// Always detached first, so the stacks disappear when the option is off or the data is not
		// ready.
		_tex2_cube.detach(_bg);
		if (Settings.get_bool_option(this, OPT_RENDER_BG) && data_ready())
		{
			final int steps = Settings.get_int_option(this, OPT_TEX_STEPS);
			calc_dimensions(TEX_DIM, false);
			_tex2_cube._show_border = Settings.get_bool_option(this, OPT_DEBUG_SHOW_T)
				|| Settings.get_bool_option(this, OPT_DEBUG_SHOW_S) || Settings.get_bool_option(this, OPT_DEBUG_SHOW_F);
			_tex2_cube.set_size(steps, _w, _h);

			// Each plane stands in for steps slices, so its opacity is raised to match; the
			// transfer-function path builds its images without this table.
			final VoxelColorTable vct = _imr2d._use_tf_hack ? null : alpha_adjusted_color_table(_imr2d.get_voxel_color_table(), steps);
			for (int m = 0; m < 3; m++)
			{
				BufferedImage[] imgs = _tex2_cube._bg_imgs[m];
				for (int i = 0; i < imgs.length; i++)
				{
					// With steps 2, image 3 of a stack is drawn from slice 6.
					if (_imr2d._use_tf_hack)
						_imr2d.render_scaled_alpha_bg_image_from_tf_set(imgs[i], m, i * steps);
					else
						_imr2d.render_scaled_alpha_bg_image(imgs[i], m, i * steps, _seg_renderers, vct);
				}
			}
			_tex2_cube.attach(_bg);
			logger.debug("texture planes built with step " + steps);
		}
		// Planes are updated even when the texture stacks are off.
		show_planes();
	}

	/**
	 * Places the slice planes at the active slices of the 2D view: all three with the ortho
	 * option, else only the one of the 2D view's mode.
	 */
	public void show_planes()
	{
		final boolean ortho = Settings.get_bool_option(this, OPT_RENDER_ORTHO);
		final boolean plane = Settings.get_bool_option(this, OPT_RENDER_PLANE);
		// With neither option on, or no data, all three planes are cleared.
		if (!(ortho || plane) || !data_ready())
		{
			for (int m = 0; m < 3; m++)
				_plane_shps[m].setGeometry(null);
			return;
		}

		final ImageStack is = MasterControl.get_is();
		final float dx = is.get_dim_x(), dy = is.get_dim_y(), dz = is.get_dim_z();
		final Viewport2dModel model = MasterControl.get_v2d().get_model();
		for (int m = 0; m < 3; m++)
		{
			// Without ortho, only the plane of the 2D view's current mode is kept.
			if (!ortho && model.get_view_mode() != m)
			{
				_plane_shps[m].setGeometry(null);
				continue;
			}
			final float s = model.get_active_image(m);
			final Point3f[] corners;
			// Mode 0 fixes z, mode 1 fixes x, mode 2 fixes y; for a 100x80x60 volume, mode 0 at
			// slice 30 gives (0,0,30), (0,80,30), (100,80,30), (100,0,30).
			if (m == 0)
				corners = new Point3f[] { new Point3f(0, 0, s), new Point3f(0, dy, s), new Point3f(dx, dy, s), new Point3f(dx, 0, s) };
			else if (m == 1)
				corners = new Point3f[] { new Point3f(s, 0, 0), new Point3f(s, 0, dz), new Point3f(s, dy, dz), new Point3f(s, dy, 0) };
			else
				corners = new Point3f[] { new Point3f(0, s, 0), new Point3f(0, s, dz), new Point3f(dx, s, dz), new Point3f(dx, s, 0) };
			final QuadArray qa = new QuadArray(4, QuadArray.COORDINATES);
			qa.setCoordinates(0, corners);
			_plane_shps[m].setGeometry(qa);
		}
	}

	public void resize()
	{
		// Texture stacks and plane corners depend on the volume size, so everything is rebuilt.
		create_scene();
	}

	/**
	 * Adds the segment to the texture images, or removes it.
	 */
	public void show_seg(Segment seg, boolean show)
	{
		show_seg(seg, show, "T2D");
	}

	/**
	 * Raises the opacity for the distance between the planes: a_new = 1 - (1 - a)^steps.
	 */
	static VoxelColorTable alpha_adjusted_color_table(final VoxelColorTable source_table, final double sample_dist)
	{
		final int size = source_table._colors.length;
		final VoxelColorTable vct = new VoxelColorTable(size);
		for (int i = 0; i < size; i++)
		{
			final int argb = source_table._colors[i];
			// The unsigned shift keeps alpha in 0..255.
			final int a_old = (argb >>> 24);
			// Example with steps 2 and a_old 128: 1 - 128/255 ≈ 0.498, squared ≈ 0.248, so 255 *
			// 0.752 ≈ 191.75 rounds to 192; alpha 0 stays 0, and steps 1 leaves every alpha
			// unchanged.
			final int a_new = Math.max(0, Math.min(255, (int) (0.5 + 255.0 * (1.0 - Math.pow(1.0 - a_old / 255.0, sample_dist)))));
			// The colour bits are kept; only alpha is replaced.
			vct._colors[i] = (a_new << 24) | (argb & 0xffffff);
		}
		return vct;
	}

	@Override
	public String get_name()
	{
		return "Texture 2D Renderer";
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt)
	{
		// These options change which texture images exist or what they show, so the stacks are
		// rebuilt.
		if (opt_name == OPT_RENDER_BG || opt_name == OPT_TEX_STEPS || opt_name == OPT_DEBUG_SHOW_T
				|| opt_name == OPT_DEBUG_SHOW_S || opt_name == OPT_DEBUG_SHOW_F)
		{
			create_scene();
		}
		else if (opt_name == OPT_RENDER_PLANE || opt_name == OPT_RENDER_ORTHO)
		{
			show_planes();
		}
		else if (opt_name == OPT_BG_TRANS)
		{
			// Written into the shared attribute object, so no rebuild is needed.
			_tex2_cube._bg_trans_att.setTransparency(Settings.get_double_option(this, OPT_BG_TRANS).floatValue());
		}
		else if (opt_name == OPT_BG_COLOR)
		{
			_tex2_cube._bg_col_att.setColor(new Color3f(Settings.get_color_option(this, OPT_BG_COLOR)));
		}
		else if (opt_name == OPT_PLANE_TRANS)
		{
			_plane_trans_att.setTransparency(Settings.get_double_option(this, OPT_PLANE_TRANS).floatValue());
		}
		else
		{
			// Any option not named above and not a plane colour is ignored.
			for (int m = 0; m < 3; m++)
				if (opt_name == PLANE_COLOR_OPTS[m])
					_plane_col_atts[m].setColor(new Color3f(Settings.get_color_option(this, opt_name)));
		}
	}
}
