/*
 * Lazily built panel for browsing and editing markers of one class. create_gui assembles a
 * selector filtered by that class, an info panel, a toolbar and, for point markers only, an editor
 * panel; gui_created reports whether that has happened. Selecting a marker updates the info panel
 * and the editor. The toolbar either adds a fixed set of sample markers to the current image stack
 * or deletes the selected marker from it.
 */
package misc.geomarker.editor;

import gui.GeoMarkerSelector;
import gui.LazyInitComponent;
import gui.MyToolbar;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.vecmath.Point3d;

import jgridmaker.GMPanel;

import main.ImageStack;
import main.MasterControl;

import misc.geomarker.GMPoint;
import misc.geomarker.GMPolyCurve;
import misc.geomarker.GMSphere;
import misc.geomarker.GeoMarker;

public class GeoMarkerEditor extends GMPanel implements LazyInitComponent {
	
	// GUI components
	private GeoMarkerInfoPanel _info_panel = null;
	/**
	 * Only GMPoint.class gets an editor panel, so _gm_editor may be null; create_gui and the
	 * listener check for that.
	 */
	private Class<?> _gm_type;
	private GeoMarkerEditorPanel _gm_editor = null;
	
	
	public GeoMarkerEditor(Class<?> gm_type) {
		_gm_type = gm_type;
	}
	
	/* (non-Javadoc)
	 * @see gui.LazyInitComponent#create_gui()
	 */
	@Override
	public void create_gui() {
		_info_panel = new GeoMarkerInfoPanel();
		
		final GeoMarkerSelector gm_sel = new GeoMarkerSelector(_gm_type);
		gm_sel.addPropertyChangeListener(
				new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
						String property = propertyChangeEvent.getPropertyName();
						// Only the info panel skips a null selection; the editor also receives
						// null, so its set_marker must accept it.
						if (GeoMarkerSelector.GM_SELECTION_CHANGED.equals(property)) {
							GeoMarker gm = gm_sel.get_selected_marker();
							if (gm != null)
								_info_panel.show_info(gm);
							if (_gm_editor != null)
								_gm_editor.set_marker(gm);
						}
					}
				}
		);
		
		// the toolbar
		MyToolbar tool_bar = new MyToolbar();
		tool_bar.setOrientation(SwingConstants.HORIZONTAL);

		AbstractAction new_marker = new AbstractAction("New", new ImageIcon("resources/gfx/seg_new.png")) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				ImageStack is = MasterControl.get_is();
				GMPoint pm = new GMPoint(
						"point 0",
						new Point3d(10, 10, 10));
				pm.set_color(new Color(255, 0, 255));
				is.add_marker(pm);

				pm = new GMPoint(
						"point 1",
						new Point3d(30, 20, 20));
				pm.set_color(new Color(0, 255, 255));
				is.add_marker(pm);

				pm = new GMPoint(
						"point 2",
						new Point3d(50, 20, 20));
				pm.set_color(new Color(255, 255, 0));
				is.add_marker(pm);

				// The constructor that takes a point count leaves every slot null, so each index
				// is filled before the curve is added.
				GMPolyCurve lm = new GMPolyCurve("line 0", 2);
				lm.set_point(0, new Point3d(40, 40, 40));
				lm.set_point(1, new Point3d(80, 80, 70));
				lm.set_color(new Color(255, 255, 255));
				is.add_marker(lm);

				lm = new GMPolyCurve("line 1", 3);
				lm.set_point(0, new Point3d(140, 140, 60));
				lm.set_point(1, new Point3d(180, 180, 30));
				lm.set_point(2, new Point3d(120, 130, 30));
				lm.set_color(new Color(0, 255, 0));
				is.add_marker(lm);
				
				// This constructor sets the color itself, so no set_color call is needed; a radius
				// of 20 gives a shown volume of about 33510.3.
				GMSphere sm = new GMSphere(
						"sphere",
						Color.CYAN,
						new Point3d(100, 20, 20),
						20.0);
				is.add_marker(sm);
			}
		};

		tool_bar.add_button(new_marker, "New Marker");

		AbstractAction delete_marker = new AbstractAction("Delete", new ImageIcon("resources/gfx/seg_delete.png")) {
			@Override
			public void actionPerformed(ActionEvent arg0) {
				GeoMarker gm = gm_sel.get_selected_marker();
				if (gm != null)
					MasterControl.get_is().del_marker(gm);
			}
		};
		tool_bar.add_button(delete_marker, "Delete Marker");
		
		// The comparison is by exact class, so a subclass of GMPoint gets no editor.
		if(_gm_type == GMPoint.class)
			_gm_editor = new GMPointEditor();
		
		// add panels to this
		add("gm_sel", gm_sel);
		add("info_panel", _info_panel);
		// In the layout the selector and the buttons share the narrow first column, the info panel
		// spans both lower rows, and the editor takes the wide last column.
		add("buttons", tool_bar);
		add("gm_editor", _gm_editor);
		
		// set the layout
		this.set_layout(
"<table width='100%' height='100%'>" +
"  <colgroup>" +
"    <col width='1%' />" +
"    <col width='1%' />" +
"    <col width='98%' />" +
"  </colgroup>" +
"  <tr height='1%'>" +
"    <td>Select Marker</td>" +
"    <td>Info</td>" +
"    <td>Edit</td>" +
"  </tr>" +
"<tr height='98%'>" +
"    <td fill='both'>::gm_sel::</td>" +
"    <td rowspan='2' fill='both'>::info_panel::</td>" +
"    <td>::gm_editor::</td>" +
"  </tr>" +
"<tr height='1%'>" +
"    <td>::buttons::</td>" +
"  </tr>" +
"</table>");
		
		// disable gm editor at the beginning
		if (_gm_editor != null)
			_gm_editor.setEnabled(false);
	}
	
	/* (non-Javadoc)
	 * @see gui.LazyInitComponent#gui_created()
	 */
	@Override
	public boolean gui_created() {
		// _info_panel is the first thing create_gui sets, so a non-null value marks the GUI as
		// built.
		if(_info_panel != null)
			return true;
		return false;
	}
}
