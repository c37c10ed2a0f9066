/*
 * Marks a point light with two spheres of radius 0.05, a green translucent wireframe and a dark
 * gray solid, both under one transform that set_light_marker_state moves to the light model's
 * position.
 */
package main.view3d;

import com.sun.j3d.utils.geometry.Sphere;

import javax.media.j3d.Group;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

public class PointLightMarker
extends LightMarker{

	public PointLightMarker(){
		_root.setCapability(Group.ALLOW_CHILDREN_WRITE);
		// Transform writes must be allowed before the graph goes live, or later setTransform calls
		// fail.
		_translate.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		_root.addChild(_translate);
		float rad = 0.05f;
		Sphere s3d = new Sphere(rad, 0, 20, make_wire_appearance());
		_translate.addChild(s3d);
		s3d = new Sphere(rad, 0, 20, make_solid_appearance(0.2f, 0.2f, 0.2f));
		_translate.addChild(s3d);
	}

	TransformGroup _translate = new TransformGroup();
	
	@Override
	public void set_light_marker_state(LightModel model, Vector3f eye,
			Point3f pos)
	{
		// Only the model's position is used; the direction and aim point passed in are ignored.
		Point3f pos2 = model.get_position(new Point3f());
		Transform3D tr = new Transform3D();
		tr.setTranslation(new Vector3f(pos2));
		_translate.setTransform(tr);
	}

}
