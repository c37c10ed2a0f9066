package misc.grid.filter;

import static org.junit.Assert.assertEquals;

import javax.vecmath.Vector3f;

import org.junit.Test;

public class CubicFilterTest extends FilterAbstractTest
{
	private static final int DIM = 6;

	public CubicFilterTest()
	{
		// b = 0, c = 0.5: Catmull-Rom
		super(DIM, 1e-2f, FilterType.CUBIC, new CubicFilter.CubicFilterOptions(0f, 0.5f));
	}

	/**
	 * On a ramp along x, Catmull-Rom returns the voxel values at the voxels and the straight line
	 * between them. Samples stay where all 4 taps of x lie inside the cube; y and z see a constant.
	 */
	@Test
	public void test_catmull_rom_follows_linear_ramp()
	{
		for (int z = 0; z < DIM; z++)
			for (int y = 0; y < DIM; y++)
				for (int x = 0; x < DIM; x++)
					_volume.set(x, y, z, 100 + 200 * x);

		GridAndGradientFilter filter = create_filter();
		Vector3f gradient = new Vector3f();
		for (float x = 1; x <= DIM - 2; x += 0.125f)
		{
			float expected = 100 + 200 * x;
			assertEquals("value at x=" + x, expected, filter.sample_grid_value_at(x, 2, 2.5f), 1e-2f);
			assertEquals("value with gradient at x=" + x, expected, filter.sample_grid_value_and_gradient_at(x, 2, 2.5f, gradient), 1e-2f);
			// The mock gradient is (v,v,v), so it follows the same ramp.
			assertEquals("gradient at x=" + x, expected, gradient.x, 1e-2f);
		}
	}

	/**
	 * A step from 0 to the maximum makes Catmull-Rom undershoot before it and overshoot after it;
	 * the value stays within [0, max].
	 */
	@Test
	public void test_overshoot_is_clamped()
	{
		for (int z = 0; z < DIM; z++)
			for (int y = 0; y < DIM; y++)
				for (int x = 3; x < DIM; x++)
					_volume.set(x, y, z, MAX_VOXEL_VALUE);

		GridFilter filter = create_filter();
		// taps 0, 0, 0, max with weight -1/16 on the last
		assertEquals(0f, filter.sample_grid_value_at(1.5f, 2, 2), 0f);
		// taps 0, max, max, max with weight -1/16 on the first
		assertEquals(MAX_VOXEL_VALUE, filter.sample_grid_value_at(3.5f, 2, 2), 0f);
	}

	@Test
	public void test_get_filter_radius()
	{
		test_get_filter_radius(2);
	}
}
