/*
 * Presents a wrapped grid as if it were surrounded by a border of padding voxels on every side.
 * Linear indices cover the enlarged box with x fastest, then y, then z. coordinates_to_index maps
 * coordinates, which may go as low as -padding, into that box, and get(int) decodes an index back
 * to coordinates. get(int) returns 0 for any position in the border and otherwise reads the
 * wrapped grid by coordinates.
 */
package misc.grid;

public class PaddedRegularGrid3i extends AbstractRegularGrid3i
{
	private final RegularGrid3i _grid;
	private final int _padding;
	private final int _padding_y_offset;
	private final int _padding_z_offset;
	
	public PaddedRegularGrid3i(RegularGrid3i grid, int padding)
	{
		super(grid.get_dim_x(), grid.get_dim_y(), grid.get_dim_z(), grid.get_max_voxel_value());
		_grid = grid;
		_padding = padding;
		// These are the strides of the padded box: for dims 2×3×4 and padding 2, the y stride is
		// 2+4=6 and the z stride is (3+4)*6=42.
		_padding_y_offset = ( _dim_x + (2*padding) );
		_padding_z_offset = ( _dim_y + (2*padding) ) * _padding_y_offset;
	}
	
	@Override
	public int coordinates_to_index(int x, int y, int z)
	{
		return ((x + _padding) + (y + _padding) * _padding_y_offset + (z + _padding) * _padding_z_offset);
	}
	
	@Override
	public int get(int index)
	{
		// With those strides, index 98 gives x=98%6-2=0, y=(98%42)/6-2=0 and z=98/42-2=0, which is
		// voxel (0,0,0).
		int x = (index % _padding_y_offset) - _padding;
		if (!coordinate_is_in_valid_region(x, _dim_x))
		{
			return 0;
		}
		index -= x;
		int y = (index % _padding_z_offset) / _padding_y_offset - _padding;
		if (!coordinate_is_in_valid_region(y, _dim_y))
		{
			return 0;
		}
		index -= y;
		int z = (index / _padding_z_offset) - _padding;
		if (!coordinate_is_in_valid_region(z, _dim_z))
		{
			return 0;
		}
		return _grid.get(x, y, z);
	}
	
	private boolean coordinate_is_in_valid_region(int coordinate, int dim)
	{
		if (coordinate >= 0 && coordinate < dim)
		{
			return true;
		}
		return false;
	}
	
	private boolean coordinates_are_in_valid_region(int x, int y, int z)
	{
		if ( coordinate_is_in_valid_region(x, _dim_x) &&
			 coordinate_is_in_valid_region(y, _dim_y) && 
			 coordinate_is_in_valid_region(z, _dim_z) )
		{
			return true;
		}
		return false;
	}
	
	@Override
	public int get(int x, int y, int z)
	{
		// Coordinates inside the data read the wrapped grid; anything else falls back to the
		// inherited get.
		if (coordinates_are_in_valid_region(x,y,z))
		{
			return _grid.get(x,y,z);
		}
		else
		{
			return super.get(x,y,z);
		}
	}
	
	@Override
	public int get_index_offset_for_y_plus_1()
	{
		return _padding_y_offset;
	}
	
	@Override
	public int get_index_offset_for_z_plus_1()
	{
		return _padding_z_offset;
	}
}
