package misc.geomarker;

import java.awt.Color;

import javax.vecmath.Point3d;

import main.Message;

public class GMPoint extends GeoMarker {
	protected Point3d _a;

	// constructors
	/** costructor from components
	 * @param label
	 * @param a
	 */
	public GMPoint(String label, Point3d a) {
		super(label);

		// The point is kept by reference, so later changes to the caller's object move the marker
		// without a notification.
		_a = a;
	}

	/** costructor from components
	 * @param label
	 * @param col
	 * @param a
	 */
	public GMPoint(String label, Color col, Point3d a) {
		super(label, col);

		_a = a;
	}

	public Point3d get_point() {
		return _a;
	}

	public void set_point(Point3d a) {
		_a = a;

		// notify observers
		setChanged();
		// The payload is null; observers must re-read the point.
		notifyObservers(new Message(M_MARKER_GEO_CHANGED, null));
	}
}
