package main.view3d;

import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

public class SpotMarker
extends LightMarker
{

	public SpotMarker(){
		_root.setCapability(Group.ALLOW_CHILDREN_WRITE);
		_dir_transform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		_arrow_transform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		_cone_transform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		_root.addChild(_dir_transform);
		_dir_transform.addChild(_arrow_transform);
		_dir_transform.addChild(_cone_transform);
		//Arrow
		Shape3D s3d = new Shape3D();
		s3d.setGeometry(get_arrow_lines());
		s3d.setAppearance(make_wire_appearance());
		_arrow_transform.addChild(s3d);
		_arrow_lines = s3d;
		s3d = new Shape3D();
		s3d.setGeometry(get_arrow());
		s3d.setAppearance(make_solid_appearance(0.2f, 0.2f, 0.2f));
		_arrow = s3d;
		_arrow_transform.addChild(s3d);
		//Cone
		s3d = new Shape3D();
		s3d.setGeometry(get_cone_lines());
		s3d.setAppearance(make_wire_appearance());
		_cone_transform.addChild(s3d);
		s3d = new Shape3D();
		s3d.setGeometry(get_cone());
		s3d.setAppearance(make_solid_appearance(1f, 1f, 1f, 0.8f));
		_cone_transform.addChild(s3d);
	}
	
	TransformGroup _dir_transform = new TransformGroup(), _arrow_transform = new TransformGroup(),
		_cone_transform = new TransformGroup();
	Shape3D _arrow = new Shape3D(), _arrow_lines = new Shape3D();
	boolean _is_directed = true;
		
	
	/** Updates the position and the orientation of the spot light marker.
	 * @param model The spot light model.
	 * @param dir The direction of the light, from its position to the focus.
	 * @param focus The point the light is aimed at.
	 */
	@Override
	public void set_light_marker_state(LightModel model, Vector3f dir, Point3f focus){

		/* Position the arrow. */
		double a1 = Math.atan2(dir.y, dir.x); // rotation in the xy-plane
		// Rotating +z by a2 about y and then by a1 about z turns the local z axis onto dir.
		double a2 = Math.atan2(Math.sqrt(dir.x*dir.x+dir.y*dir.y), dir.z); // angle from the z-axis
		Transform3D tr = new Transform3D();
		tr.rotY(a2);
		Transform3D tr2 = new Transform3D();
		tr2.rotZ(a1);
		// tr2 becomes rotZ * rotY, so the y rotation is applied first.
		tr2.mul(tr);
		// focus - dir is the light's own position, which becomes the local origin.
		Vector3f dist = new Vector3f(dir); dist.scale(-1); dist.add(focus);
		tr2.setTranslation(dist);
		_dir_transform.setTransform(tr2);
		// Rescale arrow
		tr.setIdentity(); tr.setScale(0.2);
		tr2.setIdentity(); tr2.setTranslation(new Vector3f(0f,0f,-1f));
		// Translate, then scale: the unit arrow from z = 0 to 1 ends up from z = -0.2 to 0, so its
		// tip sits at the light.
		tr.mul(tr2);
		_arrow_transform.setTransform(tr);
		
		/* Scale the cone to the distance and the spread. */
		tr.setIdentity();
		// dist is now -dir, so height is the light-to-focus distance and the unit cone's base
		// lands on the focus.
		dist.sub(focus); float height = dist.length(); // Scale to correct height
		float spread = (float)model.get_spread(); // Scale to correct width
		float width;
		// At 90 degrees or more the tangent gives no usable radius, so the cone is collapsed to a
		// sliver and the marker is flagged undirected.
		if(spread*2 >= Math.PI){
			width = 1e-05f; // Just a small number
			height = - 0.001f;
			_is_directed = false;
		}
		else {
			// Spread is the half angle in radians: 0.5236 (30 degrees) at height 2 gives a base
			// radius of about 1.155.
			width = (float)Math.tan(spread) * height;
			_is_directed = true;
		}
		tr.setScale(new Vector3d(width, width, height));
		_cone_transform.setTransform(tr);
	}

}
