package misc.grid.filter;

/**
 * The sampling filters of a grid. The first constant is the default choice of the GUI. toString()
 * is the constant's name, because settings files store that text and read it back with
 * Enum.valueOf.
 */
public enum FilterType
{
	NEAREST_NEIGHBOUR(0),
	TRILINEAR(1),
	CUBIC(2),
	WINDOWED_SINC(2);

	/**
	 * Number of voxels the filter reads beyond the truncated sample position; grids are padded by
	 * it.
	 */
	private final int _filter_radius;

	private FilterType(int filter_radius)
	{
		_filter_radius = filter_radius;
	}

	public int get_filter_radius()
	{
		return _filter_radius;
	}

	@Override
	public String toString()
	{
		return name();
	}
}
