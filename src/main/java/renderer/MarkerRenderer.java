package renderer;

import misc.geomarker.GeoMarker;

/**
 * A renderer of the image stack's geo markers whose markers can be shown or hidden one by one.
 */
public interface MarkerRenderer
{
	public void set_marker_visible(GeoMarker gm, boolean visible);
}
