package misc.grid.gradients;

import javax.vecmath.Vector3f;

import misc.Voxel;
import misc.grid.RegularGrid3;

public interface GradientFunction extends RegularGrid3 {
	
	/**
	 * Writes into gradient_return instead of allocating. index is a flat grid index, as returned
	 * by coordinates_to_index.
	 */
	public void gradient_at(int index, Vector3f gradient_return);
	
	public void gradient_at(int x, int y, int z, Vector3f gradient_return);

	public void gradient_at(Voxel v, Vector3f gradient_return);
	
	/**
	 * The filter size is the length (in voxels) in all directions 
	 * around one point that are used to approximate the gradient at that point.
	 * @return filter_size
	 */
	public int get_filter_radius();
}
