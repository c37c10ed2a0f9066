/*
 * Draws a flat contour colour where the ray meets the surface almost edge-on, and blends two lit
 * sphere maps by intensity elsewhere. The contour test compares the absolute ray-surface product
 * against the segment's contour thickness, so a larger thickness widens the outline. Samples whose
 * intensity has no map pair stay transparent even on a contour.
 */
package raycaster.renderer;

import javax.vecmath.Color4f;

import raycaster.LitSphereMap;
import raycaster.settings.RenderSettings;
import raycaster.settings.SegmentSetting;

public final class LSMDotProductContourRenderer extends LSMRenderer
{
	private LitSphereMap _left_map;
	private LitSphereMap _right_map;
	private final Color4f _contour_color;
	/**
	 * Upper bound on the absolute ray-surface product for a sample to count as contour.
	 */
	private final float _contour_thickness;
	private float _ray_surface_product_abs;

	public LSMDotProductContourRenderer(final RenderData render_data, final RenderSettings render_settings, final SegmentSetting segment_setting, final Color4f returnColor)
	{
		super(render_data, render_settings, segment_setting.get_transfer_function(), returnColor);
		_contour_color = new Color4f(segment_setting.get_contour_color());
		_contour_thickness = segment_setting.get_contour_thickness();
	}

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

		//Check if both maps are available
		if (_left_map == null || _right_map == null)
			return;

		// The sign of the product depends on which side the surface faces, so only its magnitude
		// is tested.
		_ray_surface_product_abs = _render_data.ray_surface_product;

		if (_ray_surface_product_abs < 0.0f)
			_ray_surface_product_abs = -_ray_surface_product_abs;

		// use the contour color
		if (_ray_surface_product_abs <= _contour_thickness)
		{
			// Replaces the transparent RGBA with the contour colour, including its alpha.
			_return_color.set(_contour_color);
		}
		else
		{
			//Calculate the linear weight between the lower and the upper lit sphere
			float weight = (_render_data.intensity - _left_map.get_intensity()) /
				(_right_map.get_intensity() - _left_map.get_intensity());
			// Same linear blend as the default renderer; example: maps at 0 and 100 with intensity
			// 25 give weight 0.25, so the left map adds 0.75 and the right 0.25.
			_left_map.addSampleWeighted(_render_data.nx, _render_data.ny, 1 - weight);
			_right_map.addSampleWeighted(_render_data.nx, _render_data.ny, weight);
		}
	}

	@Override
	public boolean needs_ray_surface_product() { return true; }
}
