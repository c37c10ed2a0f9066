/*
 * Shared base for all sample renderers. Each renderer reads one RenderData and writes its result
 * into one Color4f, both given at construction. Several renderers and lit sphere maps can share
 * those objects, so results show up in place rather than being returned. The needs_ methods tell
 * the caller which RenderData fields must be filled before calculate_sample_color; all of them
 * default to false and subclasses enable the ones they read.
 */
package raycaster.renderer;

import javax.vecmath.Color4f;

public abstract class Renderer
{
	protected final RenderData _render_data;
	protected final Color4f _return_color;

	/**
	 * creates a renderer
	 * @param render_data contains values needed for rendering
	 * @param return_color the color instance the sample color is written to
	 */
	public Renderer(final RenderData render_data, final Color4f return_color)
	{
		_render_data = render_data;
		// Kept by reference, not copied, so the caller sees each result through its own colour
		// instance.
		_return_color = return_color;
	}

	public abstract void calculate_sample_color();

	public boolean needs_intensity() { return false; }

	public boolean needs_normal() { return false; }

	public boolean needs_ray_surface_product() { return false; }

	public boolean needs_curvature() { return false; }

	public boolean needs_contour_threshold() { return false; }

	public boolean needs_gradient_length() { return false; }

	public boolean needs_sample_point() { return false; }

	/**
	 * Prints only the fields this renderer's needs_ methods report, then the current result
	 * colour.
	 */
	public void print_render_data()
	{
		System.out.println("====== Renderer: " + getClass() + " ======");
		if (needs_normal())
			System.out.println("renderdata.normal: " + _render_data.nx + "," + _render_data.ny + "," + _render_data.nz + ",");

		if (needs_intensity())
			System.out.println("renderdata.intensity: " + _render_data.intensity);

		if (needs_curvature())
			System.out.println("renderdata.curvature: " + _render_data.curvature);

		if (needs_contour_threshold())
			System.out.println("renderdata.contour_threshold: " + _render_data.contour_threshold);

		if (needs_ray_surface_product())
			System.out.println("renderdata.ray_surface_product: " + _render_data.ray_surface_product);

		if (needs_gradient_length())
			System.out.println("renderdata.gradient_length: " + _render_data.gradient_length);

		if (needs_sample_point())
			System.out.println("renderdata.sample_point: " + _render_data.sample_point);

		System.out.println("result-color = " + _return_color);
	}
}
