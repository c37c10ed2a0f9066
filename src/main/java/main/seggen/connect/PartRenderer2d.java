/*
 * Marks the border voxels of the shown parts as single pixels in one slice of a 2d view.
 * show_parts stores the parts and asks observers for a redraw. render_image then clears the mode's
 * pixel array and colors each border voxel lying in slice idx with the color option.
 * settings_changed also requests a redraw.
 */
package main.seggen.connect;

import java.awt.Color;
import java.awt.Image;

import main.Message;

import misc.Voxel;

import renderer.Renderer2d;

import settings.Settings;
import settings.SettingsOwner;

public class PartRenderer2d extends Renderer2d implements SettingsOwner
{
	public static final String OPT_COLOR =
		Settings.register_color_opt(PartRenderer2d.class,
			"part highlite color", "The color of the bounding box.", new Color(255, 0, 255));

	private ConnectedPart _parts[] = null;

	public PartRenderer2d()
	{
		Settings.register_owner(this);
	}// end PartRenderer2d()

	@Override
	public Image render_image(int mode, int idx)
	{
		for (int i = 0; i < _pixels[mode].length; i++)
			_pixels[mode][i] = 0;
		
		// The color is read on every render, so a changed option takes effect on the redraw that
		// settings_changed requests.
		int col = Settings.get_color_option(this, OPT_COLOR).getRGB();
		
		// _parts stays null until show_parts is called, and show_parts(null) draws no highlight.
		if (_parts != null)
		{
			for (int i = 0; i < _parts.length; i++)
			{
				Voxel border[] = _parts[i].get_border();
				// Only voxels whose coordinate across the plane equals idx are drawn; e.g. in mode
				// 1 with idx 4, voxel (4, 7, 2) is set at pixel (7, 2).
				for (int j = 0; j < border.length; j++)
				{
					Voxel v = border[j];
					// mode 0: xy plane, 1: yz plane, 2: zx plane
					if (mode == 0 && idx == v._z)
						_bimg[mode].setRGB(v._x, v._y, col);
					else
					if (mode == 1 && idx == v._x)
						_bimg[mode].setRGB(v._y, v._z, col);
					else
					if (mode == 2 && idx == v._y)
						_bimg[mode].setRGB(v._x, v._z, col);
				}
			}
		}

		return _bimg[mode];
	}// end render_image(int, int)

	public void show_parts(ConnectedPart parts[])
	{
		_parts = parts;
		setChanged();
		notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
	}// end show_parts(ConnectedPart[])

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt)
	{
		setChanged();
		notifyObservers(new Message(Renderer2d.M_REQUEST_REDRAW, null));
	}// end settings_changed(Object, String, Object)
	
	@Override
	public String get_name()
	{
		return toString();
	}// end get_name()
}// end PartRenderer2d
