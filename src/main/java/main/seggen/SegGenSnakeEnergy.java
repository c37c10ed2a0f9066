/*
 * Holds a scaled copy of the box's image values, the region means and the option values read from
 * Settings, and builds the front speed from them. init_speed reads the options and fills _value.
 * update_speed_data recounts the inside and outside means from the current sign of phi, and
 * compute_speed combines those means with _value and the neighbouring phi values. Both later
 * methods index _value, so init_speed must run before them.
 */
package main.seggen;

import jgridmaker.GMPanel;

import main.MasterControl;
import main.Segment;
import main.seggen.levelset.DistanceFunction;

import misc.grid.RegularGrid3i;

import settings.JDoubleOptionTextfield;
import settings.Settings;

/**
 * Active contour driven by a region energy (after Chan and Vese): a voxel joins the inside when
 * its value is closer to the inside mean than to the outside mean, weighted by the two options,
 * and the curvature term keeps the front smooth. Values are scaled to 0..1 over the box.
 */
public final class SegGenSnakeEnergy extends SegGenLevelSet
{
	public static final String OPT_WEIGHT_INSIDE = Settings.register_double_opt(SegGenSnakeEnergy.class,
		"Inside Weight", "Weight of the squared difference to the mean value inside", 1.0);
	public static final String OPT_WEIGHT_OUTSIDE = Settings.register_double_opt(SegGenSnakeEnergy.class,
		"Outside Weight", "Weight of the squared difference to the mean value outside", 1.0);

	static
	{
		register_options(SegGenSnakeEnergy.class);
	}

	/** Scaled image value for each voxel of the level set arrays. */
	private double[] _value;

	private double _mean_inside, _mean_outside;
	private double _weight_inside, _weight_outside, _eps;

	public SegGenSnakeEnergy(Segment seg)
	{
		super(seg);
	}

	@Override
	protected void init_speed(DistanceFunction phi, int slice)
	{
		RegularGrid3i vc = MasterControl.get_is().get_voxel_cube();
		_weight_inside = Settings.get_double_option(SegGenSnakeEnergy.class, OPT_WEIGHT_INSIDE);
		_weight_outside = Settings.get_double_option(SegGenSnakeEnergy.class, OPT_WEIGHT_OUTSIDE);
		_eps = Settings.get_double_option(SegGenSnakeEnergy.class, OPT_EPS);
		int[] min = phi.get_min();
		int[] max = phi.get_max();
		int dim_x = vc.get_dim_x();
		int dim_y = vc.get_dim_y();
		_value = new double[phi.get_dist().length];
		// Starting at the opposite extremes lets the first voxel set both bounds.
		int low = Integer.MAX_VALUE;
		int high = Integer.MIN_VALUE;
		for (int z = min[2]; z <= max[2]; z++)
			for (int y = min[1]; y <= max[1]; y++)
				for (int x = min[0]; x <= max[0]; x++)
				{
					// In 2D the image is read at the given slice, while the array below is still
					// indexed by the loop's z.
					int v = vc.get(x, y, phi.is_3d() ? z : slice);
					_value[x + (y + z * dim_y) * dim_x] = v;
					low = Math.min(low, v);
					high = Math.max(high, v);
				}
		// The floor of 1 keeps a uniform box from dividing by zero; all its values then scale to
		// 0. For example, values 100 to 300 give range 200, so 200 maps to 0.5.
		double range = Math.max(1, high - low);
		for (int z = min[2]; z <= max[2]; z++)
			for (int y = min[1]; y <= max[1]; y++)
				for (int x = min[0]; x <= max[0]; x++)
				{
					int pos = x + (y + z * dim_y) * dim_x;
					_value[pos] = (_value[pos] - low) / range;
				}
	}

	/**
	 * The mean values inside (phi < 0) and outside the front, over the box.
	 */
	@Override
	protected void update_speed_data(DistanceFunction phi, int slice)
	{
		int[] min = phi.get_min();
		int[] max = phi.get_max();
		int dim_x = MasterControl.get_is().get_dim_x();
		int dim_y = MasterControl.get_is().get_dim_y();
		double sum_inside = 0.0, sum_outside = 0.0;
		int n_inside = 0, n_outside = 0;
		for (int z = min[2]; z <= max[2]; z++)
			for (int y = min[1]; y <= max[1]; y++)
				for (int x = min[0]; x <= max[0]; x++)
				{
					double v = _value[x + (y + z * dim_y) * dim_x];
					if (phi.get_dist(x, y, z) < 0.0)
					{
						sum_inside += v;
						n_inside++;
					}
					else
					{
						sum_outside += v;
						n_outside++;
					}
				}
		// An empty region gets mean 0 rather than NaN.
		_mean_inside = n_inside == 0 ? 0.0 : sum_inside / n_inside;
		_mean_outside = n_outside == 0 ? 0.0 : sum_outside / n_outside;
	}

	/**
	 * F |grad phi| - eps k |grad phi|, with the region force F upwind: forward or backward
	 * differences, as the front moves out or in.
	 */
	@Override
	protected double compute_speed(DistanceFunction phi, int x, int y, int z, int slice)
	{
		int dim_x = MasterControl.get_is().get_dim_x();
		int dim_y = MasterControl.get_is().get_dim_y();
		double v = _value[x + (y + z * dim_y) * dim_x];
		// Positive f means v is closer, after weighting, to the inside mean, so the front moves
		// out over this voxel. For example, v 0.8 with inside mean 0.9, outside mean 0.2 and both
		// weights 1 gives f = 0.36 - 0.01 = 0.35.
		double f = _weight_outside * (v - _mean_outside) * (v - _mean_outside)
			- _weight_inside * (v - _mean_inside) * (v - _mean_inside);

		double p = phi.get_dist(x, y, z);
		// The z entries stay 0 in 2D, so they add nothing to either sum.
		double[] back = { p - phi.get_dist(x - 1, y, z), p - phi.get_dist(x, y - 1, z), 0.0 };
		double[] front = { phi.get_dist(x + 1, y, z) - p, phi.get_dist(x, y + 1, z) - p, 0.0 };
		if (phi.is_3d())
		{
			back[2] = p - phi.get_dist(x, y, z - 1);
			front[2] = phi.get_dist(x, y, z + 1) - p;
		}
		double upwind = 0.0, central = 0.0;
		for (int i = 0; i < 3; i++)
		{
			// For positive f only positive backward and negative forward differences count; for f
			// at or below 0 the signs flip.
			double b = f > 0.0 ? Math.max(back[i], 0.0) : Math.min(back[i], 0.0);
			double a = f > 0.0 ? Math.min(front[i], 0.0) : Math.max(front[i], 0.0);
			upwind += b * b + a * a;
			// The central difference is the mean of the two one-sided ones, squared.
			central += 0.25 * (back[i] + front[i]) * (back[i] + front[i]);
		}
		double k = phi.is_3d() ? phi.compute_curvature3d(x, y, z) : phi.compute_curvature2d(x, y);
		// The curvature term uses the central gradient length, since it does not depend on the
		// direction of f.
		return f * Math.sqrt(upwind) - _eps * k * Math.sqrt(central);
	}

	@Override
	protected GMPanel create_model_options()
	{
		GMPanel gmp = new GMPanel();
		gmp.add("weight_inside", new JDoubleOptionTextfield(SegGenSnakeEnergy.class, OPT_WEIGHT_INSIDE, 5));
		gmp.add("weight_outside", new JDoubleOptionTextfield(SegGenSnakeEnergy.class, OPT_WEIGHT_OUTSIDE, 5));
		gmp.set_layout(
			"<table cellpadding='2' border='0'>" +
			"  <tr>" +
			"    <td anchor='east'>Inside weight</td>" +
			"    <td anchor='west'>::weight_inside::</td>" +
			"  </tr>" +
			"<tr>" +
			"    <td anchor='east'>Outside weight</td>" +
			"    <td anchor='west'>::weight_outside::</td>" +
			"  </tr>" +
			"</table>");
		return gmp;
	}

	@Override
	public String get_name()
	{
		return "SegGen Snake Energy";
	}
}
