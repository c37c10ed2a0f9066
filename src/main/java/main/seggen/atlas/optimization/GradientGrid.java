/*
 * Stores one Vector3f per grid cell in a flat array, with x varying fastest, then y, then z; a
 * cell stays null until set_gradient fills it.
 */
package main.seggen.atlas.optimization;

import javax.vecmath.Point3i;
import javax.vecmath.Vector3f;

/**
 * Introduce a separate class to implement a gradient container.
 * It wraps an array;
 */
public final class GradientGrid {

	private final Point3i _dimension;
	private final Vector3f[] _gradient;
	
	public GradientGrid(Point3i dim) {
		
		_dimension = dim;
		_gradient = new Vector3f[_dimension.x * _dimension.y * _dimension.z];
		
	}
	
	public Vector3f get_gradient(int x, int y, int z) {
		
		// For dimension (4, 3, 2), cell (1, 2, 1) is at 1*12 + 2*4 + 1 = 21.
		return _gradient[z * (_dimension.y * _dimension.x)  +   y * (_dimension.x)   +   x];
		
	}
	
	public void set_gradient(int x, int y, int z, Vector3f newValue) {
		
		_gradient[z * (_dimension.y * _dimension.x)  +   y * (_dimension.x)   +   x] = newValue;
		
	}
	
	/**
	 * Sums each vector's length; every cell must be set first.
	 */
	public float get_length() {
		float result = 0;
		for (Vector3f v : _gradient) {
			result += v.length();
		}
		return result; 
	}
	
}
