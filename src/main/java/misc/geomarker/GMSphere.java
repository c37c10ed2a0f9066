/*
 * Sphere marker holding a center and a radius. The constructors copy the given center, while set_c
 * stores its argument as given; neither setter notifies observers.
 */
package misc.geomarker;

import java.awt.Color;

import javax.vecmath.Point3d;

public class GMSphere extends GeoMarker {
	private Point3d _c;
	private double _r;

	public GMSphere(String label, Point3d center, double radius) {
		super(label);

		set_c(new Point3d(center));
		set_r(radius);
	}


	public GMSphere(String label, Color col, Point3d center, double radius) {
		super(label, col);

		set_c(new Point3d(center));
		set_r(radius);
	}

	public void set_r(double radius) {
		_r = radius;
	}

	public double get_radius() {
		return _r;
	}

	public void set_c(Point3d center) {
		_c = center;
	}

	public Point3d get_center() {
		return _c;
	}
}
