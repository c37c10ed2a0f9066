package misc.geomarker.editor;

import misc.geomarker.GMPoint;
import misc.geomarker.GeoMarker;

public class GMPointEditor extends GeoMarkerEditorPanel {
	GMPoint _gm_point;
	GMColorAndName _color_and_name = new GMColorAndName();
	
	public GMPointEditor() {
		add("color_and_name", _color_and_name);
		set_layout(
"<table width='100%' border='0'>" +
"  <tr>" +
"    <td>::color_and_name::</td>" +
"  </tr>" +
"</table>");
	}
	
	@Override
	public void set_marker(GeoMarker gm) {
		// Any non-point marker throws ClassCastException here. Null passes the cast and disables
		// the editor.
		_gm_point = (GMPoint)gm;
		_color_and_name.set_geo_marker(gm);
		
		// disable/enable editor
		setEnabled(gm != null);
	}
}
