package renderer;

import java.util.Iterator;
import java.util.LinkedList;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.view3d.Viewport3d;

import misc.messages.YObservable;

/**
 * Base of the texture renderers: the volume is drawn as textures whose images come from an own
 * 2D background image renderer.
 */
public abstract class TexRenderer3d extends Renderer3d
{
	/** Renders the slice images of the textures; subclasses observe it. */
	protected final BGImageRenderer2d _imr2d;

	/** Texture width and height per orientation (0: x/y, 1: y/z, 2: x/z). */
	protected final int[] _w = new int[3];
	protected final int[] _h = new int[3];

	/** The segments drawn into the texture images. */
	protected final LinkedList<SegRenderer2d> _seg_renderers = new LinkedList<SegRenderer2d>();

	public TexRenderer3d(Viewport3d v3d, int scene_id)
	{
		super(v3d, scene_id);
		_imr2d = new BGImageRenderer2d("BGIR " + getClass().getSimpleName());
		_imr2d.allocate();
	}

	/**
	 * Adds the segment to the texture images under a layer named name, or removes it.
	 */
	protected void show_seg(Segment seg, boolean show, String name)
	{
		synchronized (this)
		{
			Iterator<SegRenderer2d> it = _seg_renderers.iterator();
			while (it.hasNext())
			{
				SegRenderer2d sr = it.next();
				if (sr.get_seg() == seg)
				{
					it.remove();
					sr.free_all();
				}
			}
			if (show)
			{
				SegRenderer2d sr = new SegRenderer2d(seg, name);
				sr.allocate();
				_seg_renderers.add(sr);
			}
		}
		create_scene();
	}

	public BGImageRenderer2d get_image_renderer()
	{
		return _imr2d;
	}

	/**
	 * Textures take the volume's sizes when the canvas supports non-power-of-two textures;
	 * otherwise, or when forced, every side is tex_dim.
	 */
	protected void calc_dimensions(int tex_dim, boolean always_use_tex_dim)
	{
		ImageStack is = MasterControl.get_is();
		Object npot = _v3d.get_canvas3d().queryProperties().get("textureNonPowerOfTwoAvailable");
		if (always_use_tex_dim || !Boolean.TRUE.equals(npot))
		{
			for (int m = 0; m < 3; m++)
				_w[m] = _h[m] = tex_dim;
		}
		else
		{
			_w[0] = is.get_dim_x();
			_h[0] = is.get_dim_y();
			_w[1] = is.get_dim_y();
			_h[1] = is.get_dim_z();
			_w[2] = is.get_dim_x();
			_h[2] = is.get_dim_z();
		}
	}

	/**
	 * True when a volume is there and is neither being loaded nor resized.
	 */
	protected static boolean data_ready()
	{
		int state = MasterControl.get_is().get_state();
		return state != ImageStack.STATE_PRE_LOAD && state != ImageStack.STATE_LOADING && state != ImageStack.STATE_RESIZING;
	}

	/**
	 * A redraw request of the image renderer rebuilds the textures.
	 */
	@Override
	public void update(YObservable o, Message m)
	{
		if (o == _imr2d && m._type == Renderer2d.M_REQUEST_REDRAW)
			create_scene();
	}
}
