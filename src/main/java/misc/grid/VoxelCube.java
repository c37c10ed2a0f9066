/*
 * Mutable grid that stores one int per voxel, so a linear index is used directly as the array
 * position.
 */
package misc.grid;

public final class VoxelCube extends AbstractMutableRegularGrid3i
{
	public VoxelCube(final int dim_x, final int dim_y, final int dim_z)
	{
		super(dim_x, dim_y, dim_z);
	}
	
	public VoxelCube(final int dim_x, final int dim_y, final int dim_z, final int max_voxel_value)
	{
		super(dim_x, dim_y, dim_z, max_voxel_value);
	}
	
	public VoxelCube(RegularGrid3i rg3i)
	{
		super(rg3i);
	}
	
	@Override
	protected int get_data_size()
	{
		// One array slot per voxel, e.g. a 2×3×4 grid gives 24 slots.
		return _dim_x * _dim_y * _dim_z;
	}

	@Override
	public int get(int i)
	{
		return _data[i];
	}
	
	@Override
	public void set(int i, int value)
	{
		_data[i] = value;		
	}
	
	@Override
	public void add(int i, int inc)
	{
		_data[i] += inc;		
	}
}
