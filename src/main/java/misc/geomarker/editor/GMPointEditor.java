/*
 * Edits a point marker through a name-and-colour sub-panel and a coordinate field laid out in one
 * table. set_marker loads a marker into both parts and enables the editor only when a marker is
 * given; pressing Enter in the field parses three numbers and moves the point.
 */
package misc.geomarker.editor;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.vecmath.Point3d;

import misc.geomarker.GMPoint;
import misc.geomarker.GeoMarker;

public class GMPointEditor extends GeoMarkerEditorPanel {
	GMPoint _gm_point;
	GMColorAndName _color_and_name = new GMColorAndName();
	JTextField _jtf_point = new JTextField(12);
	
	public GMPointEditor() {
		// Enter moves the point to the typed coordinates "x, y, z".
		_jtf_point.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Runs of whitespace, commas or semicolons separate the parts, so "1, 2;3" yields
				// three; any other count is silently ignored.
				String[] c = _jtf_point.getText().trim().split("[\\s,;]+");
				if(_gm_point != null && c.length == 3) {
					try {
						_gm_point.set_point(new Point3d(Double.parseDouble(c[0]), Double.parseDouble(c[1]), Double.parseDouble(c[2])));
					} catch(NumberFormatException ex) {
						// Restores the point's current coordinates after unparsable input.
						Toolkit.getDefaultToolkit().beep();
						_jtf_point.setText(_gm_point.get_point().x + ", " + _gm_point.get_point().y + ", " + _gm_point.get_point().z);
					}
				}
			}
		});
		add("color_and_name", _color_and_name);
		add("point", _jtf_point);
		set_layout(
"<table width='100%' border='0'>" +
"  <tr>" +
"    <td colspan='2'>::color_and_name::</td>" +
"  </tr>" +
"  <tr>" +
"    <td>Coordinates:</td>" +
"    <td>::point::</td>" +
"  </tr>" +
"</table>");
	}
	
	@Override
	public void set_marker(GeoMarker gm) {
		// Any non-point marker throws ClassCastException here. Null passes the cast and disables
		// the editor.
		_gm_point = (GMPoint)gm;
		// Null is ignored there, so the sub-panel keeps the previous marker's values.
		_color_and_name.set_geo_marker(gm);
		if(gm != null)
			_jtf_point.setText(_gm_point.get_point().x + ", " + _gm_point.get_point().y + ", " + _gm_point.get_point().z);
		
		// disable/enable editor
		setEnabled(gm != null);
	}
}
