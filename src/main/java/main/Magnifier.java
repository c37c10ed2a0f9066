package main;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows an enlarged square around the mouse position in the 2D view: on the left the volume data
 * alone, on the right the view with all its layers, and below the voxel under the mouse with its
 * value. The 2D view drives it through the static methods; before the main window exists they do
 * nothing.
 */
public final class Magnifier extends JPanel
{
	/** Side of the magnified square in slice pixels, and its enlargement on screen. */
	private static final int RADIUS = 8;
	private static final int SCALE = 6;
	private static final int SIDE = 2 * RADIUS * SCALE;

	private static Magnifier _instance;

	private Image _bg_layer;
	private BufferedImage _composite;
	private int _img_x, _img_y;
	private String _text = "";

	public Magnifier()
	{
		_instance = this;
		Dimension d = new Dimension(2 * SIDE + 12, SIDE + 24);
		setPreferredSize(d);
		setMinimumSize(d);
	}

	/**
	 * Centres the magnifier on pixel (img_x, img_y) of the slice image, which shows voxel (vx, vy, vz).
	 */
	public static void magnify(int img_x, int img_y, int vx, int vy, int vz)
	{
		Magnifier m = _instance;
		if (m == null)
			return;

		m._img_x = img_x;
		m._img_y = img_y;

		ImageStack is = MasterControl.get_is();
		if (vx >= 0 && vy >= 0 && vz >= 0 && vx < is.get_dim_x() && vy < is.get_dim_y() && vz < is.get_dim_z())
			m._text = "(" + vx + ", " + vy + ", " + vz + ") = " + is.get_scaled_value(is.get_voxel_cube().get(vx, vy, vz));
		else
			m._text = "";

		m.repaint();
	}

	/**
	 * bg_layer is the slice image of the volume data, composite the slice with all layers. Two nulls
	 * hide the magnified view.
	 */
	public static void set_image(Image bg_layer, BufferedImage composite)
	{
		Magnifier m = _instance;
		if (m == null)
			return;

		m._bg_layer = bg_layer;
		m._composite = composite;
		if (composite == null)
			m._text = "";

		m.repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		g.setColor(Color.BLACK);
		g.fillRect(4, 4, SIDE, SIDE);
		g.fillRect(8 + SIDE, 4, SIDE, SIDE);

		if (_composite != null)
		{
			draw_square(g, _bg_layer, 4);
			draw_square(g, _composite, 8 + SIDE);
		}

		g.setColor(getForeground());
		g.drawString(_text, 4, SIDE + 18);
	}

	private void draw_square(Graphics g, Image img, int left)
	{
		if (img == null)
			return;

		// The source square around the mouse pixel is drawn enlarged with nearest neighbours; parts
		// outside the image stay black.
		int sx = _img_x - RADIUS;
		int sy = _img_y - RADIUS;
		Graphics gc = g.create(left, 4, SIDE, SIDE);
		gc.drawImage(img, 0, 0, SIDE, SIDE, sx, sy, sx + 2 * RADIUS, sy + 2 * RADIUS, null);

		// Marks the pixel under the mouse.
		gc.setColor(Color.YELLOW);
		gc.drawRect(RADIUS * SCALE, RADIUS * SCALE, SCALE, SCALE);
		gc.dispose();
	}
}
