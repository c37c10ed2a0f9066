package misc.geomarker;

import java.awt.Color;

import javax.vecmath.Color3f;

import main.Message;

import misc.MutableColor;
import misc.messages.YObservable;

public abstract class GeoMarker extends YObservable {
	public enum KoordType {GRID, REAL_WORLD}

	/**
	 * Message ids are registered once at class load and shared by all markers. A label change
	 * carries the old label, the other messages carry null.
	 */
	public static int M_MARKER_LABEL_CHANGED = Message.register_message("Marker NameChanged");
	public static int M_MARKER_COL_CHANGED = Message.register_message("Marker ColorChanged");
	public static int M_MARKER_GEO_CHANGED = Message.register_message("Marker GeometryChanged");

	// class members
	protected String _label;
	protected MutableColor _color;


	// constructor
	// label must be set right at object construction
	protected GeoMarker(String label) {
		_label = label;
		// The default colour is opaque white.
		_color = new MutableColor(255, 255, 255, 255);
	}

	// constructor
	// label must be set right at object construction
	protected GeoMarker(String label, Color color) {
		_label = label;
		_color = new MutableColor(color);
	}


	// label
	public String get_label() {
		return _label;
	}

	// set label
	public void set_label(String label) {
		// The old label is captured before it is overwritten, so observers receive it in the
		// message.
		String old_label = _label;
		_label = label;

		// notify observers
		setChanged();
		notifyObservers(new Message(M_MARKER_LABEL_CHANGED, old_label));
	}


	// color
	public Color get_color() {
		// A new Color is returned each call, so changing it does not affect the marker.
		return new Color(_color.getRed(), _color.getGreen(), _color.getBlue(), _color.getAlpha());
	}

	// color
	public Color3f get_color3f() {
		return new Color3f(_color.getRed() / 255f, _color.getGreen() / 255f, _color.getBlue() / 255f);
	}

	// set new color
	public void set_color(Color color) {
		_color.set(color);

		// notify observers
		setChanged();
		notifyObservers(new Message(M_MARKER_COL_CHANGED, null));
	}
}
