package misc.grid.gradients;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

/**
 * Regression gradients computed over the 3 x 3 x 3 neighbourhood of every voxel.
 */
final class RegressionGradients extends AbstractGradientFunctionImpl {

	private final int[] index_offset;
	private final float _total_x_normalization;
	private final float _total_y_normalization;
	private final float _total_z_normalization;
	
	RegressionGradients(RegularGrid3i volume) {
		super(volume);
		
		// k = x + 3y + 9z, the same layout as the static tables.
		this.index_offset = new int[27];
		calculate_index_offsets();
		
		_total_x_normalization = 	_x_normalization * _normalization;
		_total_y_normalization = 	_y_normalization * _normalization;
		_total_z_normalization =	_z_normalization * _normalization;
	}
	
	private void calculate_index_offsets() {
		for (int z = 0; z < 3; z++) {
			for (int y = 0; y < 3; y++) {
				for (int x = 0; x < 3; x++) {
					int k = x + 3 * y + 9 * z;
					// For example, k = 0 is (-1,-1,-1), giving -1 - yoffset - zoffset. k = 13 is
					// the centre, giving 0.
					index_offset[k] = (x-1) + _offset_for_y_plus_1 * (y-1) + _offset_for_z_plus_1 * (z-1);
				}
			}
		} 
	}

	@Override
	public int get_filter_radius() {
		return 2;
	}
	
	
	@Override
	public void gradient_at(int index, Vector3f gradient_return) {
		gradient_return.set(0, 0, 0);
		for (int k = 0; k < 27; k++) {
			// The centre has weight 0 and zero coordinates, so it adds nothing.
			float f = weight_function[k] * _volume.get(index + index_offset[k]); 
			gradient_return.x += f * xk[k];
			gradient_return.y += f * yk[k];
			gradient_return.z += f * zk[k];
		}
		// Dividing by the weighted sum of squared coordinates makes this a least-squares slope,
		// scaled by the maximum voxel value.
		gradient_return.x *= _total_x_normalization;
		gradient_return.y *= _total_y_normalization;
		gradient_return.z *= _total_z_normalization;
	}

	/*
	 * First, the coordinates have to be calculated relative to their center voxel. 
	 * This means, for 3D coordinates the center voxel is located at [0, 0, 0]. 
	 * The x-, y- and z- coordinates can assume only the values -1, 0 and 1 in a 3× 3× 3 window.
	 */
	// single relative X coordinates
	private final static float[] xk = new float[27];
	// single relative Y coordinates
	private final static float[] yk = new float[27];
	// single relative Z coordinates
	private final static float[] zk = new float[27];

	/*
	 * each element of the window is weighted with its distance from the center,
	 * so the center voxel itself has weight 0.
	 */
	private final static float[] weight_function = new float[27];
	
	/**
	 * Set once in the static block below, before any instance exists.
	 */
	private static float _x_normalization = 0f;
	private static float _y_normalization = 0f;
	private static float _z_normalization = 0f;
	
	static {
		for (int z = 0; z < 3; z++)
			for (int y = 0; y < 3; y++)
				for (int x = 0; x < 3; x++) {
					int k = x + 3 * y + 9 * z;
					
					xk[k] = x-1;
					yk[k] = y-1;
					zk[k] = z-1;
					// The weight is the distance from the centre: 1 for face neighbours, √2 for
					// edge neighbours, √3 for corners.
					weight_function[k] = (float) Math.sqrt((x-1)*(x-1) + (y-1)*(y-1) + (z-1)*(z-1));
				}
		
		float x_normalization = 0f;
		float y_normalization = 0f;
		float z_normalization = 0f;
		
		for (int k = 0; k < 27; k++) {
			// 18 voxels have x = ±1. Each side contributes 1 + 4√2 + 4√3, so the sum is 2 + 8√2 +
			// 8√3 ≈ 27.17. The y and z sums are equal by symmetry.
			x_normalization += weight_function[k] * xk[k] * xk[k];
			y_normalization += weight_function[k] * yk[k] * yk[k];
			z_normalization += weight_function[k] * zk[k] * zk[k];
		}
		
		// Stored as reciprocals, about 0.0368, so gradient_at multiplies instead of dividing.
		_x_normalization = 1/x_normalization; 
		_y_normalization = 1/y_normalization;
		_z_normalization = 1/z_normalization;
	}

}
