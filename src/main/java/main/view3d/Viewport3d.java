/*
 * Builds a Java 3D view of the loaded image stack and keeps it in step with the rest of the
 * program. Panel3d owns the canvas and a scene graph: a root holding the background, FPS counter,
 * optional fog and mouse behaviours, then a zoom/translate group that contains the rotation group,
 * the light group and a second scale group. Renderers are hung under one of three scene branch
 * groups chosen by their scene id, and each light model is mirrored as a named BranchGroup with an
 * optional marker. The outer class observes the image stack, the 2D view model, the light
 * settings, each light model and its own rotation notifier, and handles them all in update().
 * Option edits arrive through settings_changed. Panel3d must be built before any renderer is
 * added, and init() refits the data whenever spacing or size changes.
 */
package main.view3d;

import com.sun.j3d.utils.behaviors.mouse.MouseRotate;
import com.sun.j3d.utils.behaviors.mouse.MouseTranslate;
import com.sun.j3d.utils.behaviors.mouse.MouseWheelZoom;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.Viewer;

import gui.MyToolbar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Light;
import javax.media.j3d.LinearFog;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.SpotLight;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.View;
import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.ToolTipManager;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.Segment;
import main.Viewport;
import main.YaDiV;
import main.seggen.SegGen;
import main.tools.ToolSegGen;
import main.view2d.Viewport2dModel;

import misc.FPSCounter;
import misc.Voxel;
import misc.messages.YObservable;

import renderer.BBoxRenderer3d;
import renderer.MarkerRenderer3d;
import renderer.Renderer3d;
import renderer.SegRenderer3d;
import renderer.Tex2Renderer3d;
import renderer.Tex3Renderer3d;

import settings.Settings;
import settings.SettingsOwner;

/**
 * Viewport that owns the 3D panel, its toolbar and the maps tracking renderers and lights;
 * constructing it registers it as settings owner and as observer of several shared MasterControl
 * objects.
 */
@SuppressWarnings("serial")
public final class Viewport3d extends Viewport implements SettingsOwner {
	/**
	 * The keys returned by Settings.register_* are used both to read values and, by reference
	 * comparison, to pick the branch in settings_changed.
	 */
	public final static String OPT_FOG_SHOW = Settings.register_bool_opt(Viewport3d.class, "Fog Enabled", "Adds an optional fog (sometimes usefull for adding depths to point cloud rendering)", false);
	public final static String OPT_FOGGINESS = Settings.register_double_opt(Viewport3d.class, "Fog Level", "Fog Level", 0.8);
	public final static String OPT_SHOW_FPS = Settings.register_bool_opt(Viewport3d.class, "Show FPS", "Enables or disables FPS measurement. Warning: Measuring FPS causes the gfx card to render the picture" +
			"constantly, even if the scene does not change.", false);
	public final static String OPT_BG_COLOR = Settings.register_color_opt(Viewport3d.class, "Background Color", "Background Color for the Viewport3d", new Color(0, 0, 0));
	public final static String OPT_STEREO = Settings.register_bool_opt(Viewport3d.class, "Stereo Mode", "Use Stereo Display (if available)", true);
	public final static String OPT_STEREO_EYE_DIST = Settings.register_double_opt(Viewport3d.class, "Stereo Eye Dist", "Distance between left and right eye, negative values switch eye position.", 0.01);

	/**
	 * Re-declaring the protected setChanged in this package lets Panel3d and the anonymous rotate
	 * behaviour call it before notifyObservers.
	 */
	public static class ObservableV3D extends YObservable {
		@Override
		protected void setChanged() {
			super.setChanged();
		}
	};
	/**
	 * Viewport3d observes this notifier itself (see the constructor), so every rotation change
	 * comes back through update() as M_ROTATION_CHANGED and refreshes tracing lights.
	 */
	public final ObservableV3D _transform_notifier = new ObservableV3D();
	public final static int M_ROTATION_CHANGED = Message.register_message("3D rotation changed");

	/**
	 * Holds the Canvas3D and the whole scene graph; the outer class reads its fields directly
	 * rather than through accessors.
	 */
	private final class Panel3d extends JPanel {
		/**
		 * Voxel counts per axis, copied from the image stack by init().
		 */
		private int _dim_x, _dim_y, _dim_z;

		private final Canvas3D _canvas3d;
		private SimpleUniverse _simple_u;
		private BranchGroup _root;
		private BranchGroup _bg_scene1;
		private BranchGroup _bg_scene2;
		private BranchGroup _bg_scene3;
		private BranchGroup _light_group;
		private TransformGroup _tg_mouse_zoom_trans;
		private TransformGroup _tg_mouse_rotate;
		private TransformGroup _tg_scale_and_move1;
		private TransformGroup _tg_scale_and_move2;
		private FPSCounter _fps_counter;
		private BranchGroup _fog_group;
		private LinearFog _fog;
		/**
		 * Initial rotation stored by init() and restored by reset_view(); it stays null until
		 * init() has run.
		 */
		private Transform3D _tf_mouse_rotate_orig;
		private BranchGroup _bgcolor;
		private Background _bgNode;
		/**
		 * Sphere of radius Double.MAX_VALUE shared as scheduling and influencing bounds, so
		 * behaviours, lights, fog and background act regardless of where the viewer is.
		 */
		private BoundingSphere _bounds;

		public Panel3d() {
			setMinimumSize(new Dimension(DEF_WIDTH / 4, DEF_HEIGHT / 4));
			setPreferredSize(new Dimension(DEF_WIDTH, DEF_HEIGHT));
			setBackground(Color.BLUE);

			GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();
			// PREFERRED picks a stereo-capable configuration when the screen offers one but still
			// yields a config when it does not.
			template.setStereo(GraphicsConfigTemplate3D.PREFERRED);
			GraphicsConfiguration config = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getBestConfiguration(template);
			_canvas3d = new Canvas3D(config);
			_canvas3d.setMinimumSize(new Dimension(DEF_WIDTH, DEF_HEIGHT));
			_canvas3d.setPreferredSize(new Dimension(DEF_WIDTH, DEF_HEIGHT));
			_canvas3d.setBackground(Color.black);
			// Only requests stereo; create_universe checks whether the canvas actually got it.
			_canvas3d.setStereoEnable(Settings.get_bool_option(Viewport3d.class, OPT_STEREO));

			setLayout(new BorderLayout()) ;
			add(_canvas3d, BorderLayout.CENTER);

			create_universe();

			// Transparent geometry is sorted back to front, which the texture renderers' blended
			// slices depend on for correct compositing.
			_canvas3d.getView().setTransparencySortingPolicy(View.TRANSPARENCY_SORT_GEOMETRY);

			// use heavyweight popups for tooltips and menus
			ToolTipManager ttm = ToolTipManager.sharedInstance();
			// Canvas3D is a heavyweight component and would paint over lightweight Swing popups,
			// so tooltips and menus are forced to heavyweight windows.
			ttm.setLightWeightPopupEnabled(false);
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		}

		/** update dimensions, scale and translation transforms */
		private final void init() {
			// Reads the current stack; called on spacing, VC and resize messages, after
			// create_universe has created the transform groups it writes.
			ImageStack is = MasterControl.get_is();
			_dim_x = is.get_dim_x();
			_dim_y = is.get_dim_y();
			_dim_z = is.get_dim_z();
			double x_spacing = is.get_x_spacing(), y_spacing = is.get_y_spacing(), z_spacing = is.get_z_spacing();
			double xmax_scaled = _dim_x * x_spacing;
			double ymax_scaled = _dim_y * y_spacing;
			double zmax_scaled = _dim_z * z_spacing;

			// The largest physical extent is mapped to 1.5 units. Example: 256x256x100 voxels with
			// spacing 1,1,2 gives extents 256,256,200, so s = 1.5/256 ≈ 0.00586 and z shrinks to
			// about 1.17 units.
			double max_scaled = Math.max(Math.max(xmax_scaled, ymax_scaled), zmax_scaled);
			double s = 1.5 / max_scaled;

			double mat_scale[] =
				{ s * x_spacing, 0, 0, 0,
					0, s * y_spacing, 0, 0,
					0, 0, s * z_spacing, 0,
					0, 0, 0, 1 };

			Transform3D tf_scale_and_move = new Transform3D(mat_scale);
			// Shifts by half of each scaled extent so the data box is centred on the origin, e.g.
			// -0.75 along x in the example above.
			tf_scale_and_move.setTranslation(new Vector3d(-(s*xmax_scaled)/2.0, -(s*ymax_scaled)/2.0, -(s*zmax_scaled)/2.0));
			_tg_scale_and_move1.setTransform(tf_scale_and_move);

			// the same without spacing

			double dl = Math.max(Math.max(xmax_scaled, ymax_scaled), zmax_scaled);
			// Same factor as s above, but applied uniformly to all three axes instead of per-axis
			// spacing.
			s = 1.5 / dl;

			double mat_scale2[] =
				{ s, 0, 0, 0,
					0, s, 0, 0,
					0, 0, s, 0,
					0, 0, 0, 1 };

			Transform3D tf_scale_and_move2 = new Transform3D(mat_scale2);

			// Length of the physical diagonal; in the example sqrt(256²+256²+200²) ≈ 413.6, so
			// s*dl2 ≈ 2.42 and every axis is shifted by about -1.21.
			double dl2 = Math.sqrt(xmax_scaled*xmax_scaled + ymax_scaled*ymax_scaled + zmax_scaled*zmax_scaled);

			tf_scale_and_move2.setTranslation(new Vector3d(-(s*dl2)/2.0, -(s*dl2)/2.0, -(s*dl2)/2.0));
			_tg_scale_and_move2.setTransform(tf_scale_and_move2);

			// A half turn about X flips Y and Z; it is saved as the reset orientation, and
			// set_mouse_rotate also fires M_ROTATION_CHANGED.
			Transform3D tf_rot_init = new Transform3D();
			tf_rot_init.rotX(Math.PI);
			_tf_mouse_rotate_orig = new Transform3D(tf_rot_init);
			set_mouse_rotate(tf_rot_init);
		}

		/**
		 * Builds the full scene graph and makes it live; capabilities must be set here because a
		 * live graph only accepts changes that were allowed beforehand.
		 */
		private final void create_universe() {
			_simple_u = new SimpleUniverse(_canvas3d);

			Viewer viewer = _simple_u.getViewer();
			View view = viewer.getView();

			// Moves the view platform back along +Z so that geometry around the origin, such as
			// the 1.5-unit data box, fits the view.
			_simple_u.getViewingPlatform().setNominalViewingTransform();

			// small front clip distance
			view.setFrontClipDistance(10.0 * 0.0001);

			// The eyes sit symmetrically on X: 0.01 gives -0.005 and +0.005, and a negative value
			// puts the left eye on the positive side.
			double eye_dist = Settings.get_double_option(Viewport3d.class, OPT_STEREO_EYE_DIST);

			viewer.getPhysicalBody().setLeftEyePosition(new Point3d(-eye_dist/2.0, 0, 0));
			viewer.getPhysicalBody().setRightEyePosition(new Point3d(eye_dist/2.0, 0, 0));

			// fall back to the mono view if stereo is off or not available
			if(Settings.get_bool_option(Viewport3d.class, OPT_STEREO)) {
				if(!_canvas3d.getStereoAvailable() || !_canvas3d.getStereoEnable())
					_canvas3d.setMonoscopicViewPolicy(View.CYCLOPEAN_EYE_VIEW);
			} else {
				_canvas3d.setMonoscopicViewPolicy(View.CYCLOPEAN_EYE_VIEW);
			}
			
			// One-point placeholder for the selected seed voxels; update() replaces the geometry
			// on M_SELECTXYZ, which needs ALLOW_GEOMETRY_WRITE once the graph is live.
			PointArray points = new PointArray(1, PointArray.COORDINATES | PointArray.COLOR_3);

			_shp_selvoxel = new Shape3D(points);
			Appearance ap = new Appearance();
			ColoringAttributes ca = new ColoringAttributes();
			// Seeds are drawn as magenta, 6-pixel antialiased points.
			ca.setColor(new Color3f(1.0f, 0.0f, 1.0f));
			ap.setColoringAttributes(ca);
			PointAttributes pa = new PointAttributes();
			pa.setPointSize(6.0f);
			pa.setPointAntialiasingEnable(true);
			ap.setPointAttributes(pa);
			_shp_selvoxel.setAppearance(ap);
			_shp_selvoxel.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);

			_root = new BranchGroup();
			// Children write and extend let settings_changed attach or remove the fog group while
			// the root is live.
			_root.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			_root.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

			_bounds = new BoundingSphere(new Point3d(0.0,0.0,0.0), Double.MAX_VALUE);

			// background color
			_bgcolor = new BranchGroup();
			_bgcolor.setCapability(BranchGroup.ALLOW_DETACH);
			_bgcolor.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			_bgcolor.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);						
			Color3f bgColor = new Color3f(Settings.get_color_option(Viewport3d.class, OPT_BG_COLOR));
			_bgNode = new Background(bgColor);
			// Colour write is needed so settings_changed can recolour the live background.
			_bgNode.setCapability(Background.ALLOW_COLOR_WRITE);
			_bgNode.setCapability(Background.ALLOW_COLOR_READ);
			_bgNode.setApplicationBounds(_bounds);

			_bgcolor.addChild(_bgNode);
			_root.addChild(_bgcolor);

			// FPS counter
			_fps_counter = new FPSCounter();
			// Reporting stays off until OPT_SHOW_FPS is switched on in settings_changed.
			_fps_counter.set_reporting(false);
			_fps_counter.setSchedulingBounds(_bounds);
			_root.addChild(_fps_counter);

			// transform groups for mouse rotation and zoom to use
			_tg_mouse_rotate = new TransformGroup();
			// Read and write are needed because the mouse behaviours, set_mouse_rotate and the
			// transform getters all access this group after it is live.
			_tg_mouse_rotate.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			_tg_mouse_rotate.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

			_tg_mouse_zoom_trans = new TransformGroup();
			_tg_mouse_zoom_trans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			_tg_mouse_zoom_trans.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

			_tg_scale_and_move1 = new TransformGroup();
			// init() rewrites this transform after the graph is live, and renderers may add
			// children to it.
			_tg_scale_and_move1.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			_tg_scale_and_move1.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
			_tg_scale_and_move1.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);

			_tg_scale_and_move2 = new TransformGroup();
			_tg_scale_and_move2.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			_tg_scale_and_move2.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
			_tg_scale_and_move2.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);						

			// scene 1 is the first thing attached to tg_scale_and_move1's group and used for e.g. seed points
			// we still need to allow children write, since some renderers may be attached and detached frequently
			_bg_scene1 = new BranchGroup();
			_bg_scene1.setCapability(BranchGroup.ALLOW_DETACH);
			_bg_scene1.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			_bg_scene1.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);

			_fog_group = new BranchGroup();
			_fog_group.setCapability(BranchGroup.ALLOW_DETACH);
			_fog_group.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			_fog_group.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);						

			_light_group = new BranchGroup();
			_light_group.setCapability(BranchGroup.ALLOW_DETACH);
			_light_group.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			_light_group.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);						

			// fog
			_fog = new LinearFog(0.0f, 0.0f, 0.0f);
			_fog.setCapability(LinearFog.ALLOW_DISTANCE_WRITE);
			_fog.setInfluencingBounds(_bounds);

			// Both run before the graph is live; update_fog already works here because the zoom
			// group and viewing platform exist.
			create_lights();
			update_fog();

			_fog_group.addChild(_fog);

			// The fog group is only attached when the option is on; settings_changed attaches or
			// removes it later.
			if(Settings.get_bool_option(_v3d_instance, OPT_FOG_SHOW))
				_root.addChild(_fog_group);

			// scene 2 is the branch graph attached to tg_scale_and_move2
			_bg_scene2 = new BranchGroup();

			// again, we need ALLOW_DETACH, since we may want to hide a renderer in scene2
			_bg_scene2.setCapability(BranchGroup.ALLOW_DETACH);
			_bg_scene2.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			_bg_scene2.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);						

			// and mouse-behaviour
			MouseRotate _mouse_rotate_behavior = new MouseRotate(_tg_mouse_rotate) {
				@Override
				public void transformChanged(Transform3D arg0) {
					_transform_notifier.setChanged();
					_transform_notifier.notifyObservers(new Message(M_ROTATION_CHANGED, null));
				}
			};
			_mouse_rotate_behavior.setSchedulingBounds(_bounds);

			// Panning and wheel zoom share one group above the rotation, so zoom/pan and rotation
			// combine without overwriting each other.
			MouseTranslate mt = new MouseTranslate(_tg_mouse_zoom_trans);
			mt.setSchedulingBounds(_bounds);

			// Fog distances depend on the distance from the viewer to the data centre, so they are
			// recomputed after each wheel step.
			final MouseWheelZoom mwz = new MouseWheelZoom(_tg_mouse_zoom_trans) {
				public void transformChanged(Transform3D t3d) {
					update_fog();
				}
			};
			// A negative factor reverses the zoom direction relative to the wheel's default sense.
			mwz.setFactor(-0.1);
			mwz.setSchedulingBounds(_bounds);

			// scene3 contains everything that needs to be focus on the same rotation as the MouseRotate behaviour
			_bg_scene3 = new BranchGroup();
			_bg_scene3.setCapability(BranchGroup.ALLOW_DETACH);
			_bg_scene3.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
			_bg_scene3.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);						

			// set up graph
			_root.addChild(_tg_mouse_zoom_trans);
			_root.addChild(_mouse_rotate_behavior);
			_root.addChild(mt);
			_root.addChild(mwz);

			_tg_mouse_zoom_trans.addChild(_tg_mouse_rotate);
			_tg_mouse_zoom_trans.addChild(_light_group);
			_tg_mouse_zoom_trans.addChild(_tg_scale_and_move2);

			_tg_mouse_rotate.addChild(_bg_scene3);  // in the focus transform group
			_tg_mouse_rotate.addChild(_tg_scale_and_move1);

			_tg_scale_and_move1.addChild(_bg_scene1);
			_tg_scale_and_move2.addChild(_bg_scene2);

			// Seed points live in scene1, so their raw voxel coordinates are mapped by the
			// spacing-aware scale1 transform.
			_bg_scene1.addChild(_shp_selvoxel);

			// Makes the graph live; from here only capability-enabled changes are permitted.
			_simple_u.addBranchGraph(_root);
		}

		/**
		 * For each mirrored light whose model is tracing, recomputes direction and focus under the
		 * current rotation and pushes them to the light and its marker. Only directional and spot
		 * lights get a new direction here. Relies on child 0 of each group being the Light, as
		 * update_light builds it.
		 */
		void update_light_directions() {
			Transform3D t = get_focus_transform(null);
			Vector3f d = new Vector3f();
			Point3f focus = new Point3f();
			for (Map.Entry<String, BranchGroup> e : _lights_map.entrySet()) {
				// Assumes every name in _lights_map is still present in the shared light settings.
				LightModel m = MasterControl.get_lights().get(e.getKey());
				if(!m.is_tracing())
					continue;
				Light l = (Light)e.getValue().getChild(0);
				LightMarker mark = _light_marker_map.get(m.get_name());
				if(l instanceof DirectionalLight) {
					m.get_direction_transformed(d, t);
					m.get_focus_transformed(focus, t);
					if(mark != null)
						mark.set_light_marker_state(m, d, focus);
					((DirectionalLight)l).setDirection(d);
				} else if (l instanceof SpotLight) {
					m.get_direction_transformed(d, t);
					m.get_focus_transformed(focus, t);
					if(mark != null)
						mark.set_light_marker_state(m, d, focus);
					((SpotLight)l).setDirection(d);
				}
			}
		}

		/**
		 * Rebuilds the light node from its model rather than editing it, since it is also used
		 * when the light type changes. Only the first call for a name subscribes this viewport to
		 * the model.
		 */
		void update_light(LightModel m) {
			String name = m.get_name();
			BranchGroup l = _lights_map.get(name);
			if (l != null) {
				_light_group.removeChild(l);
				_lights_map.remove(name);
			} else {
				m.addObserver(Viewport3d.this, "added in Viewport3d.Panel3d::update_light");
			}

			// Null for non-tracing lights, so only tracing lights are built with the current
			// rotation.
			Transform3D rotation = get_tracing_rotation(m);
			Light light = m.fiat_lux(rotation);
			LightModel.make_mutable(light);
			light.setInfluencingBounds(_bounds);

			BranchGroup lg = new BranchGroup();
			lg.addChild(light);
			// Set before addChild because capabilities cannot be changed once the group is live.
			lg.setCapability(BranchGroup.ALLOW_DETACH);
			_light_group.addChild(lg);
			_lights_map.put(m.get_name(), lg);

			update_light_marker(m);
		}

		/**
		 * Replaces the marker with a fresh one of the model's type, or removes it when the model
		 * hides its marker.
		 */
		private void update_light_marker(LightModel m) {
			String name = m.get_name();
			LightMarker marker = _light_marker_map.get(name);
			if (!m.is_marker_visible()) {
				if(marker != null) {
					marker.get_root().detach();
					_light_marker_map.remove(name);
				}
				return;
			}
			if(marker != null) {
				marker.get_root().detach();
				marker = null;
			}

			Transform3D t = get_tracing_rotation(m);

			Vector3f d = new Vector3f();
			Point3f focus = new Point3f();
			m.get_direction_transformed(d, t);
			m.get_focus_transformed(focus, t);

			switch (m.get_type()) {
			case point: marker = new PointLightMarker(); break;
			case spot: marker = new SpotMarker(); break;
			case directional: marker = new DirectionalLightMarker(); break;
			case ambient: marker = new AmbientLightMarker(); break;
			default: assert(false); return;
			}
			marker.set_light_marker_state(m, d, focus);
				// Detach capability is set before the marker root goes live so it can later be
				// removed by detach().
				marker.get_root().setCapability(BranchGroup.ALLOW_DETACH);
				_light_group.addChild(marker.get_root());
				_light_marker_map.put(m.get_name(), marker);
		}

		/**
		 * Tracing lights follow the mouse rotation and receive a copy of the current rotation; all
		 * other lights get null.
		 */
		private Transform3D get_tracing_rotation(LightModel m) {
			if(!m.is_tracing())
				return null;
			Transform3D t = new Transform3D();
			_tg_mouse_rotate.getTransform(t);
			return t;
		}

		private void create_lights() {
			for(LightModel m : MasterControl.get_lights().values())
				update_light(m);
		}

		/**
		 * Places the fog around the data. Example: platform at z 2.4 and zoom at z -0.5 give
		 * center_dist 2.9; with fogginess 0.8 front = 2.9 - 1.414 ≈ 1.49 and back ≈ 1.49 +
		 * 2.828/0.8 ≈ 5.02.
		 */
		private void update_fog() {
			Transform3D zt = new Transform3D();
			_tg_mouse_zoom_trans.getTransform(zt);
			Vector3d trans = new Vector3d();
			zt.get(trans);
			double center_dist = -trans.z;

			_simple_u.getViewingPlatform().getViewPlatformTransform().getTransform(zt);
			zt.get(trans);
			center_dist += trans.z;

			double back_fog = Settings.get_double_option(_v3d_instance, OPT_FOGGINESS);
			double epsilon = 0.00000001;
			// Clamping to (1e-8, 1] avoids division by zero; smaller values push the back distance
			// further away and thin the fog, while 1 ends it 2√2 behind the front.
			if(back_fog <= epsilon)
				back_fog = epsilon;
			else if(back_fog > 1)
				back_fog = 1;

			double front_dist = center_dist - Math.sqrt(2.0);
			_fog.setFrontDistance(front_dist);
			_fog.setBackDistance(front_dist + (2.0 * Math.sqrt(2.0)) / back_fog);
		}

		/**
		 * Acts only on lights this viewport knows; removes the marker, the light group and the
		 * subscription to the model.
		 */
		public void remove_light(LightModel lightModel) {
			BranchGroup l = _lights_map.get(lightModel.get_name());
			if(l != null) {
				LightMarker marker = _light_marker_map.get(lightModel.get_name());
				if(marker != null) {
					_light_group.removeChild(marker.get_root());
					_light_marker_map.remove(lightModel.get_name());
				}
				_light_group.removeChild(l);
				_lights_map.remove(lightModel.get_name());
				lightModel.deleteObserver(Viewport3d.this);
			}
		}

		/**
		 * Shared by init, reset_view and set_world_transform so every programmatic rotation also
		 * notifies observers.
		 */
		public void set_mouse_rotate(Transform3D trans) {
			_tg_mouse_rotate.setTransform(trans);
			_transform_notifier.setChanged();
			_transform_notifier.notifyObservers(new Message(M_ROTATION_CHANGED, null));
		}
	}

	/**
	 * The temp segment toggle reads _seg_renderers, so the Viewport3d constructor must put that
	 * renderer in before creating this toolbar.
	 */
	private final class View3dToolBar extends MyToolbar {
		public JToggleButton _jtb_fullscreen;

		public View3dToolBar() {
			AbstractAction act_fullscreen = new AbstractAction("Show Fullscreen", new ImageIcon("resources/gfx/view_fullscreen3d.png")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Rebuilds the window layout according to the button's new selection state.
					MasterControl.get_window().build_layout(_jtb_fullscreen.isSelected());
				}
			};
			_jtb_fullscreen = add_toggle_button(act_fullscreen, "Show Fullscreen", false);
			addSeparator();
			add_bool_option_toggle_button(Tex2Renderer3d.class, Tex2Renderer3d.OPT_RENDER_PLANE, new ImageIcon("resources/gfx/view_slice.png"));
			add_bool_option_toggle_button(Tex2Renderer3d.class, Tex2Renderer3d.OPT_RENDER_ORTHO, new ImageIcon("resources/gfx/view_ortho.png"));
			addSeparator();
			add_bool_option_toggle_button(Tex2Renderer3d.class, Tex2Renderer3d.OPT_RENDER_BG, new ImageIcon("resources/gfx/view_tex2d_bg.png"));
			add_bool_option_toggle_button(Tex3Renderer3d.class, Tex3Renderer3d.OPT_RENDER_BG, new ImageIcon("resources/gfx/view_tex3d_bg.png"));
			ImageStack is = MasterControl.get_is();
			Segment tmp_seg = is.get_segment(ToolSegGen.TMP_SEG_NAME);
			SegRenderer3d tmp_renderer = _seg_renderers.get(tmp_seg);
			add_bool_option_toggle_button(tmp_renderer, SegRenderer3d.OPT_VISIBLE, new ImageIcon("resources/gfx/view_tmp_seg.png"));
			// Enabled again on M_LOADING_END.
			setEnabled(false); // wait for image stack to be loaded
		}
	}

	/**
	 * Only syncs the button; setSelected does not fire an ActionEvent, so build_layout is not
	 * called from here.
	 */
	public void set_full_screen(boolean full_screen) {
		_view3d_toolbar._jtb_fullscreen.setSelected(full_screen);
	}

	private final Panel3d _panel3d;
	/**
	 * Created by Panel3d.create_universe and updated in update() on M_SELECTXYZ.
	 */
	private Shape3D _shp_selvoxel;
	private final View3dToolBar _view3d_toolbar;
	private final JLabel _v3d_label;
	/**
	 * Records which scene group each renderer was attached to, so rem_renderer detaches it from
	 * the right parent.
	 */
	private final Hashtable<Renderer3d, BranchGroup> _renderer_map = new Hashtable<Renderer3d, BranchGroup>();
	/**
	 * Must be assigned before Panel3d is built, because create_universe and update_fog read
	 * options through it.
	 */
	private final Viewport3d _v3d_instance;
	/**
	 * Light name to BranchGroup whose child 0 is the Light built by update_light.
	 */
	private final Map<String, BranchGroup> _lights_map = new HashMap<String, BranchGroup>();
	private final Map<String, LightMarker> _light_marker_map = new HashMap<String, LightMarker>();

	/**
	 * Scene ids that renderers report through get_scene_id and that add_renderer maps to the three
	 * branch groups.
	 */
	public final static int SCENE_1 = 1;
	public final static int SCENE_2 = 2;
	public final static int SCENE_3 = 3;

	/**
	 * Order matters: settings registration, then the panel and its live graph, then the temp
	 * segment renderer, which the toolbar reads, then the other renderers and the observer
	 * registrations.
	 */
	public Viewport3d() {
		Settings.register_owner(this);
		_v3d_instance = this;
		_panel3d = new Panel3d();
		_panel3d.setPreferredSize(new Dimension(DEF_WIDTH,DEF_HEIGHT));
		Segment tmp_seg = MasterControl.get_is().get_segment(ToolSegGen.TMP_SEG_NAME);
		SegRenderer3d tmp_renderer = new SegRenderer3d(this, SCENE_1, tmp_seg);
		Settings.set_bool_option(tmp_renderer, SegRenderer3d.OPT_SHOW_POINTS, true);
		Settings.set_bool_option(tmp_renderer, SegRenderer3d.OPT_SHOW_MC, false);
		_seg_renderers.put(tmp_seg, tmp_renderer);
		_view3d_toolbar = new View3dToolBar();
		_v3d_label = new JLabel("  View 3d");
		JPanel panel = new JPanel();

		panel.setLayout(new BorderLayout());
		panel.add(_v3d_label, BorderLayout.WEST);
		panel.add(_view3d_toolbar, BorderLayout.EAST);

		setLayout(new BorderLayout());
		add(panel, BorderLayout.NORTH);
		add(_panel3d, BorderLayout.CENTER);

		// Receives M_LIGHT_ADDED, M_LIGHT_REMOVED and M_LIGHTS_CLEARED.
		MasterControl.get_lights().addObserver(this, "main.view3d.Viewport3d added itself in it's constructor");

		_bbox_renderer = new BBoxRenderer3d(this, SCENE_1, MasterControl.get_is().get_bb(), "Bounding Box");
		_seg_bbox_renderer = new BBoxRenderer3d(this, SCENE_1, SegGen.get_seg_gen_bb(), "Seg Generator Bounding Box");
		Settings.set_bool_option(_seg_bbox_renderer, BBoxRenderer3d.OPT_VISIBLE, false);
		Settings.set_bool_option(_seg_bbox_renderer, BBoxRenderer3d.OPT_AUTO_COLOR, false);
		Settings.set_color_option(_seg_bbox_renderer, BBoxRenderer3d.OPT_COLOR, new Color(255, 128, 128));
		_marker_renderer = new MarkerRenderer3d(this, SCENE_1, _panel3d._tg_mouse_rotate);
		add_renderer(_bbox_renderer);
		add_renderer(_seg_bbox_renderer);
		_tex2d_renderer = new Tex2Renderer3d(this, SCENE_1);
		// The volume renderer goes into scene2 and receives the rotation group and canvas.
		_tex3d_renderer = new Tex3Renderer3d(this, SCENE_2, _panel3d._tg_mouse_rotate, _panel3d._canvas3d);
		add_renderer(_tex2d_renderer);

		MasterControl.get_is().addObserver(this, "Viewport3d()");
		MasterControl.get_v2d().get_model().addObserver(this, "Viewport3d()");
		_transform_notifier.addObserver(this, "Viewport3d()");
	}

	public Canvas3D get_canvas3d() {
		return _panel3d._canvas3d;
	}

	public SegRenderer3d get_seg_renderer(Segment seg) {
		// Hashtable rejects null keys, so a null segment is answered here instead of being passed
		// to get.
		if (seg == null)
			return null;
		return _seg_renderers.get(seg);
	}
	private final Hashtable<Segment, SegRenderer3d> _seg_renderers = new Hashtable<Segment, SegRenderer3d>();

	private final Tex2Renderer3d _tex2d_renderer;
	public Tex2Renderer3d get_tex2_renderer() { return _tex2d_renderer; }
	private final Tex3Renderer3d _tex3d_renderer;
	public Tex3Renderer3d get_tex3_renderer() { return _tex3d_renderer; }
	private final BBoxRenderer3d _bbox_renderer;
	public BBoxRenderer3d get_bbox_renderer() { return _bbox_renderer; }
	private final BBoxRenderer3d _seg_bbox_renderer;
	public BBoxRenderer3d get_seg_bbox_renderer() { return _seg_bbox_renderer; }
	private final MarkerRenderer3d _marker_renderer;
	public MarkerRenderer3d get_marker_renderer() { return _marker_renderer; }

	public void set_title_string(String str) {
		_v3d_label.setText("  View 3d" + str);
	}

	/**
	 * Restores only the rotation saved by init; zoom and pan are left as they are.
	 */
	public void reset_view() {
		_panel3d.set_mouse_rotate(_panel3d._tf_mouse_rotate_orig);
	}

	public void get_view_transform(Transform3D view_transform) {
		TransformGroup view_tg = _panel3d._simple_u.getViewingPlatform().getViewPlatformTransform();
		view_tg.getTransform(view_transform);
	}

	/**
	 * Local-to-vworld of the 2D texture renderer's group in scene1, so it combines zoom/pan,
	 * rotation and scale1.
	 */
	public void get_world_transform(Transform3D world_transform) {
		get_tex2_renderer().get_group().getLocalToVworld(world_transform);
	}

	/**
	 * Fills the caller's transform when one is given, otherwise a new one; the same pattern is
	 * used by the getters below.
	 */
	public Transform3D get_focus_transform(Transform3D t) {
		if (t == null)
			t = new Transform3D();
		_panel3d._tg_mouse_rotate.getTransform(t);
		return t;
	}

	/**
	 * Rotation times scale1 maps data coordinates into the frame of the light group, which sits
	 * beside the rotation group under zoom.
	 */
	public Transform3D get_data_to_light_transform(Transform3D t) {
		if (t == null)
			t = new Transform3D();
		Transform3D t1 = new Transform3D(), t2 = new Transform3D();

		_panel3d._tg_mouse_rotate.getTransform(t1);
		_panel3d._tg_scale_and_move1.getTransform(t2);

		t.mul(t1, t2);
		return t;
	}

	public Transform3D get_data_transform(Transform3D t) {
		if (t == null)
			t = new Transform3D();
		_panel3d._tg_scale_and_move1.getTransform(t);
		return t;
	}

	public void set_view_transform(Transform3D t) {
		_panel3d._simple_u.getViewingPlatform().getViewPlatformTransform().setTransform(t);
	}

	/**
	 * Splits a world transform of the form zoom·rotate·scale1 back into its parts. The caller's t
	 * is modified in place.
	 */
	public void set_world_transform(Transform3D t) {
		Transform3D sam1 = new Transform3D();
		_panel3d._tg_scale_and_move1.getTransform(sam1);

		// world transform can only rotate and translate the loaded data set
		// and we have to remove the scale transform
		t.mulInverse(sam1);

		// rotate only the inverse rotation to _tg_mouse_rotate. We can't do
		// this with the transform we just got
		Matrix3d rot_matrix = new Matrix3d();
		// Transform3D.get(Matrix3d) yields the normalized rotation, so any scale stays in t and
		// ends up in the zoom group.
		t.get(rot_matrix);
		Transform3D rot = new Transform3D(rot_matrix, new Vector3d(), 1);
		t.mulInverse(rot);
		_panel3d.set_mouse_rotate(rot);

		// and set the translation to _tg_mouse_zoom
		_panel3d._tg_mouse_zoom_trans.setTransform(t);
	}

	/**
	 * Chains a shader per light, each create_shader receiving the previous result; returns null
	 * when no lights exist. The order follows the iteration order of the light collection.
	 */
	public Shader get_shader_chain() {
		Shader r = null;
		Transform3D rot = new Transform3D();
		_panel3d._tg_mouse_rotate.getTransform(rot);
		for (LightModel m : MasterControl.get_lights().values())
			r = m.create_shader(r, get_light_focus_transform(m), rot);
		return r;
	}

	private Transform3D get_light_focus_transform(LightModel m) {
		return _panel3d.get_tracing_rotation(m);
	}

	public TransformGroup get_mouse_rotate() {
		return _panel3d._tg_mouse_rotate;
	}

	/**
	 * A renderer already in the map is ignored; a scene id other than the three constants is
	 * neither attached nor recorded.
	 */
	public void add_renderer(Renderer3d renderer) {
		if (!_renderer_map.containsKey(renderer)) {
			switch (renderer.get_scene_id()) {
			case SCENE_1:
				_panel3d._bg_scene1.addChild(renderer.get_group());
				_renderer_map.put(renderer, _panel3d._bg_scene1);
				break;
			case SCENE_2:
				_panel3d._bg_scene2.addChild(renderer.get_group());
				_renderer_map.put(renderer, _panel3d._bg_scene2);
				break;
			case SCENE_3:
				_panel3d._bg_scene3.addChild(renderer.get_group());
				_renderer_map.put(renderer, _panel3d._bg_scene3);
				break;
			}
		}
	}

	/**
	 * Renderers never added, or forgotten by M_LOADING_START, are left as they are.
	 */
	public void rem_renderer(Renderer3d renderer) {
		if(_renderer_map.containsKey(renderer)) {
			_renderer_map.get(renderer).removeChild(renderer.get_group());
			_renderer_map.remove(renderer);
		}
	}

	@Override
	public final void update(YObservable o, Message m) {
		ImageStack is = MasterControl.get_is();
		if (m._type == ImageStack.M_LOADING_START) {
			// Clears the attachment bookkeeping so renderers can be added again, and disables the
			// toolbar until loading ends.
			_renderer_map.clear();
			_view3d_toolbar.setEnabled(false);
			Settings.set_class_bool_option(Tex3Renderer3d.class, Tex3Renderer3d.OPT_RENDER_BG, false);
		} else if (m._type == ImageStack.M_VC_SPACING_CHANGED || m._type == ImageStack.M_VC_SET) {
			_panel3d.init();
		} else if (m._type == ImageStack.M_LOADING_END) {
			_view3d_toolbar.setEnabled(true);
		} else if (m._type == ImageStack.M_RESIZE_END) {
			_panel3d.init();
			_tex2d_renderer.resize();
			_tex3d_renderer.resize();
		} else if (m._type == Viewport2dModel.M_NEW_ACTIVE_IMAGE || m._type == Viewport2dModel.M_NEW_VIEW_MODE) {
			boolean render_plane = Settings.get_bool_option(_tex2d_renderer, Tex2Renderer3d.OPT_RENDER_PLANE);
			boolean render_ortho = Settings.get_bool_option(_tex2d_renderer, Tex2Renderer3d.OPT_RENDER_ORTHO);
			if (render_plane || render_ortho)
				_tex2d_renderer.show_planes();
		} else if (m._type == ImageStack.M_SELECTXYZ) {
			// Rebuilds the seed geometry from voxel coordinates; an empty seed list sets null
			// geometry, which hides the points.
			LinkedList<Voxel> seeds = is.get_seeds();
			PointArray points = null;
			if(seeds.size() != 0) {
				points = new PointArray(is.get_seeds().size(), PointArray.COORDINATES);
				Iterator<Voxel> vi = is.get_seeds().iterator();
				int i = 0;
				while(vi.hasNext()) {
					Voxel v = vi.next();
					points.setCoordinate(i++, new Point3f(v._x, v._y, v._z));
				}
			}
			_shp_selvoxel.setGeometry(points);
		} else if (m._type == ImageStack.M_NEW_SEGMENT) {
			Segment seg = (Segment)m._obj;
			// The renderer is created and remembered, but not attached here through add_renderer.
			SegRenderer3d renderer = new SegRenderer3d(this, SCENE_1, seg);
			_seg_renderers.put(seg, renderer);
		} else if (m._type == ImageStack.M_DEL_SEGMENT) {
			// remove renderer
			Segment seg = (Segment)m._obj;
			rem_renderer(_seg_renderers.get(seg));
			_seg_renderers.remove(seg);
		} else if (m._type == LightModel.M_TYPE_CHANGED) {
			_panel3d.update_light((LightModel)o);
		} else if (m._type == LightModel.M_TRACING_CHANGED) {
			LightModel model = (LightModel)o;
			// When the stored focus is invalid, it is moved between frames: with tracing now on it
			// is multiplied by the inverse rotation, otherwise by the rotation itself.
			boolean need_transform = !model.is_focus_valid();
			if(need_transform) {
				Transform3D t = new Transform3D();
				_panel3d._tg_mouse_rotate.getTransform(t);
				Point3f focus = model.get_focus(new Point3f());
				if(model.is_tracing())
					t.invert();
				t.transform(focus);
				model.set_focus(focus);
			}
		} else if (m._type == LightModel.M_MARKER_VISIBILITY) {
			_panel3d.update_light_marker((LightModel)o);
		} else if (o instanceof LightModel) {
			// Any other change updates the existing light node and marker in place; a light this
			// viewport never built is only logged.
			LightModel mod = (LightModel)o;
			BranchGroup container = _lights_map.get(mod.get_name());
			if(container == null) {
				YaDiV.report(YaDiV.ReportType.REPORT_DEBUG, "V3d doesnt know light " + mod.get_name());
				return;
			}
			mod.set_light_state((Light)container.getChild(0), get_light_focus_transform(mod));
			LightMarker mark = _light_marker_map.get(mod.get_name());
			if(mark != null) {
				Transform3D t = get_light_focus_transform(mod);
				Vector3f d = new Vector3f();
				Point3f focus = new Point3f();
				mod.get_direction_transformed(d, t);
				mod.get_focus_transformed(focus, t);
				mark.set_light_marker_state(mod, d, focus);
			}
		}else if (m._type == LightSettings.M_LIGHT_REMOVED) {
			_panel3d.remove_light((LightModel)m._obj);
		} else if (m._type == LightSettings.M_LIGHTS_CLEARED) {
			// Drops all light and marker bookkeeping and empties the light group in one step.
			_lights_map.clear();
			_light_marker_map.clear();
			_panel3d._light_group.removeAllChildren();
		} else if (m._type == LightSettings.M_LIGHT_ADDED) {
			_panel3d.update_light((LightModel)m._obj);
		} else if (m._type == M_ROTATION_CHANGED) {
			// Sent by the rotate behaviour and by set_mouse_rotate through _transform_notifier.
			_panel3d.update_light_directions();
		}
	}

	@Override
	public final String get_name() {
		return "Viewport 3d";
	}

	@Override
	public final void settings_changed(Object obj, String opt_name, Object opt) {
		if(obj.getClass() == LightModel.class && opt_name != LightModel.OPT_POS_X) {
			String s = LightModel.OPT_POS_Y;
		}
		if (obj.getClass() == Viewport3d.class) {
			if (opt_name == OPT_SHOW_FPS) {
				_panel3d._fps_counter.set_reporting(Settings.get_bool_option(this, OPT_SHOW_FPS));
			} else if (opt_name == OPT_FOGGINESS) {
				_panel3d.update_fog();
			} else if (opt_name == OPT_FOG_SHOW) {
				// Adding and removing at runtime relies on the root's children-write/extend
				// capabilities and the fog group's ALLOW_DETACH.
				if(Settings.get_bool_option(_v3d_instance, OPT_FOG_SHOW))
					_panel3d._root.addChild(_panel3d._fog_group);
				else
					_panel3d._root.removeChild(_panel3d._fog_group);
			} else if (opt_name == OPT_BG_COLOR) {
				Color bg = Settings.get_color_option(this, OPT_BG_COLOR);
				_panel3d._bgNode.setColor(new Color3f(bg));
			} else if (opt_name == OPT_STEREO) {
				// Only the canvas stereo flag changes here; the monoscopic view policy is set in
				// create_universe.
				_panel3d._canvas3d.setStereoEnable(Settings.get_bool_option(Viewport3d.class, OPT_STEREO));
			} else if (opt_name == OPT_STEREO_EYE_DIST) {
				// Same symmetric eye split as in create_universe, applied to the live view.
				double eye_dist = Settings.get_double_option(this, OPT_STEREO_EYE_DIST);
				_panel3d._canvas3d.getView().getPhysicalBody().setLeftEyePosition(new Point3d(-eye_dist/2.0, 0, 0));
				_panel3d._canvas3d.getView().getPhysicalBody().setRightEyePosition(new Point3d(eye_dist/2.0, 0, 0));
			}
		}
	}

	/**
	 * Exposes the spacing-aware scale1 group, which maps voxel coordinates into scene1.
	 */
	public TransformGroup get_sam1() {
		return _panel3d._tg_scale_and_move1;
	}

	public boolean get_stereo_available() {
		return _panel3d._canvas3d.getStereoAvailable();
	}
}
