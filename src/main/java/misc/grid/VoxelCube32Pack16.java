/*
 * Mutable grid that packs two 16-bit unsigned voxel values into each int: an even index uses the
 * low half and an odd index the high half of slot index/2.
 */
package misc.grid;

public final class VoxelCube32Pack16 extends AbstractMutableRegularGrid3i
{
	public VoxelCube32Pack16(final int dim_x, final int dim_y, final int dim_z)
	{
		super(dim_x, dim_y, dim_z);
	}
	
	public VoxelCube32Pack16(RegularGrid3i rg3i)
	{
		super(rg3i);
	}
	
	@Override
	protected int get_data_size()
	{
		// Rounds up with one spare slot, e.g. 5 voxels need 3 ints and 4 voxels also get 3.
		return (get_number_of_voxels() / 2) + 1;
	}

	@Override
	public int get(int i)
	{		
		return (i & 1) == 0 ? _data[i >>> 1] & 0xFFFF : _data[i >>> 1] >>> 16;		
	}
	
	@Override
	public int get(int x, int y, int z)
	{
		int index_of_xyz = coordinates_to_index(x, y, z);
		int halfed_index = index_of_xyz >>> 1;
		return (index_of_xyz & 1) == 0 ? _data[halfed_index] & 0xFFFF : _data[halfed_index] >>> 16;
	}
		
	@Override
	public void set(int i, int value)
	{
		int i_halfed = i >>> 1;
		if((i & 1) == 0)
		{
			// Clears the low half before OR-ing, so value is expected to fit in 16 bits; a wider
			// value would reach into the odd neighbour's half.
			_data[i_halfed] &= ~0xFFFF;
			_data[i_halfed] |= value;
		}
		else
		{
			// Keeps the low half and replaces the high half.
			_data[i_halfed] &= 0xFFFF;
			_data[i_halfed] |= value << 16;
		}
	}
	
	@Override
	public void set(int x, int y, int z, int value)
	{
		int index_of_xyz = coordinates_to_index(x, y, z);
		int halfed_index = index_of_xyz >>> 1;
		if ((index_of_xyz & 1) == 0)
		{
			_data[halfed_index] &= ~0xFFFF;
			_data[halfed_index] |= value;
		}
		else
		{
			_data[halfed_index] &= 0xFFFF;
			_data[halfed_index] |= value << 16;
		}
	}
	
	@Override
	public void add(int i, int inc)
	{
		// Wraps modulo 65536, so 65535 plus 1 stores 0.
		int value = (get(i) + inc) & 0xFFFF;
		set(i, value);		
	}
}
