/*
 * Panel that edits the label and color of one GeoMarker. set_geo_marker loads the marker's values
 * into the text field and color button and makes the marker the target, and later edits in either
 * control are written back to it.
 */
package misc.geomarker.editor;

import gui.JColorChooseButton;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JTextField;

import jgridmaker.GMPanel;

import main.MasterControl;
import main.YDialogs;

import misc.geomarker.GeoMarker;

public class GMColorAndName extends GMPanel {
	GeoMarker _gm;
	JTextField _jtf_name = new JTextField("---");
	JColorChooseButton _jccb_gm_color =
		new JColorChooseButton(Color.BLUE);
	
	public GMColorAndName() {
		// Enter renames the marker; a name that another marker has is refused.
		_jtf_name.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(_gm != null && !MasterControl.get_is().rename_marker(_gm, _jtf_name.getText())) {
					YDialogs.notify_user("A marker named \"" + _jtf_name.getText() + "\" already exists.");
					_jtf_name.setText(_gm.get_label());
				}
			}
		});
		// Color changes go straight to the marker through set_color, which notifies its observers;
		// until a marker is set they are ignored.
		_jccb_gm_color.addPropertyChangeListener(JColorChooseButton.COLOR_CHANGE, new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if(_gm != null)
					_gm.set_color((Color)e.getNewValue());
			}
		});
		add("name", _jtf_name);
		add("color", _jccb_gm_color);
		
		// The ::name:: and ::color:: placeholders refer to the keys given to add above.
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

	/**
	 * A null marker is ignored, so the previous marker stays the target.
	 */
	public void set_geo_marker(GeoMarker gm) {
		if(gm != null) {
			_jtf_name.setText(gm.get_label());
			_jccb_gm_color.setSelectedColor(gm.get_color());
			_gm = gm;
		}
	}
	
}
