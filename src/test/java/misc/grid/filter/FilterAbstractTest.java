package misc.grid.filter;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import misc.grid.MutableRegularGrid3i;
import misc.grid.PaddedRegularGrid3i;
import misc.grid.RegularGrid3i;
import misc.grid.VoxelCube;
import misc.grid.gradients.GradientFunctionMock;

/**
 * Base of the filter tests: a cube of dim^3 voxels, sampled through a grid padded by the filter
 * radius, as the renderer does. GradientFunctionMock gives (v,v,v) for a voxel of value v, so the
 * expected gradient at a sample is (e,e,e) for the expected value e.
 */
public abstract class FilterAbstractTest
{
	protected static final int MAX_VOXEL_VALUE = 4095;
	protected static final int VOXEL_VALUE = 1000;
	private static final float STEP = 0.125f;

	protected final MutableRegularGrid3i _volume;
	private final int _dim;
	private final float _accuracy;
	private final FilterType _type;
	private final FilterOptions _options;

	protected FilterAbstractTest(int dim, float accuracy, FilterType type, FilterOptions options)
	{
		// Set here, since subclass field initialisers read it.
		_volume = new VoxelCube(dim, dim, dim, MAX_VOXEL_VALUE);
		_dim = dim;
		_accuracy = accuracy;
		_type = type;
		_options = options;
	}

	/**
	 * A filter of this test's type over the padded volume, with the mock gradient function.
	 */
	protected GridAndGradientFilter create_filter()
	{
		RegularGrid3i padded = new PaddedRegularGrid3i(_volume, _type.get_filter_radius());
		return FilterFactory.create_grid_and_gradient_filter(padded, new GradientFunctionMock(padded), _type, _options);
	}

	protected void reset_cube_and_set_voxel_value(int i)
	{
		_volume.clear();
		_volume.set(i, VOXEL_VALUE);
	}

	/**
	 * Checks every sample method at positions in [0, dim-1) in steps of 1/8 along each axis.
	 */
	protected void test_sample_methods(FilterValueExpecter expecter)
	{
		GridAndGradientFilter filter = create_filter();
		GridFilter value_filter = FilterFactory.create_grid_filter(
				new PaddedRegularGrid3i(_volume, _type.get_filter_radius()), _type, _options);
		Vector3f gradient = new Vector3f();
		for (float z = 0; z < _dim - 1; z += STEP)
			for (float y = 0; y < _dim - 1; y += STEP)
				for (float x = 0; x < _dim - 1; x += STEP)
				{
					String at = " at (" + x + ", " + y + ", " + z + ")";
					Point3f p = new Point3f(x, y, z);
					float expected = expecter.expect_at(x, y, z);

					assertEquals("value" + at, expected, filter.sample_grid_value_at(x, y, z), _accuracy);
					assertEquals("value (point)" + at, expected, filter.sample_grid_value_at(p), _accuracy);
					assertEquals("value, no gradient function" + at, expected, value_filter.sample_grid_value_at(x, y, z), _accuracy);

					assertEquals("value with gradient" + at, expected, filter.sample_grid_value_and_gradient_at(x, y, z, gradient), _accuracy);
					assert_gradient("gradient with value" + at, expected, gradient);
					assertEquals("value with gradient (point)" + at, expected, filter.sample_grid_value_and_gradient_at(p, gradient), _accuracy);
					assert_gradient("gradient with value (point)" + at, expected, gradient);

					filter.sample_gradient_at(x, y, z, gradient);
					assert_gradient("gradient" + at, expected, gradient);
					filter.sample_gradient_at(p, gradient);
					assert_gradient("gradient (point)" + at, expected, gradient);
				}
	}

	private void assert_gradient(String message, float expected, Vector3f gradient)
	{
		assertEquals(message + " x", expected, gradient.x, _accuracy);
		assertEquals(message + " y", expected, gradient.y, _accuracy);
		assertEquals(message + " z", expected, gradient.z, _accuracy);
	}

	protected void test_get_filter_radius(int expected)
	{
		assertEquals("type radius", expected, _type.get_filter_radius());
		assertEquals("filter radius", expected, create_filter().get_filter_radius());
	}
}
