package main;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import misc.grid.RegularGrid3i;
import misc.messages.YObservable;
import misc.messages.YObserver;

/**
 * The histogram of the volume's voxel values, one bin per value. It is recomputed whenever the
 * volume is loaded, set, changed or resized, and then sends M_VCH_UPDATE.
 */
public class VoxelCubeHistogram extends YObservable implements YObserver
{
	public static final int M_VCH_UPDATE = Message.register_message("VoxelCubeHistogram Update");

	public int[] _histo = new int[1];
	public int _min_nonzero_index;
	public int _max_nonzero_index;

	private final ImageStack _is;

	public VoxelCubeHistogram(ImageStack is)
	{
		_is = is;
		_is.addObserver(this, "VoxelCubeHistogram()");
	}

	public void update(YObservable o, Message m)
	{
		if (m._type == ImageStack.M_LOADING_END || m._type == ImageStack.M_VC_SET
				|| m._type == ImageStack.M_VC_CHANGED || m._type == ImageStack.M_RESIZE_END
				|| m._type == ImageStack.M_FILTER3D_END)
		{
			compute();
			setChanged();
			notifyObservers(new Message(M_VCH_UPDATE));
		}
	}

	private void compute()
	{
		RegularGrid3i vc = _is.get_voxel_cube();
		int[] histo = new int[Math.max(1, _is.get_voxel_value_range())];
		int n = vc.get_dim_x() * vc.get_dim_y() * vc.get_dim_z();
		for (int z = 0; z < vc.get_dim_z() && n > 0; z++)
			for (int y = 0; y < vc.get_dim_y(); y++)
				for (int x = 0; x < vc.get_dim_x(); x++)
				{
					int v = vc.get(x, y, z);
					if (v >= histo.length)
					{
						int[] bigger = new int[v + 1];
						System.arraycopy(histo, 0, bigger, 0, histo.length);
						histo = bigger;
					}
					if (v >= 0)
						histo[v]++;
				}

		int min = 0, max = histo.length - 1;
		while (min < max && histo[min] == 0)
			min++;
		while (max > min && histo[max] == 0)
			max--;

		_histo = histo;
		_min_nonzero_index = min;
		_max_nonzero_index = max;
	}

	/**
	 * Draws the histogram as bars in fg on bg, over all bins or over the non-zero range only.
	 */
	public void render_image(BufferedImage img, Color bg, Color fg, Boolean log, Boolean show_all)
	{
		final int[] histo = _histo;
		final int width = img.getWidth();
		final int height = img.getHeight();

		int first = show_all ? 0 : _min_nonzero_index;
		int last = show_all ? histo.length - 1 : _max_nonzero_index;
		int bins = Math.max(1, last - first + 1);

		Graphics2D g2d = (Graphics2D)img.getGraphics();
		g2d.setBackground(bg);
		g2d.clearRect(0, 0, width, height);
		g2d.setColor(fg);

		// One column per pixel; several bins falling onto one pixel show their maximum.
		double max = 0;
		double[] col = new double[width];
		for (int i = first; i <= last && i < histo.length; i++)
		{
			int px = (int)((long)(i - first) * width / bins);
			double v = log ? Math.log1p(histo[i]) : histo[i];
			col[px] = Math.max(col[px], v);
			max = Math.max(max, v);
		}

		for (int px = 0; px < width && max > 0; px++)
		{
			int h = (int)Math.round(col[px] / max * height);
			if (h > 0)
				g2d.drawLine(px, height - 1, px, height - h);
		}
		g2d.dispose();
	}
}
