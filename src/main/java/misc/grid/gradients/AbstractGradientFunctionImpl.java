/*
 * Base for gradient functions that read neighbouring voxels directly: it stores the index steps
 * for y+1 and z+1 and a factor of 1/maximum voxel value that subclasses use to scale their
 * results.
 */
package misc.grid.gradients;

import misc.grid.RegularGrid3i;

abstract class AbstractGradientFunctionImpl extends AbstractGradientFunction implements GradientFunction {

	protected final int _offset_for_y_plus_1;
	protected final int _offset_for_z_plus_1;
	protected final float _normalization;
	
	AbstractGradientFunctionImpl(RegularGrid3i volume) {
		super(volume);
		_offset_for_y_plus_1 = volume.get_index_offset_for_y_plus_1();
		_offset_for_z_plus_1 = volume.get_index_offset_for_z_plus_1();
		_normalization = 1f/volume.get_max_voxel_value();
	}
}
