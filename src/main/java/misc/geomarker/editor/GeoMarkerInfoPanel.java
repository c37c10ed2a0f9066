/*
 * Read-only text area that show_info fills with a marker's label followed by details for its type,
 * then repaints at once.
 */
package misc.geomarker.editor;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.text.DefaultCaret;

import misc.geomarker.GMPlane;
import misc.geomarker.GMPoint;
import misc.geomarker.GMPolyCurve;
import misc.geomarker.GMSphere;
import misc.geomarker.GeoMarker;

public class GeoMarkerInfoPanel extends JTextArea {
	
	public GeoMarkerInfoPanel() {
		this.setEditable(false);
		this.setOpaque(false);
		this.setBorder(
				BorderFactory.createMatteBorder(
						1,1,1,1, Color.gray));
		this.setColumns(20);

		// always update
		DefaultCaret caret = (DefaultCaret)this.getCaret();
		// ALWAYS_UPDATE moves the caret with each document change, even when setText runs off the
		// event thread.
		caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
	}

	public void show_info(GeoMarker gm) {
		// gm must not be null. The class checks are exact, so subclasses and unlisted types show
		// only the label.
		String text = gm.get_label() + "\n\n";
		if(gm.getClass() == GMPoint.class) {
			GMPoint gmp = (GMPoint)gm;
			text += "Type = Point Marker\n";
			text += "Coordinates = " + gmp.get_point() + "\n";
		}
		else if(gm.getClass() == GMPolyCurve.class)
		{
			GMPolyCurve gmpc = (GMPolyCurve)gm;
			text += "Type = PolyCurve Marker\n";
			text += "Length = " + gmpc.get_length() + "\n";
			text += "Points = " + gmpc.get_points().length + "\n";
		}
		else if(gm.getClass() == GMPlane.class)
		{
			GMPlane gmp = (GMPlane)gm;
			text += "Type = Plane Marker\n";
			text += "Footpoint = " + gmp.get_a() + "\n";
		}
		else if(gm.getClass() == GMSphere.class)
		{
			GMSphere gms = (GMSphere)gm;
			text += "Type = Sphere Marker\n";
			text += "Center = " + gms.get_center() + "\n";
			text += "Radius = " + gms.get_radius() + "\n";
			// Volume is 4πr³/3, so a radius of 20 gives about 33510.3.
			text += "Volume = " + (4*Math.PI*Math.pow(gms.get_radius(), 3)/3) + "\n";
		}
		setText(text);

		// repaint container
		this.validate();
		// getGraphics returns null until the component is displayable, and painting is skipped
		// then; the graphics context is disposed even if update throws.
		Graphics g = this.getGraphics();
		if (g != null) {
			try {
				this.update(g);
			} finally {
				g.dispose();
			}
		}
	}
}
