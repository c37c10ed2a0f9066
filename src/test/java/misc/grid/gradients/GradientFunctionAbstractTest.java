/*
 * Shared fixture for gradient tests. It builds a cube of the given edge length, wraps it in a
 * PaddedRegularGrid3i as wide as the type's filter radius, and takes an ON_THE_FLY function from
 * the factory's path that stores nothing. Subclasses fill _volume, call gradient_at, and then
 * check the shared result vector with assert_result_values within _test_accuracy.
 */
package misc.grid.gradients;

import javax.vecmath.Vector3f;

import misc.grid.MutableRegularGrid3i;
import misc.grid.PaddedRegularGrid3i;
import misc.grid.RegularGrid3i;
import misc.grid.VoxelCube;

import org.junit.Assert;

public abstract class GradientFunctionAbstractTest {

	protected final GradientFunction _gradient_function;
	protected final MutableRegularGrid3i _volume;
	private final float _test_accuracy;
	
	public GradientFunctionAbstractTest(int cube_dimensions, float test_accuracy, GradientFunctionType type) {
		_test_accuracy = test_accuracy;
		_volume = new VoxelCube(cube_dimensions, cube_dimensions, cube_dimensions, 1);
		RegularGrid3i padded_volume = new PaddedRegularGrid3i(_volume, type.get_filter_radius());
		_gradient_function = GradientFunctionFactory.create_gradient_function(padded_volume, type, GradientCachingMethod.ON_THE_FLY);
	}

    private final Vector3f _result_vector = new Vector3f();
    
	protected void assert_result_values(double x, double y, double z) {
		Assert.assertEquals(x, _result_vector.x, _test_accuracy);
		Assert.assertEquals(y, _result_vector.y, _test_accuracy);
		Assert.assertEquals(z, _result_vector.z, _test_accuracy);
	}

	protected void gradient_at(int x, int y, int z) {
		_gradient_function.gradient_at(x, y, z, _result_vector);
	}

}
