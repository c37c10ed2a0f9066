/*
 * Central-difference gradient: each component is half the difference between the two neighbours
 * along that axis, times 1/maximum voxel value.
 */
package misc.grid.gradients;

import javax.vecmath.Vector3f;

import misc.grid.RegularGrid3i;

final class CentralDifferenceFunction extends AbstractGradientFunctionImpl {

	private final float _calculation_weight = 0.5f * _normalization;

	CentralDifferenceFunction(RegularGrid3i volume) {
		super(volume);
	}

	@Override
	public int get_filter_radius() {
		return 1;
	}
	
	@Override
	public void gradient_at(int index, Vector3f gradient_return) {
		// Reads one step either way on each axis through index ±1, ±y step and ±z step, which
		// matches the filter radius of 1.
		gradient_return.x = _calculation_weight * (_volume.get(index + 1) - _volume.get(index - 1));
		gradient_return.y = _calculation_weight * (_volume.get(index + _offset_for_y_plus_1) - _volume.get(index - _offset_for_y_plus_1));
		gradient_return.z = _calculation_weight * (_volume.get(index + _offset_for_z_plus_1) - _volume.get(index - _offset_for_z_plus_1));
	}

}
