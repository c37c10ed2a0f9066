/*
 * Tests Helper.last_index_of, clamp, and both round overloads; two small helpers call the float or
 * double overload and compare the result with an expected value.
 */
package misc.helper;

import org.junit.Assert;
import org.junit.Test;

public class HelperTest {

	/**
	 * Zero tolerance, so clamp must return the bound or the input exactly.
	 */
	private float e = 0f;

	@Test
	public void testLastIndexOf() {
		
		//standard test case
		int result = Helper.last_index_of("aaa", "a");
		Assert.assertEquals(2, result);
		
		//different string to search
		int result2 = Helper.last_index_of("bbbb", "b");
		Assert.assertEquals(3, result2);
		
		//empty string
		int result3 = Helper.last_index_of("", "a");
		Assert.assertEquals(-1, result3);
		
		//no appearance
		int result4 = Helper.last_index_of("bbb", "a");
		Assert.assertEquals(-1, result4);
		
		//irregular situation
		int result5 = Helper.last_index_of("2957235760", "7");
		// In "2957235760" the 7s sit at indexes 3 and 7; last_index_of steps from 3 to 7 and stops
		// because no 7 follows.
		Assert.assertEquals(7, result5);
		
	}
	
	@Test
	public void testClamp() {
		
		//no clamping
		Assert.assertEquals(0.0, Helper.clamp(0f, -2f, 2f), e);
		
		//clamping to the minimum
		Assert.assertEquals(1.0, Helper.clamp(0f, 1f, 2f), e);
		
		//clamping to the maximum
		Assert.assertEquals(2.0, Helper.clamp(3f, 1f, 2f), e);
		
	}
	
	@Test
	public void testRoundFloatUp() {
		
		//standard values
		//positive
		performFloatRoundingTest(11, 10.6f);
		// Halves round away from zero: 0.5f gives (int)1.0 = 1, and -0.5f gives (int)-1.0 = -1;
		// -0.2f gives (int)-0.7 = 0.
		performFloatRoundingTest(1, 0.5f);
		
		//negative
		performFloatRoundingTest(-11, -10.6f);
		performFloatRoundingTest(-1, -0.5f);
		
		//around zero
		performFloatRoundingTest(0, -0.2f);
		
	}
	
	private void performFloatRoundingTest(int expected, float f) {
		
		int result = Helper.round(f);
		Assert.assertEquals(expected, result);
		
	}
	
	/**
	 * 10.49999f plus 0.5 stays below 11, so truncation yields 10.
	 */
	@Test
	public void testRoundFloatDown() {
		
		//standard values
		//positive
		performFloatRoundingTest(10, 10.49999f);
		performFloatRoundingTest(1, 1.0f);
		
	}
	
	@Test
	public void testRoundDoubleUp() {
		
		//positive
		performDoubleRoundingTest(11, 10.6);
		// The fractional part of 0.5 is not below 0.5, so round(double) adds one to the truncated
		// 0.
		performDoubleRoundingTest(1, 0.5);
		
	}
	
	private void performDoubleRoundingTest(int expected, double d) {
		
		long result = Helper.round(d);
		Assert.assertEquals(expected, result);
		
	}
	
	@Test
	public void testRoundDoubleDown() {
		
		//positive
		performDoubleRoundingTest(10, 10.4999999);
		performDoubleRoundingTest(1, 1.0);
		
	}

}
