package raycaster;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.apache.log4j.Logger;

/**
 * Pinhole camera of the 3D view, expressed in cube (voxel) coordinates. The eye sits at the origin
 * of the view platform and looks along -z with Java3D's default horizontal field of view of 45
 * degrees. Image row 0 is the top row.
 */
final class Camera
{
	private static final Logger logger = Logger.getLogger(Camera.class);

	/**
	 * Java3D's default horizontal field of view.
	 */
	private static final double FIELD_OF_VIEW = Math.PI / 4.0;

	private final int _width;
	private final int _height;
	/**
	 * Half extent of the image plane at distance 1 in front of the eye, horizontally and
	 * vertically.
	 */
	private final float _half_w;
	private final float _half_h;
	/**
	 * View platform coordinates to cube coordinates.
	 */
	private final Transform3D _view_to_cube = new Transform3D();
	private final Point3f _eye = new Point3f();

	Camera(int width, int height, Transform3D view, Transform3D world_to_cube)
	{
		_width = width;
		_height = height;
		_half_w = (float) Math.tan(FIELD_OF_VIEW / 2.0);
		_half_h = _half_w * height / width;

		_view_to_cube.mul(world_to_cube, view);
		_view_to_cube.transform(_eye);
		logger.debug("eye in cube coordinates: " + _eye);
	}

	/**
	 * The eye position in cube coordinates.
	 */
	Point3f get_eye_in_world()
	{
		return _eye;
	}

	/**
	 * Direction in cube coordinates of the ray through the centre of pixel (x, y); not normalized.
	 */
	void make_dir(int x, int y, Vector3f dir)
	{
		dir.x = (2f * (x + 0.5f) / _width - 1f) * _half_w;
		dir.y = (1f - 2f * (y + 0.5f) / _height) * _half_h;
		dir.z = -1f;
		_view_to_cube.transform(dir);
	}
}
