package misc.geomarker.editor;

import gui.JColorChooseButton;

import java.awt.Color;

import javax.swing.JTextField;

import jgridmaker.GMPanel;

import misc.geomarker.GeoMarker;

public class GMColorAndName extends GMPanel {
	GeoMarker _gm;
	/**
	 * These are placeholders until set_geo_marker receives a marker.
	 */
	JTextField _jtf_name = new JTextField("---");
	JColorChooseButton _jccb_gm_color =
		new JColorChooseButton(Color.BLUE);
	
	public GMColorAndName() {
		add("name", _jtf_name);
		add("color", _jccb_gm_color);
		
		// ::name:: and ::color:: must match the keys passed to add above.
		set_layout(
"<table width='100%' cellpadding='2' margin='10' border='0'>" + 
"  <tr>" + 
"    <td>Marker Name:</td>" + 
"    <td>::name::</td>" + 
"  </tr>" + 
"<tr>" + 
"    <td>Marker Color</td>" + 
"    <td>::color::</td>" + 
"  </tr>" + 
"</table>");
	}

	public void set_geo_marker(GeoMarker gm) {
		// Null is ignored: the fields keep the previous marker's values and _gm is unchanged.
		if(gm != null) {
			_jtf_name.setText(gm.get_label());
			_jccb_gm_color.setSelectedColor(gm.get_color());
			_gm = gm;
		}
	}
	
}
