/*
 * Per-sample values that the caller fills in and every renderer reads before it computes a colour.
 */
package raycaster.renderer;

import javax.vecmath.Point3f;

public final class RenderData
{
	public float intensity;
	public float nx;
	public float ny;
	public float nz;
	public float ray_surface_product;
	public float curvature;
	public float contour_threshold;
	public float gradient_length;
	public Point3f sample_point = new Point3f();
}
