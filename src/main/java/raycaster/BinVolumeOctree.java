package raycaster;

import java.util.Arrays;

import javax.vecmath.Color4f;

import misc.grid.RegularGrid3i;
import misc.grid.filter.FilterType;
import misc.grid.gradients.GradientFunctionType;

import org.apache.log4j.Logger;

/**
 * Binary hierarchy that tells whether a region of the volume may give a sample with an opacity
 * above 0. Level 0 splits the volume into bricks of BRICK_SIZE voxels per edge, and every further
 * level joins 2x2x2 nodes of the level below. A brick is marked when the value range of its voxels
 * and of the voxels within the filter and gradient radius around it hits an intensity with an
 * opacity above 0 in the "All Voxels" table, or when one of those voxels lies in a segment whose
 * transfer function is not transparent at the voxel's value.
 */
final class BinVolumeOctree
{
	private static final Logger logger = Logger.getLogger(BinVolumeOctree.class);

	static final int BRICK_SHIFT = 3;
	static final int BRICK_SIZE = 1 << BRICK_SHIFT;

	/**
	 * _levels[l] holds the nodes of level l, indexed x + nx * (y + ny * z).
	 */
	private final boolean[][] _levels;
	private final int[][] _dims;

	BinVolumeOctree(Color4f[] all_voxels_table, RegularGrid3i vc, SegmentInfoOctree segment_info)
	{
		// The radius the sampling may reach around a point: the largest filter kernel plus the
		// largest gradient kernel, since the octree does not know the chosen ones.
		int filter_radius = 0;
		for (FilterType type : FilterType.values())
			filter_radius = Math.max(filter_radius, type.get_filter_radius());
		int gradient_radius = 0;
		for (GradientFunctionType type : GradientFunctionType.values())
			gradient_radius = Math.max(gradient_radius, type.get_filter_radius());
		final int dilation = (filter_radius + gradient_radius + BRICK_SIZE - 1) / BRICK_SIZE;

		// opaque_count[i] = number of table entries below i with an opacity above 0
		final int[] opaque_count = new int[all_voxels_table.length + 1];
		for (int i = 0; i < all_voxels_table.length; i++)
			opaque_count[i + 1] = opaque_count[i] + (all_voxels_table[i].w > 0 ? 1 : 0);
		final int max_value = all_voxels_table.length - 1;

		final int dim_x = vc.get_dim_x(), dim_y = vc.get_dim_y(), dim_z = vc.get_dim_z();
		final int nx = Math.max(1, (dim_x + BRICK_SIZE - 1) >> BRICK_SHIFT);
		final int ny = Math.max(1, (dim_y + BRICK_SIZE - 1) >> BRICK_SHIFT);
		final int nz = Math.max(1, (dim_z + BRICK_SIZE - 1) >> BRICK_SHIFT);
		final int bricks = nx * ny * nz;

		final int[] min = new int[bricks];
		final int[] max = new int[bricks];
		final boolean[] in_segment = new boolean[bricks];
		Arrays.fill(min, Integer.MAX_VALUE);
		Arrays.fill(max, Integer.MIN_VALUE);

		for (int z = 0; z < dim_z; z++)
			for (int y = 0; y < dim_y; y++)
			{
				final int row = nx * ((y >> BRICK_SHIFT) + ny * (z >> BRICK_SHIFT));
				for (int x = 0; x < dim_x; x++)
				{
					final int b = row + (x >> BRICK_SHIFT);
					final int value = Math.min(Math.max(vc.get(x, y, z), 0), max_value);
					if (value < min[b])
						min[b] = value;
					if (value > max[b])
						max[b] = value;
					if (!in_segment[b] && segment_info.opacity_is_greater_than_zero_at(x, y, z, value))
						in_segment[b] = true;
				}
			}

		// level 0: dilate by the neighbouring bricks; outside the volume the padded grids read 0
		final boolean[] level0 = new boolean[bricks];
		for (int bz = 0; bz < nz; bz++)
			for (int by = 0; by < ny; by++)
				for (int bx = 0; bx < nx; bx++)
				{
					int lo = Integer.MAX_VALUE;
					int hi = Integer.MIN_VALUE;
					boolean segment = false;
					for (int z = bz - dilation; z <= bz + dilation; z++)
						for (int y = by - dilation; y <= by + dilation; y++)
							for (int x = bx - dilation; x <= bx + dilation; x++)
							{
								if (x < 0 || y < 0 || z < 0 || x >= nx || y >= ny || z >= nz)
								{
									lo = 0;
									continue;
								}
								final int b = x + nx * (y + ny * z);
								lo = Math.min(lo, min[b]);
								hi = Math.max(hi, max[b]);
								segment |= in_segment[b];
							}
					hi = Math.max(hi, lo);
					level0[bx + nx * (by + ny * bz)] = segment || opaque_count[hi + 1] - opaque_count[lo] > 0;
				}

		int level_count = 1;
		for (int n = Math.max(nx, Math.max(ny, nz)); n > 1; n = (n + 1) / 2)
			level_count++;
		_levels = new boolean[level_count][];
		_dims = new int[level_count][];
		_levels[0] = level0;
		_dims[0] = new int[] { nx, ny, nz };
		for (int l = 1; l < level_count; l++)
		{
			final int[] d = _dims[l - 1];
			final int[] n = { (d[0] + 1) / 2, (d[1] + 1) / 2, (d[2] + 1) / 2 };
			final boolean[] below = _levels[l - 1];
			final boolean[] level = new boolean[n[0] * n[1] * n[2]];
			for (int z = 0; z < d[2]; z++)
				for (int y = 0; y < d[1]; y++)
					for (int x = 0; x < d[0]; x++)
						if (below[x + d[0] * (y + d[1] * z)])
							level[(x >> 1) + n[0] * ((y >> 1) + n[1] * (z >> 1))] = true;
			_levels[l] = level;
			_dims[l] = n;
		}
		logger.debug("bin volume octree: " + nx + "x" + ny + "x" + nz + " bricks, " + level_count + " levels");
	}

	/**
	 * Returns the highest level whose node around voxel position (x, y, z) is empty, or -1 when
	 * the brick there is not empty. Positions are clamped to the volume.
	 */
	int empty_level_at(float x, float y, float z)
	{
		final int[] d0 = _dims[0];
		final int bx = clamp((int) Math.floor(x) >> BRICK_SHIFT, d0[0]);
		final int by = clamp((int) Math.floor(y) >> BRICK_SHIFT, d0[1]);
		final int bz = clamp((int) Math.floor(z) >> BRICK_SHIFT, d0[2]);
		for (int l = _levels.length - 1; l >= 0; l--)
		{
			final int[] d = _dims[l];
			if (!_levels[l][(bx >> l) + d[0] * ((by >> l) + d[1] * (bz >> l))])
				return l;
		}
		return -1;
	}

	private static int clamp(int v, int n)
	{
		return v < 0 ? 0 : (v >= n ? n - 1 : v);
	}
}
