/*
 * Blends two lit sphere maps per sample, picked by intensity from the tables built in LSMRenderer,
 * with no contour handling. The normal's x and y select the spot on each map, and the maps add
 * their weighted samples into the shared return colour.
 */
package raycaster.renderer;

import javax.vecmath.Color4f;

import raycaster.LitSphereMap;
import raycaster.settings.RenderSettings;
import raycaster.settings.TransferFunctionSetting;

public final class LSMDefaultRenderer extends LSMRenderer
{
	private float _left_intensity;
	private float _right_intensity;
	private LitSphereMap _left_map;
	private LitSphereMap _right_map;

	public LSMDefaultRenderer(final RenderData render_data, final RenderSettings render_settings, final TransferFunctionSetting transfer_function, final Color4f return_color)
	{
		super(render_data, render_settings, transfer_function, return_color);
	}

	@Override
	public void calculate_sample_color()
	{
		//Set RGBA to "transparent"
		_return_color.x = 0.0f;
		_return_color.y = 0.0f;
		_return_color.z = 0.0f;
		_return_color.w = 0.0f;

		// Truncating the intensity gives the table index, so 150.7 reads entry 150.
		_map_index = (int) _render_data.intensity;

		//get the lit sphere maps that needs to be included
		_left_map = _left_maps[_map_index];
		_right_map = _right_maps[_map_index];

		// Intensities with no map pair stay fully transparent.
		if (_left_map == null || _right_map == null)
			return;

		//Calculate the linear weight between the lower and the upper lit sphere
		_left_intensity = _left_map.get_intensity();
		_right_intensity = _right_map.get_intensity();
		// Linear position between the two map intensities; example: maps at 100 and 200 with
		// intensity 150 give weight 0.5, so each map adds half.
		float weight = (_render_data.intensity - _left_intensity) / (_right_intensity - _left_intensity);

		_left_map.addSampleWeighted(_render_data.nx, _render_data.ny, 1 - weight);
		_right_map.addSampleWeighted(_render_data.nx, _render_data.ny, weight);
	}
}
