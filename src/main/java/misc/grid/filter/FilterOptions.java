package misc.grid.filter;

/**
 * Marker for the parameters of a filter type that has any (see CubicFilter.CubicFilterOptions).
 */
public interface FilterOptions
{
}
