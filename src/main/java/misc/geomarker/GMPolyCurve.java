package misc.geomarker;

import java.awt.Color;
import java.util.Collection;
import java.util.Iterator;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import main.Message;

public class GMPolyCurve extends GeoMarker {
	/**
	 * _length is a cache that is valid only while _length_update_needed is false. Every setter
	 * here sets the flag, but writing into the array from get_points bypasses it.
	 */
	protected Point3d _points[];
	protected double _length;
	protected boolean _length_update_needed = true;

	// Construction
	public GMPolyCurve(String label, Point3d[] points) {
		super(label);
		set_points(points);
	}

	// Construction
	public GMPolyCurve(String label, Color color, Point3d[] points) {
		super(label, color);
		set_points(points);
	}

	// Construction
	public GMPolyCurve(String label, int point_number) {
		super(label);
		// All entries start as null; set_point must fill every index before get_length is called.
		_points = new Point3d[point_number];
	}

	// Construction
	public GMPolyCurve(String label, Color color, int point_number) {
		super(label, color);
		_points = new Point3d[point_number];
	}

	// access to the set of points
	public Point3d[] get_points() {
		return _points;
	}

	// access to the coordinate of a poly-curve-point
	public Point3d get_point(int i) {
		return _points[i];
	}

	// set the coordinate of a poly-curve-point
	public void set_point(int i, Point3d p) {
		// The point is copied, so the caller's object stays independent of the marker.
		_points[i] = new Point3d(p);
		_length_update_needed = true;

		// notify observers
		setChanged();
		notifyObservers(new Message(M_MARKER_GEO_CHANGED, null));
	}

	// set the whole set of points
	public void set_points(Point3d[] points) {
		_points = new Point3d[points.length];
		for(int i = 0; i < points.length; i++) {
			_points[i] = new Point3d(points[i]);
		}
		_length_update_needed = true;

		// notify observers
		setChanged();
		notifyObservers(new Message(M_MARKER_GEO_CHANGED, null));
	}

	// set whole set of points from point cloud
	public void set_points(Collection<Point3d> c) {
		_points = new Point3d[c.size()];
		Iterator<Point3d> p3i = c.iterator();
		// i advances inside the body; this relies on size() matching the number of elements the
		// iterator returns.
		for(int i=0 ;p3i.hasNext(); ) {
			_points[i++] = new Point3d(p3i.next());
		}
		_length_update_needed = true;

		// notify observers
		setChanged();
		notifyObservers(new Message(M_MARKER_GEO_CHANGED, null));
	}

	// calculates and returns the length of the path
	public double get_length() {
		// The sum of segment lengths; e.g. (0,0,0),(3,4,0),(3,4,12) gives 5 + 12 = 17. Zero or one
		// point gives 0.
		if(_length_update_needed) {
			_length = 0;
			for(int i = 0; i < _points.length-1; i++) {
				Vector3d tmp = new Vector3d(_points[i]);
				tmp.sub(_points[i+1]);
				_length += tmp.length();
			}
			_length_update_needed = false;
		}
		return _length;
	}
}
