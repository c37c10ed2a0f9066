package renderer;

import javax.media.j3d.PointArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;

import main.Segment;

import misc.IntList;

import misc.grid.BitCube;

import settings.Settings;

import threads.RenderThread;

/**
 * Builds the point cloud of a segment: one point per set voxel on a grid of the point distance,
 * at most the maximal point number.
 */
public final class Points3dRenderThread extends RenderThread
{
	private final Segment _seg;
	private final Shape3D _shp_points;
	private final TransformGroup _tg_pts;

	public Points3dRenderThread(SegRenderer3d parent, Segment seg, Shape3D shp_points, TransformGroup tg_pts)
	{
		super(parent, false);
		_seg = seg;
		_shp_points = shp_points;
		_tg_pts = tg_pts;
	}

	@Override
	public void my_run()
	{
		do
		{
			_restart = false;

			final BitCube bc = _seg.get_bc();
			final int dist = Math.max(1, Settings.get_int_option(_parent, SegRenderer3d.OPT_POINT_DIST));
			final int max = Settings.get_int_option(_parent, SegRenderer3d.OPT_POINT_MAX);

			final IntList coords = new IntList();
			for (int z = bc._bb_min[2]; z <= bc._bb_max[2] && coords.size() < 3 * max; z += dist)
				for (int y = bc._bb_min[1]; y <= bc._bb_max[1] && coords.size() < 3 * max; y += dist)
					for (int x = bc._bb_min[0]; x <= bc._bb_max[0] && coords.size() < 3 * max; x += dist)
						if (bc.getXYZ(x, y, z))
						{
							coords.add(x);
							coords.add(y);
							coords.add(z);
						}

			PointArray points = null;
			final int count = coords.size() / 3;
			if (count > 0)
			{
				points = new PointArray(count, PointArray.COORDINATES);
				final Point3f p = new Point3f();
				for (int i = 0; i < count; i++)
				{
					p.set(coords.get(3 * i), coords.get(3 * i + 1), coords.get(3 * i + 2));
					points.setCoordinate(i, p);
				}
			}

			if (_restart || _stop_soon)
				continue;

			// Coordinates are absolute grid positions, so a translation applied to the group so
			// far is dropped.
			_tg_pts.setTransform(new Transform3D());
			_shp_points.setGeometry(points);
		} while (_restart && !_stop_soon);
	}
}
