/*
 * Checks central differences on a 3×3×3 cube whose voxel at index i holds i+1, padded by the
 * filter radius and compared exactly.
 */
package misc.grid.gradients;

import org.junit.Before;
import org.junit.Test;

public class CentralDifferenceFunctionTest extends GradientFunctionAbstractTest {
	
	private final int _y_offset;
	private final int _z_offset;
	
	public CentralDifferenceFunctionTest() {
		super(3, 0f, GradientFunctionType.CENTRAL_DIFFERENCES);
		_y_offset = _volume.get_index_offset_for_y_plus_1();
		_z_offset = _volume.get_index_offset_for_z_plus_1();
	}

	@Before
	public void set_up() {
		for (int i = 0; i < _volume.get_number_of_voxels(); i++) {
			_volume.set(i, i+1);
		}
	}

	@Test
	public void test_center_gradient() {
		gradient_at(1, 1, 1);
		// Neighbours along x hold values 2 apart, and along y and z twice the index step apart, so
		// halving gives 1, _y_offset and _z_offset.
		assert_result_values(1, _y_offset, _z_offset);
	}

	@Test
	public void test_border_gradients() {
		gradient_at(0, 0, 0);
		assert_result_values(1, 2, 5);
		
		gradient_at(2, 2, 2);
		assert_result_values(-13, -12, -9);
	}

}
