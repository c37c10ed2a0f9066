/*
 * Paints each sample in grey from the curvature in the shared render data, scaled by the segment's
 * contour thickness, with full opacity.
 */
package raycaster.renderer;

import javax.vecmath.Color4f;

import raycaster.settings.SegmentSetting;

public final class CurvatureRenderer extends Renderer
{
	private final float _contour_thickness;

	public CurvatureRenderer(final RenderData render_data, final SegmentSetting segment_setting, final Color4f return_color)
	{
		super(render_data, return_color);
		_contour_thickness = segment_setting.get_contour_thickness();
	}

	@Override
	public void calculate_sample_color()
	{
		//grey value from the curvature, scaled by the contour thickness
		if (_contour_thickness > 0.0f)
		{
			// If the thickness is zero or less, the colour is not written at all and keeps what it
			// held before; example: curvature 0.25 with thickness 2 gives grey 0.5.
			_return_color.x = _render_data.curvature * _contour_thickness;
			_return_color.y = _render_data.curvature * _contour_thickness;
			_return_color.z = _render_data.curvature * _contour_thickness;
			_return_color.w = 1.0f;
		}
	}

	@Override
	public boolean needs_curvature() { return true; }
}
