package raycaster.renderer;

import javax.vecmath.Color4f;

import raycaster.LitSphereMap;
import raycaster.settings.RenderSettings;
import raycaster.settings.TransferFunctionSetting;

public final class LSMStyleContourRenderer extends LSMRenderer
{
	private LitSphereMap _left_map;
	private LitSphereMap _right_map;
	private float _length;
	private float _contour_scaling_factor;
	private float _x;
	private float _y;
	private float _ray_surface_product_abs;
	private float _max_term;

	public LSMStyleContourRenderer(final RenderData render_data, final RenderSettings render_settings, final TransferFunctionSetting transfer_function, final Color4f return_color)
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

		// The normal is copied, because it gets rescaled and RenderData must keep the original.
		_x = _render_data.nx;
		_y = _render_data.ny;

		_ray_surface_product_abs = _render_data.ray_surface_product;

		if (_ray_surface_product_abs < 0.0f)
			_ray_surface_product_abs = -_ray_surface_product_abs;

		// Calculate the "contour scaling factor"
		_max_term = _render_data.contour_threshold - _ray_surface_product_abs;

		if (_max_term < 0)
			_max_term = 0;

		_contour_scaling_factor = 1.0f - (_max_term / _render_data.contour_threshold);

		// A factor of 0 (|p| = 0) skips the division, which leaves the normal unscaled.
		if (_contour_scaling_factor > 0)
		{
			// Dividing by a small factor pushes the normal outward. For example, 0.25 makes it
			// four times as long.
			_x = _x / _contour_scaling_factor;
			_y = _y / _contour_scaling_factor;
		}

		//Clamp the scaled normal to the unit circle
		_length = (float) Math.sqrt(_x * _x + _y * _y);

		// Scaled normals beyond the unit circle land on its rim, where the map lookup is done.
		if (_length > 1.0f)
		{
			_x = _x / _length;
			_y = _y / _length;
		}

		//get the lit sphere maps that needs to be included
		_left_map = _left_maps[(int) _render_data.intensity];
		_right_map = _right_maps[(int) _render_data.intensity];

		//Check if both maps are available
		if (_left_map == null || _right_map == null)
			return;

		//Calculate the linear weight between the lower and the upper lit sphere
		float weight = (_render_data.intensity - _left_map.get_intensity()) / (_right_map.get_intensity() - _left_map.get_intensity());
		_left_map.addSampleWeighted(_x, _y, 1 - weight);
		_right_map.addSampleWeighted(_x, _y, weight);
	}

	@Override
	public boolean needs_contour_threshold() { return true; }

	@Override
	public boolean needs_ray_surface_product() { return true; }
}
