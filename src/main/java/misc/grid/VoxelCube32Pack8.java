/*
 * Mutable grid that packs four 8-bit unsigned voxel values into each int, using byte i&3 of slot
 * i>>>2, lowest byte first.
 */
package misc.grid;

public final class VoxelCube32Pack8 extends AbstractMutableRegularGrid3i
{
	public VoxelCube32Pack8(final int dim_x, final int dim_y, final int dim_z)
	{
		super(dim_x, dim_y, dim_z);
	}

	public VoxelCube32Pack8(RegularGrid3i rg3i)
	{
		super(rg3i);
	}

	@Override
	protected int get_data_size()
	{
		// One int per four voxels plus a spare, e.g. 24 voxels take 7 ints.
		return (get_number_of_voxels() / 4) + 1;
	}

	@Override
	public int get(int i)
	{
		int i_divied_by_4 = i >>> 2;
		switch (i&3)
		{
			case 0: return (_data[i_divied_by_4] & 0xFF);
			case 1: return (_data[i_divied_by_4] & 0xFF00) >>> 8;
			case 2: return (_data[i_divied_by_4] & 0xFF0000) >>> 16;
			// The unsigned shift keeps the top byte in 0..255 instead of sign-extending it.
			default: return (_data[i_divied_by_4] & 0xFF000000) >>> 24;
		}
	}

	@Override
	public void set(int i, int value)
	{
		int i_divied_by_4 = i >>> 2;
		switch (i&3)
		{
			case 0:
				_data[i_divied_by_4] &= ~0xFF;
				// Values are expected to fit in 8 bits, because the OR is not masked.
				_data[i_divied_by_4] |= value;
				break;
			case 1:
				_data[i_divied_by_4] &= ~0xFF00;
				_data[i_divied_by_4] |= value << 8;
				break;
			case 2:
				_data[i_divied_by_4] &= ~0xFF0000;
				_data[i_divied_by_4] |= value << 16;
				break;
			default:
				// Keeps the lower three bytes and replaces the top one.
				_data[i_divied_by_4] &= 0xFFFFFF;
				_data[i_divied_by_4] |= value << 24;
				break;
		}
	}

	@Override
	public void add(final int i, final int inc)
	{
		// Wraps modulo 256, so 255 plus 1 stores 0.
		final int value = (get(i) + inc) & 0xFF;
		set(i, value);	
	}
}
