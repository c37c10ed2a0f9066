package misc.grid.filter;

import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientFunction;

/**
 * Creates the filter of a FilterType. The options are read by CUBIC only, which needs
 * CubicFilter.CubicFilterOptions; the other types accept null.
 */
public class FilterFactory
{
	/**
	 * A filter that samples values only; its gradient methods must not be called.
	 */
	public static GridFilter create_grid_filter(RegularGrid3i volume, FilterType type, FilterOptions options)
	{
		return create_grid_and_gradient_filter(volume, null, type, options);
	}

	/**
	 * volume and gradient_function must share one index layout.
	 */
	public static GridAndGradientFilter create_grid_and_gradient_filter(RegularGrid3i volume,
			GradientFunction gradient_function, FilterType type, FilterOptions options)
	{
		switch (type)
		{
			case NEAREST_NEIGHBOUR:
				return new NearestNeighbourFilter(volume, gradient_function);
			case TRILINEAR:
				return new TrilinearFilter(volume, gradient_function);
			case CUBIC:
				return new CubicFilter(volume, gradient_function, (CubicFilter.CubicFilterOptions) options);
			case WINDOWED_SINC:
				return new WindowedSincFilter(volume, gradient_function);
			default:
				throw new IllegalArgumentException("unknown filter type " + type);
		}
	}
}
