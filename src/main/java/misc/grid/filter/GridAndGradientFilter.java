package misc.grid.filter;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Samples values and gradients of a grid with the same filter weights. The gradient is written
 * into gradient_return.
 */
public interface GridAndGradientFilter extends GridFilter
{
	public float sample_grid_value_and_gradient_at(float x, float y, float z, Vector3f gradient_return);

	public float sample_grid_value_and_gradient_at(Point3f p, Vector3f gradient_return);

	public void sample_gradient_at(float x, float y, float z, Vector3f gradient_return);

	public void sample_gradient_at(Point3f p, Vector3f gradient_return);
}
