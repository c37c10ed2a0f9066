/*
 * Checks PaddedRegularGrid3i over a 2×3×4 grid with padding 2 whose voxels hold 1 to 24 in linear
 * order. The tests confirm that the padded index space is contiguous and that data voxels read
 * back through both the index path and the coordinate path. They also check that corner padding
 * reads as 0. The inherited base tests run against a separate zero-filled padded grid passed to
 * the parent constructor, which also supplies the strides used here.
 */
package misc.grid;

import junit.framework.Assert;

import org.junit.Test;

public class PaddedRegularGrid3iTest extends RegularGrid3iAbstractTest
{
	private final int _dim_x = 2;
	private final int _dim_y = 3;
	private final int _dim_z = 4;
	private final int _padding = 2;
	private final RegularGrid3i _padded_grid;
	private final MutableRegularGrid3i _grid = new VoxelCube(_dim_x, _dim_y, _dim_z, 0);
	
	public PaddedRegularGrid3iTest()
	{
		// The literals repeat the field values because instance fields cannot be referenced in the
		// arguments of an explicit super call; this grid gives the parent its dimensions and its
		// strides (6 and 42).
		super( new PaddedRegularGrid3i(new VoxelCube(2, 3, 4, 0), 2) );
		for (int i = 0; i < _grid.get_number_of_voxels(); i++)
		{
			// Storing i+1 keeps every data value nonzero, so a 0 can only come from the padding.
			_grid.set(i, i+1);
		}
		_padded_grid = new PaddedRegularGrid3i(_grid, _padding);
	}
	
	@Test
	public void test_coordinates_to_index()
	{
		int i = 0;
		// The bounds span -padding to dim+padding-1 on each axis, 6×7×8 = 336 positions, and each
		// position must map to the next index, which proves the order is contiguous with x
		// fastest.
		for (int z = -2; z < 6; z++)
		{
			for (int y = -2; y < 5; y++)
			{
				for (int x = -2; x < 4; x++)
				{
					Assert.assertEquals(i, _padded_grid.coordinates_to_index(x, y, z));
					i++;
				}
			}
		}
	}
	
	@Test
	public void test_get_index_for_non_padding_indexes()
	{
		// The expected values assume the wrapped grid's linear order is x fastest, then y, then z,
		// matching the fill in the constructor.
		int i = 1;
		for (int z = 0; z < 4; z++)
		{
			for (int y = 0; y < 3; y++)
			{
				for (int x = 0; x < 2; x++)
				{
					int index = _padded_grid.coordinates_to_index(x, y, z);
					Assert.assertEquals(i, _padded_grid.get(index));
					i++;
				}
			}
		}
	}
	
	@Test
	public void test_get_index_for_padding_indexes()
	{
		// Each probed position lies outside the data on all three axes, so only the corner blocks
		// of the padding are covered.
		for (int x = -2; x < 0; x++)
		{
			for (int y = -2; y < 0; y++)
			{
				Assert.assertEquals(0, calculate_index_and_get(x,y,-2));
				Assert.assertEquals(0, calculate_index_and_get(x,y,-1));
				Assert.assertEquals(0, calculate_index_and_get(x,y,4));
				Assert.assertEquals(0, calculate_index_and_get(x,y,5));
			}
		}
		
		for (int y = -2; y < 0; y++)
		{
			for (int z = -2; z < 0; z++)
			{
				Assert.assertEquals(0, calculate_index_and_get(-2,y,z));
				Assert.assertEquals(0, calculate_index_and_get(-1,y,z));
				Assert.assertEquals(0, calculate_index_and_get(2,y,z));
				Assert.assertEquals(0, calculate_index_and_get(3,y,z));
			}
		}
		
		for (int x = -2; x < 0; x++)
		{
			for (int z = -2; z < 0; z++)
			{
				Assert.assertEquals(0, calculate_index_and_get(x,-2,z));
				Assert.assertEquals(0, calculate_index_and_get(x,-1,z));
				Assert.assertEquals(0, calculate_index_and_get(x,4,z));
				// y = 3 is the first padding row past dim_y.
				Assert.assertEquals(0, calculate_index_and_get(x,3,z));
			}
		}	
	}
	
	/**
	 * Goes through coordinates_to_index and get(int), which exercises the index-decoding path
	 * rather than get(x,y,z).
	 */
	private int calculate_index_and_get(int x, int y, int z)
	{
		int index = _padded_grid.coordinates_to_index(x,y,z);		
		return _padded_grid.get(index);
	}
	
	
	@Test
	public void test_get_xyz_for_non_padding_indexes()
	{
		int i = 1;
		for (int z = 0; z < 4; z++)
		{
			for (int y = 0; y < 3; y++)
			{
				for (int x = 0; x < 2; x++)
				{
					Assert.assertEquals(i, _padded_grid.get(x, y, z));
					i++;
				}
			}
		}
	}
	
	@Test
	public void test_get_xyz_for_padding_indexes()
	{
		// Probes the same corner positions as the index test, but through get(x,y,z), which hands
		// non-data coordinates to the inherited get.
		for (int x = -2; x < 0; x++)
		{
			for (int y = -2; y < 0; y++)
			{
				Assert.assertEquals(0, _padded_grid.get(x,y,-2));
				Assert.assertEquals(0, _padded_grid.get(x,y,-1));
				Assert.assertEquals(0, _padded_grid.get(x,y,4));
				Assert.assertEquals(0, _padded_grid.get(x,y,5));
			}
		}
		
		for (int y = -2; y < 0; y++)
		{
			for (int z = -2; z < 0; z++)
			{
				Assert.assertEquals(0, _padded_grid.get(-2,y,z));
				Assert.assertEquals(0, _padded_grid.get(-1,y,z));
				Assert.assertEquals(0, _padded_grid.get(2,y,z));
				Assert.assertEquals(0, _padded_grid.get(3,y,z));
			}
		}
		
		for (int x = -2; x < 0; x++)
		{
			for (int z = -2; z < 0; z++)
			{
				Assert.assertEquals(0, _padded_grid.get(x,-2,z));
				Assert.assertEquals(0, _padded_grid.get(x,-1,z));
				Assert.assertEquals(0, _padded_grid.get(x,4,z));
				Assert.assertEquals(0, _padded_grid.get(x,3,z));
			}
		}	
	}
	
	
	/**
	 * Replaces the parent's check because in the padded layout (0,0,0) maps to 2+2*6+2*42 = 98,
	 * not 0; the steps from there must still match the strides.
	 */
	@Override
	@Test
	public void testCoordinateToIndex()
	{
		Assert.assertEquals(0, _padded_grid.coordinates_to_index(-2,-2,-2));
		int index_of_zero = _padded_grid.coordinates_to_index(0,0,0);
		Assert.assertEquals(index_of_zero + 1, _padded_grid.coordinates_to_index(1,0,0));
		Assert.assertEquals(index_of_zero + _index_offset_for_y_plus_1, _padded_grid.coordinates_to_index(0,1,0));
		Assert.assertEquals(index_of_zero + _index_offset_for_z_plus_1, _padded_grid.coordinates_to_index(0,0,1));
	}
}
