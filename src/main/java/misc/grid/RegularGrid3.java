/*
 * Read-only description of a three-dimensional voxel grid: its dimensions, sizes and value range,
 * and how x, y, z map to a linear index with its y and z strides.
 */
package misc.grid;

public interface RegularGrid3
{
	public abstract int get_dim_x();

	public abstract int get_dim_y();

	public abstract int get_dim_z();

	public abstract int get_img_size();

	public abstract int get_number_of_voxels();

	public abstract int get_max_voxel_value();

	public abstract int get_index_offset_for_y_plus_1();

	public abstract int get_index_offset_for_z_plus_1();

	public abstract int coordinates_to_index(final int x, final int y, final int z);	
}
