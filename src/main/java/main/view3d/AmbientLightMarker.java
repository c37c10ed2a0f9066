package main.view3d;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Ambient light has no properties,
 * so there can be no presentation thereof.
 */
public class AmbientLightMarker extends LightMarker
  {

    /**
     * Ambient light has no direction or position, so there is nothing to place.
     */
    @Override
    public void set_light_marker_state(LightModel m, Vector3f d, Point3f foc)
      {
      }

  }
