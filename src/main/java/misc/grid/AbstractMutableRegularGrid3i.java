package misc.grid;

import java.util.Arrays;

import main.MasterControl;

/**
 * Provides a basic implementation of a <code>MutableRegularGrid3i</code>.
 * @see MutableRegularGrid3i
 */
public abstract class AbstractMutableRegularGrid3i extends AbstractRegularGrid3i
implements MutableRegularGrid3i
{
	/**
	 * Holds the actual integers.
	 */
	protected final int[] _data;


	/**
	 * Creates a 3D int field of the given dimensions.
	 * @param dim_x
	 * @param dim_y
	 * @param dim_z
	 * @param max_voxel_value the maximal possible value (useful for e.g. memory allocation).
	 */
	public AbstractMutableRegularGrid3i ( final int dim_x, final int dim_y, final int dim_z, final int max_voxel_value ) {
		super(dim_x, dim_y, dim_z, max_voxel_value);
		// get_data_size() is overridable and runs here, before any subclass field initialisers, so
		// a subclass may size the array only from the dimensions and max value held by the
		// superclass.
		_data = new int[get_data_size()];
	}


	/**
	 * Creates a 3D int field of the given dimensions; the maximal voxel value
	 * is derived from the globally configured voxel value range.
	 */
	public AbstractMutableRegularGrid3i ( final int dim_x, final int dim_y, final int dim_z ) {
		// The range is a count of values, so the maximum is one less: a range of 256 gives 255.
		this(dim_x, dim_y, dim_z, MasterControl.get_is().get_voxel_value_range() - 1);
	}


	/** Copy constructor. */
	public AbstractMutableRegularGrid3i ( final RegularGrid3i grid ) {
		this( grid.get_dim_x(), grid.get_dim_y(), grid.get_dim_z(),
				grid.get_max_voxel_value()
		    );
		// The raw array is copied only between grids of the same concrete class, because each
		// subclass chooses its own array size and encoding. Any other source is copied voxel by
		// voxel through get() and set().
		if ( ( grid.getClass() != this.getClass() ) || ! ( grid instanceof AbstractMutableRegularGrid3i ) ) {
			final int voxel_num = this.get_number_of_voxels();
			for (int i=0; i < voxel_num; i++) {
				final int value_at_i = grid.get(i);
				set(i, value_at_i);
			}
		} else {
			// Same class and same dimensions mean the source array has exactly this._data.length
			// entries.
			System.arraycopy(                 // is this really quicker than using clone()? *g*
					((AbstractMutableRegularGrid3i) grid).get_data(),
					0, this._data, 0, this._data.length
			);
		}
	}


	/**
	 * Returns the length of the data array.
	 * @return
	 */
	protected abstract int get_data_size ();


	@Override
	public void clear () {
		Arrays.fill(this._data, 0);
	}


	@Override
	public abstract void set ( final int index, final int value );


	/** @see MutableRegularGrid3i#set(int, int) */
	@Override
	public void set ( final int x, final int y, final int z, final int value ) {
		// There is no bounds check, so out-of-range coordinates can address another voxel.
		final int index_of_xyz = coordinates_to_index(x, y, z);
		set(index_of_xyz, value);
	}


	@Override
	public abstract void add ( final int index, final int inc );


	/** @see misc.grid.MutableRegularGrid3i#add(int, int) */
	@Override
	public void add ( final int x, final int y, final int z, final int inc ) {
		final int index = coordinates_to_index(x, y, z);
		add(index, inc);
	}


	/**
	 * WARNING: Do not change the returned array!
	 * Hint: Your are allowed to clone() or copy it.
	 * @return the data array
	 */
	int[] get_data () { return this._data; }


}
// vim:ts=4:sw=4
