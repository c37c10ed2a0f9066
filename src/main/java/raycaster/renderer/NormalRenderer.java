/*
 * Debug colouring that shows the normal in the red, green and blue channels at full opacity.
 */
package raycaster.renderer;

import javax.vecmath.Color4f;

import misc.helper.Interpolation;

/**
 * A debug renderer. It will only return normal vectors as rgb colors
 */
public final class NormalRenderer extends Renderer
{
	public NormalRenderer(final RenderData render_data, final Color4f return_color)
	{
		super(render_data, return_color);
	}

	@Override
	public void calculate_sample_color()
	{
		// Each component is passed to Interpolation.linear with the source range -1 to 1 and the
		// target range 0 to 1.
		_return_color.x = Interpolation.linear(_render_data.nx, -1, 1, 0, 1);
		_return_color.y = Interpolation.linear(_render_data.ny, -1, 1, 0, 1);
		_return_color.z = Interpolation.linear(_render_data.nz, -1, 1, 0, 1);
		_return_color.w = 1.0f;
	}

	@Override
	public boolean needs_normal() { return true; }
}
