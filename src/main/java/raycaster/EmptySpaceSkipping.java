package raycaster;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Walks the ray through the nodes of a BinVolumeOctree and renders only the stretches inside
 * non-empty bricks. Neighbouring non-empty bricks are joined into one interval. RenderContext
 * places the samples on multiples of the sample distance from the eye, so the samples taken are
 * the same as when the whole interval is rendered at once.
 */
final class EmptySpaceSkipping implements RayStrategy
{
	/**
	 * Step past a node border, in voxels, so the next lookup lands in the following node.
	 */
	private static final float EPSILON = 1e-3f;

	private final BinVolumeOctree _bvo;
	private final Point3f _p = new Point3f();

	EmptySpaceSkipping(BinVolumeOctree bvo)
	{
		_bvo = bvo;
	}

	@Override
	public void cast_ray(Ray ray, float t0, float t1)
	{
		final Vector3f dir = ray.get_dir();
		final Point3f base = ray.get_base();
		float run_start = Float.NaN;
		float t = t0;
		while (t < t1)
		{
			ray.eval(t + EPSILON, _p);
			final int level = _bvo.empty_level_at(_p.x, _p.y, _p.z);
			final float size = BinVolumeOctree.BRICK_SIZE << Math.max(level, 0);

			float t_exit = Float.POSITIVE_INFINITY;
			t_exit = Math.min(t_exit, exit(base.x, dir.x, _p.x, size));
			t_exit = Math.min(t_exit, exit(base.y, dir.y, _p.y, size));
			t_exit = Math.min(t_exit, exit(base.z, dir.z, _p.z, size));
			t_exit = Math.max(t_exit, t + EPSILON);

			if (level < 0)
			{
				if (Float.isNaN(run_start))
					run_start = t;
			}
			else if (!Float.isNaN(run_start))
			{
				ray.render_interval(run_start, t);
				run_start = Float.NaN;
				if (ray.is_terminated())
					return;
			}
			t = t_exit;
		}
		if (!Float.isNaN(run_start))
			ray.render_interval(run_start, t1);
	}

	/**
	 * Ray parameter where the ray leaves the node slab of edge length size containing coordinate p
	 * on one axis.
	 */
	private static float exit(float base, float dir, float p, float size)
	{
		if (dir == 0f)
			return Float.POSITIVE_INFINITY;
		final float lo = (float) Math.floor(p / size) * size;
		final float plane = dir > 0 ? lo + size : lo;
		return (plane - base) / dir;
	}
}
