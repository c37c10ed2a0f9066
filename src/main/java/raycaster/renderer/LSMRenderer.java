/*
 * Base for the lit-sphere-map renderers: it turns each transfer function control point into a
 * LitSphereMap and builds two lookup tables, indexed by integer intensity, that give the pair of
 * maps around that intensity. Subclasses read both tables and blend the pair into the shared
 * return colour. Every map is given that return colour, so the maps' weighted samples write into
 * it.
 */
package raycaster.renderer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.vecmath.Color4f;

import raycaster.LitSphereMap;
import raycaster.gui.StyleImage;
import raycaster.settings.ControlPoint;
import raycaster.settings.RenderSettings;
import raycaster.settings.TransferFunctionSetting;

public abstract class LSMRenderer extends Renderer
{
	protected final LitSphereMap _left_maps[];
	protected final LitSphereMap _right_maps[];
	protected final TransferFunctionSetting _transfer_function;
	protected int _map_index;

	/**
	 * super renderer for all rendering methods that make use of lit sphere maps
	 * @param render_data
	 * @param render_settings
	 * @param transfer_function
	 * @param return_color
	 */
	public LSMRenderer(final RenderData render_data, final RenderSettings render_settings, final TransferFunctionSetting transfer_function, final Color4f return_color)
	{
		super(render_data, return_color);
		int max_voxel_value = render_settings.get_render_info().get_max_voxel_value();
		// One slot per possible voxel value, from 0 to the maximum inclusive.
		_left_maps = new LitSphereMap[max_voxel_value + 1];
		_right_maps = new LitSphereMap[max_voxel_value + 1];
		_transfer_function = transfer_function;

		Iterator<LitSphereMap> map_iter = lit_sphere_list_iterator(render_settings);
		LitSphereMap left = null;
		if (map_iter.hasNext())
		{
			LitSphereMap right = map_iter.next();

			// Walks neighbouring map pairs; example: points at 0, 100 and 255 fill indices 0 to 99
			// with the 0 and 100 maps, and 100 to 254 with the 100 and 255 maps.
			while (map_iter.hasNext())
			{
				left = right;
				right = map_iter.next();

				// Alle Intensitäten von intensity_left bis intensity_right Maps eintragen
				for (int i = left.get_intensity(); i < right.get_intensity(); i++)
				{
					_left_maps[i] = left;
					_right_maps[i] = right;
				}
			}

			// Gives the top intensity the last pair too, so 255 in the example maps to 100 and
			// 255; with a single map, left stays null and no slot is filled.
			if (left != null)
			{
				_left_maps[right.get_intensity()] = left;
				_right_maps[right.get_intensity()] = right;
			}
		}
	}

	private Iterator<LitSphereMap> lit_sphere_list_iterator(final RenderSettings render_settings)
	{
		Iterator<ControlPoint> control_point_iter = _transfer_function.get_control_points().iterator();
		ArrayList<LitSphereMap> lit_sphere_list = new ArrayList<LitSphereMap>();

		while (control_point_iter.hasNext())
		{
			ControlPoint point = control_point_iter.next();

			// A control point whose style image cannot be loaded gets its stack trace printed and
			// no map, so its neighbours form a pair across it.
			try
			{
				StyleImage style = StyleImage.create(point.get_style_source());
				lit_sphere_list.add(new LitSphereMap(style.get_image(), point.get_opacity(),
					point.get_intensity(), _return_color));
			}
			catch (IOException e)
			{
				// hier soll es aufgefangen werden, wenn kei maps gefunden werden
				e.printStackTrace();
			}
		}

		return lit_sphere_list.iterator();
	}

	@Override
	public boolean needs_intensity() { return true; }

	@Override
	public boolean needs_normal() { return true; }
}
