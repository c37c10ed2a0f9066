package renderer;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.Texture3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;

import main.Message;
import main.Segment;
import main.view3d.Viewport3d;

import misc.VoxelColorTable;
import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

import threads.RenderThread;

/**
 * Draws the volume as a 3D texture on view-aligned planes, optionally shaded by a fragment
 * shader that reads a normal texture.
 */
public final class Tex3Renderer3d extends TexRenderer3d implements SettingsOwner
{
	public static final String OPT_TEX_DIM = Settings.register_int_opt(Tex3Renderer3d.class, "texture dimension",
		"Texture image dimensions: A 3D texture can be seen as a stack of 2d images.", 256);

	public static final String OPT_ALWAYS_USE_TEX_DIM = Settings.register_bool_opt(Tex3Renderer3d.class, "texture dimension always",
		"Uses the texture dimension even if non-power of two is supported (e.g. to reduce memory usage)", false);

	public static final String OPT_TEX_STEPS = Settings.register_int_opt(Tex3Renderer3d.class, "texture steps",
		"The maximum number of useful planes is divided by this number. Larger values use less memory "
			+ "and give worse rendering quality.", 2);

	public static final String OPT_BG_TRANS = Settings.register_double_opt(Tex3Renderer3d.class, "bg transparency",
		"Transparency value for the volume rendering.", 0.5);

	public static final String OPT_BG_COLOR = Settings.register_color_opt(Tex3Renderer3d.class, "bg color",
		"Colour the volume is modulated with.", new Color(255, 255, 255));

	public static final String OPT_RENDER_BG = Settings.register_bool_opt(Tex3Renderer3d.class, "render background",
		"Render the volume data as 3D texture.", false);

	public static final String OPT_NICEST_FILTERING = Settings.register_bool_opt(Tex3Renderer3d.class, "nicest filtering",
		"Use the nicest texture filtering available.", false);

	public static final String OPT_RENDER_SHADED = Settings.register_bool_opt(Tex3Renderer3d.class, "shaded rendering",
		"Use shading in the 3D texture rendering.", false);

	public static final String OPT_DEBUG_VISUALIZE_NORMALS = Settings.register_bool_opt(Tex3Renderer3d.class, "debug: colored normals",
		"Use the normal direction as colour.", false);

	public static final String OPT_DEBUG_SHOW_BORDERS = Settings.register_bool_opt(Tex3Renderer3d.class, "debug: show borders",
		"Shows the plane borders.", false);

	private final Tex3Cube _tex3_cube;

	private Tex3RenderThread _render_thread;


	/**
	 * Fills the texture images slice by slice from the image renderer and hands them to the
	 * texture; a restart during the fill starts over without showing the half-built images.
	 */
	private final class Tex3RenderThread extends RenderThread
	{
		public Tex3RenderThread(final SettingsOwner parent)
		{
			super(parent, false);
		}

		@Override
		public void my_run()
		{
			do
			{
				_restart = false;

				final BufferedImage[] imgs = _tex3_cube._bg_imgs;
				final Texture3D tex = _tex3_cube._bg_tex;
				if (imgs == null)
					continue;

				final boolean use_tf = _imr2d._use_tf_hack;
				final VoxelColorTable vct = use_tf ? null : Tex2Renderer3d.alpha_adjusted_color_table(
					_imr2d.get_voxel_color_table(), Settings.get_int_option(_parent, OPT_TEX_STEPS) / Math.sqrt(3));

				synchronized (Tex3Renderer3d.this)
				{
					for (int z = 0; z < imgs.length && !_restart && !_stop_soon; z++)
					{
						if (use_tf)
							_imr2d.render_scaled_alpha_bg_image_from_tf_set(imgs[z], 0, z);
						else
							_imr2d.render_scaled_alpha_bg_image(imgs[z], 0, z, _seg_renderers, vct);
					}
				}

				if (!_restart && !_stop_soon)
					tex.setImage(0, new ImageComponent3D(ImageComponent3D.FORMAT_RGBA, imgs, true, true));
			} while (keep_running());
		}
	}

	/**
	 * The texture is built on the first switch to visible, which also attaches the renderer.
	 */
	public Tex3Renderer3d(Viewport3d v3d, int scene_id, TransformGroup spin, Canvas3D canvas3d)
	{
		super(v3d, scene_id);

		Settings.register_owner(this);

		TransparencyAttributes bg_trans_att = new TransparencyAttributes(TransparencyAttributes.BLENDED,
			Settings.get_double_option(this, OPT_BG_TRANS).floatValue());
		bg_trans_att.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);
		ColoringAttributes bg_col_att = new ColoringAttributes();
		bg_col_att.setColor(new Color3f(Settings.get_color_option(this, OPT_BG_COLOR)));
		bg_col_att.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);

		_tex3_cube = new Tex3Cube(bg_trans_att, bg_col_att, spin, canvas3d);

		_imr2d.addObserver(this, "Tex3Renderer3d()");
		v3d._transform_notifier.addObserver(this, "Tex3Renderer3d()");
	}

	/**
	 * Sizes and attaches the texture on the hidden-to-visible transition, once a volume is there.
	 */
	@Override
	public void set_visible(boolean visible)
	{
		if (!_visible && visible)
		{
			if (!data_ready())
				return;
			calc_dimensions(Settings.get_int_option(this, OPT_TEX_DIM), Settings.get_bool_option(this, OPT_ALWAYS_USE_TEX_DIM));
			_tex3_cube._show_debug_border = Settings.get_bool_option(this, OPT_DEBUG_SHOW_BORDERS);
			_tex3_cube.set_size(Settings.get_int_option(this, OPT_TEX_STEPS), _w, _h);
			_tex3_cube.attach(_bg);
		}
		super.set_visible(visible);
	}

	@Override
	public void free_ressources()
	{
		if (_render_thread != null)
			_render_thread.stop_soon();
		_tex3_cube.free_ressources(_bg);
	}

	/**
	 * Reuses a running render thread through restart; a new thread starts when none exists, the last
	 * one is stopping or has ended, or it refuses the restart.
	 */
	@Override
	public void create_scene()
	{
		if (_visible && data_ready())
		{
			if (_render_thread == null || _render_thread.will_stop()
					|| _render_thread.getState() == Thread.State.TERMINATED || !_render_thread.restart())
			{
				_render_thread = new Tex3RenderThread(this);
				_render_thread.start();
			}
		}
	}

	/**
	 * Rebuilds the texture for the new volume size.
	 */
	public void resize()
	{
		if (_visible)
		{
			set_visible(false);
			set_visible(true);
		}
	}

	/**
	 * Adds the segment to the texture images, or removes it.
	 */
	public void show_seg(Segment seg, boolean show)
	{
		show_seg(seg, show, "T3D");
	}

	/**
	 * Besides the redraw requests of the image renderer, a rotation turns the texture against the
	 * view.
	 */
	@Override
	public void update(YObservable o, Message m)
	{
		super.update(o, m);
		if (m._type == Viewport3d.M_ROTATION_CHANGED && _visible)
			_tex3_cube.update_tex_coords();
	}

	@Override
	public String get_name()
	{
		return "Texture 3D Renderer";
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt)
	{
		if (opt_name == OPT_TEX_DIM || opt_name == OPT_ALWAYS_USE_TEX_DIM || opt_name == OPT_TEX_STEPS
				|| opt_name == OPT_DEBUG_SHOW_BORDERS || opt_name == OPT_RENDER_SHADED
				|| opt_name == OPT_NICEST_FILTERING || opt_name == OPT_DEBUG_VISUALIZE_NORMALS)
		{
			// These change the texture or its planes, which set_visible builds.
			resize();
		}
		else if (opt_name == OPT_BG_TRANS)
		{
			_tex3_cube._bg_trans_att.setTransparency(Settings.get_double_option(this, OPT_BG_TRANS).floatValue());
		}
		else if (opt_name == OPT_BG_COLOR)
		{
			_tex3_cube._bg_col_att.setColor(new Color3f(Settings.get_color_option(this, OPT_BG_COLOR)));
		}
		else if (opt_name == OPT_RENDER_BG)
		{
			set_visible((Boolean) opt);
		}
	}
}
