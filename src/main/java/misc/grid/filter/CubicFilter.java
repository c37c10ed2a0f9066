package misc.grid.filter;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientFunction;
import misc.helper.Helper;

/**
 * Separable cubic filter of the two-parameter (b, c) family over the 4x4x4 voxels from floor-1 to
 * floor+2 in each axis. b = 0, c = 0.5 is Catmull-Rom, which passes through the voxel values;
 * b = 1, c = 0 is the smoothing cubic B-spline. The weights of one axis sum to one for every b and
 * c, so no normalisation is needed. The scratch arrays make an instance unfit for sampling from
 * two threads at once.
 */
public final class CubicFilter extends AbstractFilter
{
	public static class CubicFilterOptions implements FilterOptions
	{
		private final float _b;
		private final float _c;

		public CubicFilterOptions(float b, float c)
		{
			_b = b;
			_c = c;
		}
	}

	/** The B/C weights of one axis, shared with the 2D image zoom. */
	private final main.view2d.CubicFilter _weights;

	private final int[] _index_offsets;

	private final float[] _x_weights = new float[4];
	private final float[] _y_weights = new float[4];
	private final float[] _z_weights = new float[4];

	private final Vector3f _sum_x_gradient = new Vector3f();
	private final Vector3f _sum_y_gradient = new Vector3f();

	CubicFilter(RegularGrid3i volume, GradientFunction gradient_function, CubicFilterOptions options)
	{
		super(volume, gradient_function);
		_weights = new main.view2d.CubicFilter(options._b, options._c);

		_index_offsets = IndexOffsetCalculator.calculate_index_offsets(get_non_null_grid(), get_filter_radius());
	}

	@Override
	public int get_filter_radius()
	{
		return 2;
	}

	/**
	 * Weights of the taps at f_rounded_down .. f_rounded_down + 3, where f_rounded_down is
	 * floor(f) - 1. For f = 2.25 the distances are 1.25, 0.25, 0.75 and 1.75.
	 */
	private void evaluate_filter_for_one_dimension(float f, int f_rounded_down, float[] h_storage)
	{
		h_storage[0] = _weights.h_outer(f - f_rounded_down);
		h_storage[1] = _weights.h_inner(f - (f_rounded_down + 1));
		h_storage[2] = _weights.h_inner((f_rounded_down + 2) - f);
		h_storage[3] = _weights.h_outer((f_rounded_down + 3) - f);
	}

	/**
	 * Sets the weights and returns the index of the tap at (floor-1, floor-1, floor-1) in the
	 * layout of the non-null grid. Expects coordinates >= 0.
	 */
	private int prepare(float x, float y, float z)
	{
		final int x_rounded_down = (int) x - 1;
		final int y_rounded_down = (int) y - 1;
		final int z_rounded_down = (int) z - 1;

		evaluate_filter_for_one_dimension(x, x_rounded_down, _x_weights);
		evaluate_filter_for_one_dimension(y, y_rounded_down, _y_weights);
		evaluate_filter_for_one_dimension(z, z_rounded_down, _z_weights);

		return get_non_null_grid().coordinates_to_index(x_rounded_down, y_rounded_down, z_rounded_down);
	}

	@Override
	public float sample_grid_value_at(float x, float y, float z)
	{
		final int index_base = prepare(x, y, z);

		// k walks the offsets in the x-fastest order they were built in.
		int k = 0;
		float sum = 0;
		for (int cz = 0; cz < 4; cz++)
		{
			float sum_y = 0;
			for (int cy = 0; cy < 4; cy++)
			{
				float sum_x = 0;
				for (int cx = 0; cx < 4; cx++)
				{
					sum_x += _volume.get(index_base + _index_offsets[k]) * _x_weights[cx];
					k++;
				}
				sum_y += sum_x * _y_weights[cy];
			}
			sum += sum_y * _z_weights[cz];
		}
		// Negative lobes (c > 0) overshoot at edges; callers index tables by the value.
		return Helper.clamp(sum, 0.0f, _max_voxel_value);
	}

	@Override
	public float sample_grid_value_and_gradient_at(float x, float y, float z, Vector3f gradient_return)
	{
		final int index_base = prepare(x, y, z);

		int k = 0;
		float sum = 0;
		gradient_return.set(0, 0, 0);
		for (int cz = 0; cz < 4; cz++)
		{
			float sum_y = 0;
			_sum_y_gradient.set(0, 0, 0);
			for (int cy = 0; cy < 4; cy++)
			{
				float sum_x = 0;
				_sum_x_gradient.set(0, 0, 0);
				for (int cx = 0; cx < 4; cx++)
				{
					final int index = index_base + _index_offsets[k];
					sum_x += _volume.get(index) * _x_weights[cx];
					add_scaled_gradient(index, _x_weights[cx], _sum_x_gradient);
					k++;
				}
				sum_y += sum_x * _y_weights[cy];
				add_scaled_vector(_sum_y_gradient, _sum_x_gradient, _y_weights[cy]);
			}
			sum += sum_y * _z_weights[cz];
			add_scaled_vector(gradient_return, _sum_y_gradient, _z_weights[cz]);
		}
		return Helper.clamp(sum, 0.0f, _max_voxel_value);
	}

	@Override
	public void sample_gradient_at(float x, float y, float z, Vector3f gradient_return)
	{
		final int index_base = prepare(x, y, z);

		int k = 0;
		gradient_return.set(0, 0, 0);
		for (int cz = 0; cz < 4; cz++)
		{
			_sum_y_gradient.set(0, 0, 0);
			for (int cy = 0; cy < 4; cy++)
			{
				_sum_x_gradient.set(0, 0, 0);
				for (int cx = 0; cx < 4; cx++)
				{
					add_scaled_gradient(index_base + _index_offsets[k], _x_weights[cx], _sum_x_gradient);
					k++;
				}
				add_scaled_vector(_sum_y_gradient, _sum_x_gradient, _y_weights[cy]);
			}
			add_scaled_vector(gradient_return, _sum_y_gradient, _z_weights[cz]);
		}
	}
}
