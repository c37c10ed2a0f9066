/*
 * Base for per-type marker editors that GeoMarkerEditor feeds with the current selection.
 */
package misc.geomarker.editor;

import jgridmaker.GMPanel;

import misc.geomarker.GeoMarker;

abstract public class GeoMarkerEditorPanel extends GMPanel {
	abstract public void set_marker(GeoMarker gm);
}
