package misc.grid.filter;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3;
import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientFunction;

/**
 * Common state of the filters: the sampled volume, its gradient function (either may be null when
 * only the other is sampled) and the index strides of their shared layout. The scratch vector
 * makes an instance unfit for sampling from two threads at once.
 */
public abstract class AbstractFilter implements GridAndGradientFilter
{
	protected final RegularGrid3i _volume;
	protected final GradientFunction _gradient_function;

	/**
	 * Strides of the non-null grid, so a padded volume gives the padded strides.
	 */
	protected final int _index_offset_for_y_plus_1;
	protected final int _index_offset_for_z_plus_1;

	protected final float _max_voxel_value;

	private final Vector3f _tmp_gradient = new Vector3f();

	AbstractFilter(RegularGrid3i volume, GradientFunction gradient_function)
	{
		_volume = volume;
		_gradient_function = gradient_function;
		final RegularGrid3 grid = get_non_null_grid();
		_index_offset_for_y_plus_1 = grid.get_index_offset_for_y_plus_1();
		_index_offset_for_z_plus_1 = grid.get_index_offset_for_z_plus_1();
		_max_voxel_value = grid.get_max_voxel_value();
	}

	/**
	 * The volume, or the gradient function when no volume was given.
	 */
	protected RegularGrid3 get_non_null_grid()
	{
		if (_volume != null)
			return _volume;
		return _gradient_function;
	}

	/**
	 * out = (1 - w) * g(index1) + w * g(index2)
	 */
	protected void get_interpolated(int index1, int index2, float w, Vector3f out)
	{
		_gradient_function.gradient_at(index1, out);
		_gradient_function.gradient_at(index2, _tmp_gradient);
		out.interpolate(_tmp_gradient, w);
	}

	/**
	 * sum += w * g(index)
	 */
	protected void add_scaled_gradient(int index, float w, Vector3f sum)
	{
		_gradient_function.gradient_at(index, _tmp_gradient);
		sum.scaleAdd(w, _tmp_gradient, sum);
	}

	/**
	 * sum += w * v
	 */
	protected static void add_scaled_vector(Vector3f sum, Vector3f v, float w)
	{
		sum.scaleAdd(w, v, sum);
	}

	@Override
	public float sample_grid_value_at(Point3f p)
	{
		return sample_grid_value_at(p.x, p.y, p.z);
	}

	@Override
	public float sample_grid_value_and_gradient_at(Point3f p, Vector3f gradient_return)
	{
		return sample_grid_value_and_gradient_at(p.x, p.y, p.z, gradient_return);
	}

	@Override
	public void sample_gradient_at(Point3f p, Vector3f gradient_return)
	{
		sample_gradient_at(p.x, p.y, p.z, gradient_return);
	}
}
