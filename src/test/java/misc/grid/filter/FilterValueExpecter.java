package misc.grid.filter;

/**
 * The value a filter test expects at a sample position.
 */
public interface FilterValueExpecter
{
	public float expect_at(double x, double y, double z);
}
