/*
 * Tests linear and linear_int at a midpoint, linear_int on small fractions, and trilinear along
 * each axis alone and at one mixed point.
 */
package misc.helper;

import org.junit.Assert;
import org.junit.Test;

public class InterpolationTest {
	
	/**
	 * Tolerance for the floating comparisons; trilinear's float result is widened to double for
	 * assertEquals.
	 */
	private static float epsilon = 0.00001f;
	
	@Test
	public void linear() {

		double x0 = 0;
		double x1 = 2;
		double x = 1;
		double f0 = 4;
		double f1 = 6;

		double result = 5;

		Assert.assertEquals("linear interpolation", result,
				Interpolation.linear(x, x0, x1, f0, f1), epsilon);

	}
	
	@Test
	public void linear_int() {

		int x0 = 0;
		int x1 = 2;
		int x = 1;
		int f0 = 4;
		int f1 = 6;

		int result = 5;

		Assert.assertEquals("linear interpolation (int)", (long) result,
				Interpolation.linear_int(x, x0, x1, f0, f1));
		
		// 1/100 of the way from 0 to 1 is 0.01, which rounds to 0; 5*255/255 is exactly 5.
		Assert.assertEquals("linear interpolation (int)", (long) 0,
				Interpolation.linear_int(1, 0, 100, 0, 1));
		
		Assert.assertEquals("linear interpolation (int)", (long) 5,
				Interpolation.linear_int(5, 0, 255, 0, 255));

	}
	
	/**
	 * Each single-axis case sets that fraction to 1 and places 3.3 on the matching corner; the
	 * mixed corners grow by 0.1 in x, 0.2 in y and 0.4 in z, so the result is 0.1 + 0.01 + 0.04 +
	 * 0.12 = 0.27.
	 */
	@Test
	public void tri_test() {
		
		//px variable
		Assert.assertEquals((double) 3.3f, Interpolation.trilinear(1f, 0f, 0f, 0f, 3.3f, 0f, 0f, 0f, 0f, 0f, 0f), epsilon);
		
		//py variable
		Assert.assertEquals((double) 3.3f, Interpolation.trilinear(0f, 1f, 0f, 0f, 0f, 3.3f, 0f, 0f, 0f, 0f, 0f), epsilon);
		
		//pz variable
		Assert.assertEquals((double) 3.3f, Interpolation.trilinear(0f, 0f, 1f, 0f, 0f, 0f, 0f, 3.3f, 0f, 0f, 0f), epsilon);
		
		//random numbers
		Assert.assertEquals((double) 0.27f, Interpolation.trilinear(0.1f, 0.2f, 0.3f, 0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f), epsilon);
		
	}
	
}
