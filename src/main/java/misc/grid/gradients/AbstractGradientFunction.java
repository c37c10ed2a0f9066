/*
 * Adapts a RegularGrid3i into the base of a gradient function: every grid query (dimensions, voxel
 * count, maximum value, index conversion, index steps, image size) is passed on to the wrapped
 * volume. The coordinate and Voxel forms of gradient_at turn their input into a linear index and
 * call the index form, which each subclass supplies, so an implementation only has to handle
 * indices.
 */
package misc.grid.gradients;

import javax.vecmath.Vector3f;

import misc.Voxel;
import misc.grid.RegularGrid3i;

public abstract class AbstractGradientFunction implements GradientFunction {

	protected final RegularGrid3i _volume;
	
	/**
	 * Read once at construction, while get_number_of_voxels asks the volume again on each call.
	 */
	protected final int _number_of_voxels;
	
	public AbstractGradientFunction(RegularGrid3i volume) {
		this._volume = volume;
		_number_of_voxels = volume.get_number_of_voxels();
	}
	
	@Override
	public void gradient_at(int x, int y, int z, Vector3f gradient_return) {
		// The volume maps coordinates to an index, so any padding or layout it uses is applied
		// before the index form of gradient_at runs.
		int index = _volume.coordinates_to_index(x, y, z);
		gradient_at(index, gradient_return);
	}
	
	@Override
	public void gradient_at(Voxel v, Vector3f gradient_return) {
		gradient_at(v._x, v._y, v._z, gradient_return);
	}
	
	@Override
	public int get_dim_x() {
		return _volume.get_dim_x();
	}
	
	@Override
	public int get_dim_y() {
		return _volume.get_dim_y();
	}
	
	@Override
	public int get_dim_z() {
		return _volume.get_dim_z();
	}
	
	@Override
	public int get_max_voxel_value() {
		return _volume.get_max_voxel_value();
	}
	
	@Override
	public int get_number_of_voxels() {
		return _volume.get_number_of_voxels();
	}

	@Override
	public int coordinates_to_index(int x, int y, int z) {
		return _volume.coordinates_to_index(x, y, z);
	}

	@Override
	public int get_index_offset_for_y_plus_1() {
		return _volume.get_index_offset_for_y_plus_1();
	}

	@Override
	public int get_index_offset_for_z_plus_1() {
		return _volume.get_index_offset_for_z_plus_1();
	}

	@Override
	public int get_img_size() {
		return _volume.get_img_size();
	}

}
