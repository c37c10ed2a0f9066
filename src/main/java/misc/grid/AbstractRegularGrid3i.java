package misc.grid;

/**
 * Provides a basic implementation of a <code>RegularGrid3i</code>.
 * Do not instantiate. Inherit!
 * @see RegularGrid3i
 */
public abstract class AbstractRegularGrid3i implements RegularGrid3i
{
	// the coordinate offsets we need to calculate the array index
	// from the coordinates
	protected final int _offset_for_y_plus_1;
	protected final int _offset_for_z_plus_1;

	/** dimension_of_x (rows) */
	protected final int _dim_x;

	/** dimension_of_y (columns) */
	protected final int _dim_y;

	/** dimension_of_z */
	protected final int _dim_z;

	/** store the number of voxels in the cube */
	protected final int _number_of_voxels;

	/** the maximal possible data value stored in this grid */
	protected final int _max_voxel_value;


	/**
	 * Creates a 3D int field of the given dimensions.
	 * @param dim_x
	 * @param dim_y
	 * @param dim_z
	 * @param max_voxel_value the maximal possible value (useful for e.g. memory allocation).
	 */
	public AbstractRegularGrid3i ( final int dim_x, final int dim_y, final int dim_z,
			final int max_voxel_value
	) {
		this._dim_x = dim_x;
		this._dim_y = dim_y;
		this._dim_z = dim_z;

		// Layout is x fastest, then y, then z. For dims 5x10x15, a step in y is 5 entries and a
		// step in z is 50.
		this._offset_for_y_plus_1     = dim_x;
		this._offset_for_z_plus_1     = dim_x * dim_y;

		// The product must fit in an int: 1290^3 does, 1291^3 does not.
		this._number_of_voxels        = dim_x * dim_y * dim_z;

		this._max_voxel_value         = max_voxel_value;
	}


	// Returns the dimension for the x direction
	@Override
	public int get_dim_x () { return this._dim_x; }


	// Returns the dimension for the y direction
	@Override
	public int get_dim_y () { return this._dim_y; }


	// Returns the dimension for the z direction
	@Override
	public int get_dim_z () { return this._dim_z; }


	// Returns the number of voxels (dim_x * dim_y * dim_z)
	@Override
	public int get_number_of_voxels () { return this._number_of_voxels; }


	// Returns the (integer) value of the voxel at the given coordinates
	@Override
	public int get ( final int x, final int y, final int z ) {
		final int index_of_xyz = coordinates_to_index(x, y, z);
		return get(index_of_xyz);
	}


	// Returns the (integer) value of the voxel at the given index
	// @param index the index for the requested voxel
	@Override
	public abstract int get ( final int index );


	@Override
	// Converts the given coordinates into an index.
	public int coordinates_to_index ( final int x, final int y, final int z ) {
		// Example for dims 5x10x15: (2,3,4) gives 4*50 + 3*5 + 2 = 217. Nothing is bounds-checked,
		// so x = 5, y = 0 lands on the same index as x = 0, y = 1.
		return ( z * this._offset_for_z_plus_1 ) + ( y * this._offset_for_y_plus_1 ) + x;
	}


	/**
	 * Convenience method. Gets the number of voxels in a slice perpindicular to Z.
	 * @return (x_dim * y_dim)
	 */
	@Override
	public int get_img_size () {
		// This always equals _offset_for_z_plus_1.
		return (this._dim_x * this._dim_y);
	}


	// Returns the value for calculating the offset for the y +1 direction
	@Override
	public int get_index_offset_for_y_plus_1 () {
		return this._offset_for_y_plus_1;
	}


	// Returns the value for calculating the offset for the z +1 direction
	@Override
	public int get_index_offset_for_z_plus_1 () {
		return this._offset_for_z_plus_1;
	}


	// Returns the maximal possible value (useful for e.g. memory allocation).
	@Override
	public int get_max_voxel_value () {
		return this._max_voxel_value;
	}


}
// vim:ts=4:sw=4
