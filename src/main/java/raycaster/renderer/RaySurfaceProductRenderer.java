package raycaster.renderer;

import javax.vecmath.Color4f;

/**
 * A debug renderer. It will only return grey values
 * representing the ray surface product
 */
public final class RaySurfaceProductRenderer extends Renderer
{
	private float color;

	/**
	 * Renders a ray surface prodcut visualization
	 * @param render_data
	 * @param return_color
	 */
	public RaySurfaceProductRenderer(final RenderData render_data, final Color4f return_color)
	{
		super(render_data, return_color);
	}

	/**
	 * calculates the color depending on ray surface product as grey values
	 */
	@Override
	public void calculate_sample_color()
	{
		// Grey value is |product|, so -0.3 and 0.3 both give 0.3. It is not clamped to 0..1.
		if (_render_data.ray_surface_product > 0.0f)
			color = _render_data.ray_surface_product;
		else
			color = -_render_data.ray_surface_product;

		_return_color.x = color;
		_return_color.y = color;
		_return_color.z = color;
		_return_color.w = 1;
	}

	@Override
	public boolean needs_ray_surface_product() { return true; }
}
