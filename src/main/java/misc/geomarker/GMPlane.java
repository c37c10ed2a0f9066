package misc.geomarker;

import java.awt.Color;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** A simple plane marker
 *
 */
public class GMPlane extends GeoMarker {
	/**
	 * The plane is stored as foot point a plus direction vectors u and v.
	 */
	protected Point3d _a;
	protected Vector3d _u, _v;

	public GMPlane(String label, Point3d a, Point3d b, Point3d c) {
		super(label);

		// u = b - a and v = c - a; e.g. a=(0,0,0), b=(1,0,0), c=(0,1,0) gives u=(1,0,0),
		// v=(0,1,0). Arguments are copied.
		_a = new Point3d(a);
		_u = new Vector3d(b);
		_u.sub(_a);
		_v = new Vector3d(c);
		_v.sub(_a);
	}

	public GMPlane(String label, Color col, Point3d a, Point3d b, Point3d c) {
		super(label, col);

		_a = new Point3d(a);
		_u = new Vector3d(b);
		_u.sub(_a);
		_v = new Vector3d(c);
		_v.sub(_a);
	}

	public GMPlane(String label, Point3d a, Vector3d u, Vector3d v) {
		super(label);

		_a = new Point3d(a);
		_u = new Vector3d(u);
		_v = new Vector3d(v);
	}

	public GMPlane(String label, Color col, Point3d a, Vector3d u, Vector3d v) {
		super(label, col);

		_a = new Point3d(a);
		_u = new Vector3d(u);
		_v = new Vector3d(v);
	}


	// returns footpoit 'a' of the plane (dot)
	public Point3d get_a() {
		return _a;
	}

	// returns direction-vector 'u' of  the plane (line)
	public Vector3d get_u() {
		return _u;
	}

	// returns direction-vector 'v' of plane (line)
	public Vector3d get_v() {
		return _v;
	}
}
