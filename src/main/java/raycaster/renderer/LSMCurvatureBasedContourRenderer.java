package raycaster.renderer;

import javax.vecmath.Color4f;

import raycaster.LitSphereMap;
import raycaster.settings.RenderSettings;
import raycaster.settings.SegmentSetting;

/**
 * this renderer shows contours in a LSM picture ...
 */
public final class LSMCurvatureBasedContourRenderer extends LSMRenderer
{
	private LitSphereMap _left_map;
	private LitSphereMap _right_map;
	private final Color4f _contour_color;
	private float _ray_surface_product_abs;

	public LSMCurvatureBasedContourRenderer(final RenderData render_data, final RenderSettings render_settings, final SegmentSetting segment_setting, final Color4f return_color)
	{
		super(render_data, render_settings, segment_setting.get_transfer_function(), return_color);
		_contour_color = new Color4f(segment_setting.get_contour_color());
	}

	/**
	 * Contour test against the per-sample contour threshold. The maps were built with this same
	 * return color instance, and clearing it first means a sample with no map pair stays fully
	 * transparent.
	 */
	@Override
	public void calculate_sample_color()
	{
		//Set RGBA to "transparent"
		_return_color.x = 0.0f;
		_return_color.y = 0.0f;
		_return_color.z = 0.0f;
		_return_color.w = 0.0f;

		//get the lit sphere maps that needs to be included
		_left_map = _left_maps[(int) _render_data.intensity];
		_right_map = _right_maps[(int) _render_data.intensity];

		if (_left_map == null || _right_map == null)
			return;

		_ray_surface_product_abs = _render_data.ray_surface_product;

		// Absolute value, so a surface seen from either side is treated the same.
		if (_ray_surface_product_abs < 0.0f)
			_ray_surface_product_abs = -_ray_surface_product_abs;

		// Wykryte cienkie kontury, uzyj mapy konturu
		if (_ray_surface_product_abs <= _render_data.contour_threshold)
		{
			_return_color.set(_contour_color);
		}
		// Wykryta zwykła powierzchnia, uzyj mapy materiału
		else
		{
			//Calculate the linear weight between the lower and the upper lit sphere
			float weight = (_render_data.intensity - _left_map.get_intensity()) / ((_right_map.get_intensity()) - (_left_map.get_intensity()));
			_left_map.addSampleWeighted(_render_data.nx, _render_data.ny, 1.0f - weight);
			_right_map.addSampleWeighted(_render_data.nx, _render_data.ny, weight);
		}
	}

	@Override
	public boolean needs_contour_threshold() { return true; }

	@Override
	public boolean needs_ray_surface_product() { return true; }
}
