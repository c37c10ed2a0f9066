package misc.grid.filter;

import javax.vecmath.Point3f;

/**
 * Samples the values of a grid at non-integer voxel coordinates.
 */
public interface GridFilter
{
	public int get_filter_radius();

	public float sample_grid_value_at(float x, float y, float z);

	public float sample_grid_value_at(Point3f p);
}
