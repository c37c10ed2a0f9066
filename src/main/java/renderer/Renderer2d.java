package renderer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import main.ImageStack;
import main.MasterControl;
import main.Message;

import misc.messages.YObservable;
import misc.messages.YObserver;

/**
 * Base of the 2D layers. Each renderer draws one image per view mode: mode 0 is a z-slice (x/y),
 * mode 1 an x-slice (y/z) and mode 2 a y-slice (x/z). A renderer asks its viewports for a new
 * image by sending M_REQUEST_REDRAW.
 */
public abstract class Renderer2d extends YObservable implements YObserver
{
	public static final int M_REQUEST_REDRAW = Message.register_message("Renderer2d RequestRedraw");

	/** Image width and height per view mode. */
	protected final int[] _w = new int[3];
	protected final int[] _h = new int[3];
	/** ARGB image per view mode. */
	protected final BufferedImage[] _bimg = new BufferedImage[3];
	/** The pixels of _bimg[mode], row-major (y * _w[mode] + x). */
	protected final int[][] _pixels = new int[3][];

	protected boolean _visible = true;

	public Renderer2d()
	{
		MasterControl.get_is().addObserver(this, "Renderer2d()");
	}

	public boolean is_visible()
	{
		return _visible;
	}

	public void set_visible(boolean visible)
	{
		_visible = visible;
	}

	/**
	 * Image sizes of the current volume per view mode; an empty volume gets 1x1 images.
	 */
	private static int[][] volume_sizes()
	{
		ImageStack is = MasterControl.get_is();
		int dx = Math.max(1, is.get_dim_x());
		int dy = Math.max(1, is.get_dim_y());
		int dz = Math.max(1, is.get_dim_z());
		return new int[][] { { dx, dy }, { dy, dz }, { dx, dz } };
	}

	/**
	 * Builds new image buffers sized to the current volume.
	 */
	public void allocate()
	{
		int[][] sizes = volume_sizes();
		for (int m = 0; m < 3; m++)
		{
			_w[m] = sizes[m][0];
			_h[m] = sizes[m][1];
			_bimg[m] = new BufferedImage(_w[m], _h[m], BufferedImage.TYPE_INT_ARGB);
			_pixels[m] = ((DataBufferInt) _bimg[m].getRaster().getDataBuffer()).getData();
		}
	}

	private boolean fits_volume()
	{
		int[][] sizes = volume_sizes();
		for (int m = 0; m < 3; m++)
			if (_bimg[m] == null || _w[m] != sizes[m][0] || _h[m] != sizes[m][1])
				return false;
		return true;
	}

	public abstract Image render_image(int mode, int idx);

	/**
	 * A new voxel cube always gets new buffers. The end of a load or resize only reallocates when
	 * the sizes still differ, so that a colour window set on that message is kept.
	 */
	@Override
	public void update(YObservable o, Message m)
	{
		if (m._type == ImageStack.M_VC_SET
				|| ((m._type == ImageStack.M_LOADING_END || m._type == ImageStack.M_RESIZE_END) && !fits_volume()))
			allocate();
	}
}
