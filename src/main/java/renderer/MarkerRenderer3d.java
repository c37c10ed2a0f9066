/*
 * Keeps one branch group per geo marker in _marker_groups and a separate set of markers the user
 * hid. Messages from the image stack add, remove or clear markers, and messages from a marker
 * rebuild its group, so a colour or geometry change always yields a fresh group. The constructor's
 * set_visible(true) builds groups for the markers already present. Hiding the whole renderer goes
 * through free_ressources, which drops every group, observer and hidden flag.
 */
package renderer;

import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineAttributes;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.view3d.Viewport3d;

import misc.geomarker.GMPlane;
import misc.geomarker.GMPoint;
import misc.geomarker.GMPolyCurve;
import misc.geomarker.GMSphere;
import misc.geomarker.GeoMarker;
import misc.messages.YObservable;

/**
 * Draws the image stack's geo markers in voxel coordinates: points as dots, poly curves as line
 * strips, spheres as lit spheres and planes as translucent quads, each in the marker's colour.
 * Every marker has its own group, so it can be hidden on its own.
 */
public final class MarkerRenderer3d extends Renderer3d implements MarkerRenderer
{
	/**
	 * A key in this map means the renderer observes that marker; the value is the group currently
	 * built for it.
	 */
	private final Map<GeoMarker, BranchGroup> _marker_groups = new HashMap<GeoMarker, BranchGroup>();
	/**
	 * Can hold a marker whose group is not built yet, so add_marker then stores the group without
	 * attaching it.
	 */
	private final Set<GeoMarker> _hidden = new HashSet<GeoMarker>();

	/**
	 * The renderer attaches itself to the viewport.
	 */
	public MarkerRenderer3d(Viewport3d v3d, int scene_id, TransformGroup spin)
	{
		// The base constructor leaves _visible false, so the set_visible(true) below is a real
		// change that registers with the viewport and calls create_scene.
		super(v3d, scene_id);
		MasterControl.get_is().addObserver(this, "MarkerRenderer3d()");
		set_visible(true);
	}

	@Override
	public synchronized void create_scene()
	{
		for (GeoMarker gm : MasterControl.get_is().get_marker_list())
			add_marker(gm);
	}

	@Override
	public synchronized void free_ressources()
	{
		// Iterates over a copy because remove_marker removes entries from _marker_groups during
		// the loop.
		for (GeoMarker gm : new HashSet<GeoMarker>(_marker_groups.keySet()))
			remove_marker(gm);
	}

	private void add_marker(GeoMarker gm)
	{
		// Registers only for a new marker, so rebuilding after a colour or geometry change does
		// not subscribe again.
		if (!_marker_groups.containsKey(gm))
			gm.addObserver(this, "MarkerRenderer3d::add_marker");
		// Detaches the previous group first, so a rebuild replaces the shape rather than adding a
		// second one.
		remove_group(gm);
		BranchGroup group = create_group(gm);
		_marker_groups.put(gm, group);
		if (!_hidden.contains(gm))
			_bg.addChild(group);
	}

	private void remove_marker(GeoMarker gm)
	{
		remove_group(gm);
		_marker_groups.remove(gm);
		_hidden.remove(gm);
		gm.deleteObserver(this);
	}

	private void remove_group(GeoMarker gm)
	{
		BranchGroup group = _marker_groups.get(gm);
		if (group != null)
			group.detach();
	}

	private static BranchGroup create_group(GeoMarker gm)
	{
		BranchGroup group = new BranchGroup();
		// Needed so the group can be taken out of the live _bg on rebuild, hide or removal.
		group.setCapability(BranchGroup.ALLOW_DETACH);

		Color3f color = gm.get_color3f();
		Appearance ap = new Appearance();
		ColoringAttributes ca = new ColoringAttributes();
		// Unlit colour for points, lines and the plane; the sphere also gets a material below.
		ca.setColor(color);
		ap.setColoringAttributes(ca);

		if (gm instanceof GMPoint)
		{
			PointAttributes pa = new PointAttributes();
			pa.setPointSize(8.0f);
			pa.setPointAntialiasingEnable(true);
			ap.setPointAttributes(pa);
			PointArray points = new PointArray(1, PointArray.COORDINATES);
			points.setCoordinate(0, ((GMPoint) gm).get_point());
			group.addChild(new Shape3D(points, ap));
		}
		else if (gm instanceof GMPolyCurve)
		{
			ap.setLineAttributes(new LineAttributes(2.0f, LineAttributes.PATTERN_SOLID, true));
			Point3d[] pts = ((GMPolyCurve) gm).get_points();
			// A single strip through all points: n points give n - 1 segments.
			LineStripArray lines = new LineStripArray(pts.length, LineArray.COORDINATES, new int[] { pts.length });
			lines.setCoordinates(0, pts);
			group.addChild(new Shape3D(lines, ap));
		}
		else if (gm instanceof GMSphere)
		{
			GMSphere sm = (GMSphere) gm;
			Material mat = new Material();
			mat.setDiffuseColor(color);
			// With a material the sphere is lit, and GENERATE_NORMALS supplies the normals that
			// lighting needs.
			ap.setMaterial(mat);
			Transform3D t = new Transform3D();
			// The sphere primitive is built at the origin, so the transform group moves it to the
			// marker's centre.
			t.setTranslation(new Vector3d(sm.get_center()));
			TransformGroup tg = new TransformGroup(t);
			tg.addChild(new Sphere((float) sm.get_radius(), Primitive.GENERATE_NORMALS, 32, ap));
			group.addChild(tg);
		}
		else if (gm instanceof GMPlane)
		{
			GMPlane pm = (GMPlane) gm;
			Point3d a = pm.get_a();
			Point3d b = new Point3d(a);
			b.add(pm.get_u());
			Point3d c = new Point3d(b);
			c.add(pm.get_v());
			Point3d d = new Point3d(a);
			d.add(pm.get_v());
			QuadArray quad = new QuadArray(4, QuadArray.COORDINATES);
			// Parallelogram a, a+u, a+u+v, a+v; with a=(0,0,0), u=(10,0,0), v=(0,5,0) the corners
			// are (0,0,0), (10,0,0), (10,5,0), (0,5,0).
			quad.setCoordinates(0, new Point3d[] { a, b, c, d });
			PolygonAttributes pol = new PolygonAttributes();
			// No culling, so the plane is seen from both sides.
			pol.setCullFace(PolygonAttributes.CULL_NONE);
			ap.setPolygonAttributes(pol);
			ap.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.5f));
			group.addChild(new Shape3D(quad, ap));
		}
		// A marker of any other type gets an empty group.
		return group;
	}

	@Override
	public synchronized void set_marker_visible(GeoMarker gm, boolean visible)
	{
		BranchGroup group = _marker_groups.get(gm);
		// The set operations return true only on a real change, so repeated calls never attach
		// twice; without a group only _hidden changes, and add_marker honours it later.
		if (visible && _hidden.remove(gm) && group != null)
			_bg.addChild(group);
		else if (!visible && _hidden.add(gm) && group != null)
			group.detach();
	}

	/**
	 * Follows the markers of the image stack and the changes of each marker.
	 */
	@Override
	public synchronized void update(YObservable o, Message m)
	{
		// Stack messages carry the marker in m._obj, while marker messages come from the marker
		// itself, hence o.
		if (m._type == ImageStack.M_NEW_MARKER)
			add_marker((GeoMarker) m._obj);
		else if (m._type == ImageStack.M_DEL_MARKER)
			remove_marker((GeoMarker) m._obj);
		else if (m._type == ImageStack.M_CLEAR || m._type == ImageStack.M_LOADING_START)
			free_ressources();
		else if (m._type == GeoMarker.M_MARKER_COL_CHANGED || m._type == GeoMarker.M_MARKER_GEO_CHANGED)
			add_marker((GeoMarker) o);
	}
}
