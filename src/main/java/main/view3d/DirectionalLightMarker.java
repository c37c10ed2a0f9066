/*
 * Shows a directional light as a small arrow: the constructor hangs a wire outline and a dark
 * solid arrow under one writable transform group, and set_light_marker_state re-aims that group
 * from the light's direction. When the model traces, the arrow is placed back from the focus
 * point; otherwise it sits one unit from the origin, opposite the direction.
 */
package main.view3d;

import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * Displays the direction of a directional light source
 * using appropriate little markers.
 */
public class DirectionalLightMarker extends LightMarker
  {

    public DirectionalLightMarker()
      {
        // top-level container
        _root.setCapability(Group.ALLOW_CHILDREN_WRITE);

        _root.addChild(_dir_transform);
        _dir_transform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        // wire lines of the arrow
        Shape3D s3d = new Shape3D();
        s3d.setGeometry(get_arrow_lines());
        s3d.setAppearance(make_wire_appearance());

        _dir_transform.addChild(s3d);

        // to show the arrow
        s3d = new Shape3D();
        s3d.setGeometry(get_arrow());
        s3d.setAppearance(make_solid_appearance(0.2f, 0.2f, 0.2f));

        _dir_transform.addChild(s3d);
      }

    TransformGroup _dir_transform = new TransformGroup();

    /**
     * When the light is tracing, the marker is placed
     * relative to the focus point.
     */
    @Override
    public void set_light_marker_state(LightModel m, Vector3f d, Point3f foc)
      {
        if (m.is_tracing())
          set_direction(d, new Vector3f(foc));
        else
          set_direction(d, null);
      }

    public void set_direction(Vector3f d, Vector3f foc)
      {
        // a1 is the azimuth of d in the xy plane and a2 its angle from +z, so rotZ(a1)·rotY(a2)
        // turns +z onto d; for d = (0,0,1) both are 0 and the rotation is identity.
        double a1 = Math.atan2(d.y, d.x);
        double a2 = Math.atan2(Math.sqrt(d.x * d.x + d.y * d.y), d.z);

        Transform3D t = new Transform3D();
        t.rotY(a2);

        Transform3D t2 = new Transform3D();
        t2.rotZ(a1);

        t2.mul(t);
        t2.setScale(0.2f);

        t.setIdentity();

        d = new Vector3f(d);
        if (foc == null)
          {
            d.normalize();
            d.scale(-1.0f);
            t.setTranslation(d);
        }
      else
          {
            d.scale (-1.0f);
            d.add(foc);
            t.setTranslation(d);
        }

        t.mul(t2);

        t2.setIdentity();
        t2.setTranslation(new Vector3f(0, 0, -1));

        // The result is translate · rotate · scale(0.2) · shift(0,0,-1), so with d = (0,0,1) and
        // no focus the arrow's local origin lands at z = -1 - 0.2 = -1.2.
        t.mul(t2);

        _dir_transform.setTransform(t);
      }
  }
