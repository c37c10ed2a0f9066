package raycaster.renderer;

import javax.vecmath.Color4f;

import main.view3d.Shader;

import raycaster.settings.RenderSettings;
import raycaster.settings.SegmentSetting;
import raycaster.settings.TransferFunctionSetting;

/**
 * This class can create a new renderer depending on the current settings.
 */
public class RendererFactory
{
	private final RenderSettings _render_settings;
	private final RenderData _render_data;
	private final Shader _shader_chain;

	/**
	 * creates a new render factory <p>
	 * make sure the render_data is filled with values
	 * @param render_settings
	 * @param render_data
	 * @param shader_chain
	 */
	public RendererFactory(final RenderSettings render_settings, final RenderData render_data,
		final Shader shader_chain)
	{
		_render_settings = render_settings;
		_render_data = render_data;
		_shader_chain = shader_chain;
	}

	/**
	 * creates a new renderer based on render settings
	 * @param segment_setting current segment settings
	 * @param opacity_table the opacity as used in segmentation
	 * @param return_color return the sample values in this color instance
	 * @return renderer instance
	 */
	public Renderer create(final SegmentSetting segment_setting, final float[] opacity_table, final Color4f return_color)
	{
		TransferFunctionSetting transfer_function = segment_setting.get_transfer_function();

		switch (transfer_function.get_render_method())
		{
			case PHONG_SHADING:
				return new PhongShadingRenderer(_render_data, _render_settings,
					transfer_function, opacity_table, return_color, _shader_chain);
			case LSM_DEFAULT:
				return new LSMDefaultRenderer(_render_data, _render_settings, transfer_function, return_color);
			case LSM_STYLE_CONTOURS:
				return new LSMStyleContourRenderer(_render_data, _render_settings, transfer_function, return_color);
			case LSM_CURVATURE_CONTOURS:
				// The contour renderers take the whole segment setting for contour color and
				// thickness. opacity_table is used only by Phong shading.
				return new LSMCurvatureBasedContourRenderer(_render_data, _render_settings, segment_setting, return_color);
			case LSM_DOT_PRODUCT_CONTOURS:
				return new LSMDotProductContourRenderer(_render_data, _render_settings, segment_setting, return_color);
			case NORMALS:
				return new NormalRenderer(_render_data, return_color);
			case RAY_SURFACE_PRODUCT:
				return new RaySurfaceProductRenderer(_render_data, return_color);
			case CURVATURE:
				return new CurvatureRenderer(_render_data, segment_setting, return_color);
			default:
				// The fallback renders nothing, and with every needs_* flag false the caller fills
				// no RenderData fields. It holds null data and color, so only
				// calculate_sample_color and the flags are usable.
				return new Renderer(null, null)
				{
					@Override
					public void calculate_sample_color()
					{

					}
				};
		}
	}
}
