/*
 * Shared tests for any RegularGrid3i: a subclass passes a grid to the constructor, which records
 * its dimensions and strides as the expected values for the voxel count and the index mapping.
 */
package misc.grid;

import junit.framework.Assert;

import org.junit.Test;

public abstract class RegularGrid3iAbstractTest
{
	protected final int _x_size;
	protected final int _y_size;
	protected final int _z_size;
	protected final int _number_of_voxels;
	protected final int _index_offset_for_y_plus_1;
	protected final int _index_offset_for_z_plus_1;
	private RegularGrid3i _grid;
	
	public RegularGrid3iAbstractTest(RegularGrid3i grid)
	{
		_grid = grid;
		_x_size = grid.get_dim_x();
		_y_size = grid.get_dim_y();
		_z_size = grid.get_dim_z();
		// The product of the dimensions gives an expectation independent of get_number_of_voxels,
		// e.g. 2×3×4 = 24.
		_number_of_voxels = _x_size * _y_size * _z_size;
		_index_offset_for_y_plus_1 = grid.get_index_offset_for_y_plus_1();
		_index_offset_for_z_plus_1 = grid.get_index_offset_for_z_plus_1();
	}

	@Test
	public void testGetNumberOfVoxels()
	{
		Assert.assertEquals(_number_of_voxels, _grid.get_number_of_voxels());
	}
	
	@Test
	public void testCoordinateToIndex()
	{
		// Assumes an unpadded layout that starts at 0 with x fastest; the last voxel of a 2×3×4
		// grid must map to 23.
		Assert.assertEquals(0, _grid.coordinates_to_index(0,0,0));
		Assert.assertEquals(1, _grid.coordinates_to_index(1,0,0));
		Assert.assertEquals(_index_offset_for_y_plus_1, _grid.coordinates_to_index(0,1,0));
		Assert.assertEquals(_index_offset_for_z_plus_1, _grid.coordinates_to_index(0,0,1));
		Assert.assertEquals(_number_of_voxels-1, _grid.coordinates_to_index(_x_size-1, _y_size-1, _z_size-1));
	}
}
