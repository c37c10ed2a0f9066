package main.seggen;

import javax.vecmath.Vector3f;

import jgridmaker.GMPanel;

import main.MasterControl;
import main.Segment;
import main.seggen.levelset.DistanceFunction;

import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunction;
import misc.grid.gradients.GradientFunctionFactory;
import misc.grid.gradients.GradientFunctionType;

import settings.JDoubleOptionTextfield;
import settings.Settings;

/**
 * Active contour with edge stopping: the front grows with the speed g (1 - eps k), k being its
 * curvature and g = 1 / (1 + |grad I|^2 w) the edge stop, which is small where the image has
 * edges.
 */
public final class SegGenSnake extends SegGenLevelSet
{
	public static final String OPT_EDGE_WEIGHT = Settings.register_double_opt(SegGenSnake.class, "Edge Weight",
		"Weight w of the squared gradient length in the edge stop 1 / (1 + |grad I|^2 w); "
		+ "the gradient is divided by the largest voxel value", 1000.0);

	static
	{
		register_options(SegGenSnake.class);
	}

	/** Edge stop for each voxel of the level set arrays. */
	private double[] _g;

	private double _eps;

	public SegGenSnake(Segment seg)
	{
		super(seg);
	}

	@Override
	protected void init_speed(DistanceFunction phi, int slice)
	{
		RegularGrid3i vc = MasterControl.get_is().get_voxel_cube();
		GradientFunction gf = GradientFunctionFactory.create_gradient_function(vc,
			GradientFunctionType.CENTRAL_DIFFERENCES, GradientCachingMethod.ON_THE_FLY);
		int r = gf.get_filter_radius();
		double w = Settings.get_double_option(SegGenSnake.class, OPT_EDGE_WEIGHT);
		_eps = Settings.get_double_option(SegGenSnake.class, OPT_EPS);
		int dim_x = vc.get_dim_x();
		int dim_y = vc.get_dim_y();
		int dim_z = vc.get_dim_z();
		int[] min = phi.get_min();
		int[] max = phi.get_max();
		_g = new double[phi.get_dist().length];
		Vector3f gradient = new Vector3f();
		for (int z = min[2]; z <= max[2]; z++)
			for (int y = min[1]; y <= max[1]; y++)
				for (int x = min[0]; x <= max[0]; x++)
				{
					int iz = phi.is_3d() ? z : slice;
					// The gradient needs r voxels on every side; closer to the volume border the
					// edge stop stays 0 and the front halts there.
					if (x < r || y < r || iz < r || x >= dim_x - r || y >= dim_y - r || iz >= dim_z - r)
					{
						continue;
					}
					gf.gradient_at(x, y, iz, gradient);
					_g[x + (y + z * dim_y) * dim_x] = 1.0 / (1.0 + gradient.lengthSquared() * w);
				}
	}

	@Override
	protected double compute_speed(DistanceFunction phi, int x, int y, int z, int slice)
	{
		int dim_x = MasterControl.get_is().get_dim_x();
		int dim_y = MasterControl.get_is().get_dim_y();
		double g = _g[x + (y + z * dim_y) * dim_x];
		return phi.is_3d() ? phi.compute_speed3d(x, y, z, _eps, g) : phi.compute_speed2d(x, y, _eps, g);
	}

	@Override
	protected GMPanel create_model_options()
	{
		GMPanel gmp = new GMPanel();
		gmp.add("edge_weight", new JDoubleOptionTextfield(SegGenSnake.class, OPT_EDGE_WEIGHT, 6));
		gmp.set_layout(
			"<table cellpadding='2' border='0'>" +
			"  <tr>" +
			"    <td anchor='east'>Edge weight</td>" +
			"    <td anchor='west'>::edge_weight::</td>" +
			"  </tr>" +
			"</table>");
		return gmp;
	}

	@Override
	public String get_name()
	{
		return "SegGen Snake";
	}
}
