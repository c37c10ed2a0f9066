/*
 * Small 3D preview of one light: a semitransparent sphere lit by the model's light, a red dot at
 * the light's position and a green dot at its focus. The panel observes both its LightModel and
 * the main viewport's transform notifier; each notice rebuilds or retunes the light and moves the
 * two markers. Mouse drags rotate the focus or orbit the position around it, and the wheel moves
 * the position along the line to the focus, all by writing into the model, which then notifies
 * this panel.
 */
package main.view3d;

import com.sun.j3d.utils.geometry.Primitive;
import com.sun.j3d.utils.geometry.Sphere;
import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.media.j3d.Appearance;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Light;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.swing.JPanel;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import main.MasterControl;
import main.Message;

import misc.messages.YObservable;
import misc.messages.YObserver;

/**
 * displays immediate renderings of a single light source.
 */
public class LightEditor3D extends JPanel implements YObserver
{
  private LightModel _model;
  private Canvas3D _canvas3d;
  private SimpleUniverse _simple_u;
  private TransformGroup _shifted_scene_root;
  /**
   * Holds the current Light as child 0; replaced wholesale when the light type changes, and null
   * after set_model(null).
   */
  private BranchGroup _light;
  /**
   * Infinite-radius bounds so the light reaches everything in the scene.
   */
  private BoundingSphere _bounds;
  private TransformGroup _position_marker;
  private TransformGroup _focus_marker;

  class Listener3D implements MouseListener, MouseMotionListener,
          MouseWheelListener
    {
      /**
       * Mouse position at the last press or drag; each drag measures its step against these, then
       * stores the new position.
       */
      int x;
      int y;

      public void mouseDragged(MouseEvent e)
              {
                // With tracing on, the focus is taken in viewport-transformed coordinates, the
                // same space the light and the focus marker use.
                Transform3D ftrans = get_focus_transform();
                Point3f foc = _model.get_focus_transformed(new Point3f(),
                        ftrans);

                // change focus?
                if ((e.getModifiersEx() & MouseEvent.BUTTON3_DOWN_MASK) != 0)
                  {
                    // phase I - compute overall rotation
                    Transform3D t3d = new Transform3D();
                    // 0.03 rad per pixel: dragging 10 px down gives y - getY() = -10 and a 0.3 rad
                    // turn about X. rotX and rotY each replace the whole matrix, so the two turns
                    // are applied to foc one after the other instead of being composed.
                    t3d.rotX(-.03f * (y - e.getY()));
                    t3d.transform(foc);
                    t3d.rotY(-.03f * (x - e.getX()));
                    t3d.transform(foc);

                    // phase II - rotate against accumulated rotation
                    // - bring foc to origin position
                    if (ftrans != null)
                      {
                        // The rotation was done in transformed space; inverting the focus
                        // transform maps the result back to the model's own focus coordinates
                        // before it is stored.
                        ftrans.invert();
                        ftrans.transform(foc);
                      }
                    _model.set_focus(foc);
                  }

                // change position?
                if ((e.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) != 0)
                  {
                    // If both buttons are held, foc here is the value already rotated and mapped
                    // back by the branch above.
                    Point3f pos =
                            _model.get_position(new Point3f());

                    Transform3D t3d = new Transform3D();

                    // this rotates around light focus
                    pos.sub(foc);
                    t3d.rotX(-.03f * (y - e.getY()));
                    t3d.transform(pos);
                    t3d.rotY(-.03f * (x - e.getX()));
                    t3d.transform(pos);
                    pos.add(foc);

                    _model.set_position(pos);
                  }
                x = e.getX();
                y = e.getY();
              }

      public void mouseMoved(MouseEvent e)
              {
              }

      public void mouseWheelMoved(MouseWheelEvent e)
              {
                Transform3D ftrans = get_focus_transform();
                Point3f foc = _model.get_focus_transformed(new Point3f(),
                        ftrans);

                // move along line between foc and position
                // move closer to foc when scrolling downwards

                Point3f pos = _model.get_position(new Point3f());
                Transform3D t3d = new Transform3D();

                pos.sub(foc);
                // Distance to the focus is scaled by 2^(-0.1·rotation): one notch with rotation 1
                // gives about 0.933, rotation -1 about 1.072, and ten notches of rotation 1 halve
                // the distance.
                t3d.setScale(Math.pow(2.0d, -.1d * e.getWheelRotation()));
                t3d.transform(pos);
                pos.add(foc);

                _model.set_position(pos);
              }

      public void mouseClicked(MouseEvent e)
              {
              }

      public void mouseEntered(MouseEvent e)
              {
              }

      public void mouseExited(MouseEvent e)
              {
              }

      public void mousePressed(MouseEvent e)
              {
                x = e.getX();
                y = e.getY();
              }

      public void mouseReleased(MouseEvent e)
              {
              }
    }

  public LightEditor3D(LightModel model)
    {
      // the scene must exist before the model builds its light into it
      create_scene();
      set_model(model);
      setLayout(new BorderLayout());
      add(_canvas3d);
      
      // Viewport transform changes also reach update, which is how a tracing light follows the
      // view's rotation.
      MasterControl.get_v3d()._transform_notifier.addObserver(this,
              "LightEditor3D()");
    }

  public void set_model(LightModel m)
    {
      if (m == _model)
        return;

      if (_model != null)
        {
          _model.deleteObserver(this);
          // Detaching from the live scene needs ALLOW_DETACH on the group and ALLOW_CHILDREN_WRITE
          // on the shifted root.
          _light.detach();
          _light = null;
        }

      _model = m;

      if (_model != null)
        {
          _model.addObserver(this, "added in LightEditor3D::set_model");
          update_light();
          update_markers();
        }
    }

  public void update(YObservable o, Message m)
    {
      if (_model == null)
        return;

      // A type change needs a new Light object, so the light is rebuilt; other model changes and
      // viewport rotations only push new state into the existing Light at child 0. Markers are
      // moved after every notice.
      if (m._type == LightModel.M_TYPE_CHANGED)
        update_light();
      else if (o == _model)
        // keep everything update
        _model.set_light_state((Light) _light.getChild(0), get_focus_transform());
      else if (m._type == Viewport3d.M_ROTATION_CHANGED)
        // transformation changed - update light state
        _model.set_light_state((Light) _light.getChild(0), get_focus_transform());

      update_markers();
    }

  private Transform3D get_focus_transform()
    {
      // Null when not tracing; update_markers then leaves the focus untransformed.
      return _model.is_tracing() ? MasterControl.get_v3d().get_focus_transform(null) : null;
    }

  private void update_light()
    {
      if (_model == null)
        return;

      Light l = _model.fiat_lux(get_focus_transform());
      // Made mutable because update later changes this Light in place through set_light_state
      // while it is live.
      LightModel.make_mutable(l);
      l.setInfluencingBounds(_bounds);
      if (_light != null)
        _light.detach();

      _light = new BranchGroup();
      _light.setCapability(BranchGroup.ALLOW_DETACH);
      _light.addChild(l);
      // Adding to the live shifted root needs ALLOW_CHILDREN_EXTEND, set in create_scene.
      _shifted_scene_root.addChild(_light);
    }

  private void update_markers()
    {
      if (_model == null)
        return;
      
      Transform3D t = new Transform3D();

      Vector3f position = new Vector3f(_model.get_position
              (new Point3f()));

      // setTranslation replaces only the translation of t, so reusing t for the focus marker keeps
      // the identity rotation.
      t.setTranslation(position);
      _position_marker.setTransform(t);

      Vector3f focus = new Vector3f(_model.get_focus(new Point3f()));

      if (_model.is_tracing())
        // the light gets the same focus transform in update_light
        get_focus_transform().transform(focus);

      t.setTranslation(focus);
      _focus_marker.setTransform(t);
    }

  private void create_scene()
    {
      GraphicsConfiguration config =
              SimpleUniverse.getPreferredConfiguration();

      _canvas3d = new Canvas3D(config);
      _canvas3d.setMinimumSize(new Dimension(200, 200));
      _canvas3d.setPreferredSize(new Dimension(200, 200));

      _simple_u = new SimpleUniverse(_canvas3d);

      // This will move the ViewPlatform back a bit so the
      // objects in the scene can be viewed.
      _simple_u.getViewingPlatform().setNominalViewingTransform();
      _simple_u.getViewer().getView().setFrontClipDistance(0.001);

      BranchGroup root = new BranchGroup();

      _light = new BranchGroup();
      _light.setCapability(BranchGroup.ALLOW_DETACH);

      // shift real scene content away from camera
      Transform3D shift_trans = new Transform3D();
      shift_trans.setTranslation(new Vector3d(0.0d, 0.0d, -0.5d));
      _shifted_scene_root = new TransformGroup(shift_trans);
      _shifted_scene_root.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
      _shifted_scene_root.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);

      _bounds = new BoundingSphere(new Point3d(0.0d, 0.0d, 0.0d),
              Double.MAX_VALUE);

      Node obj = create_central_object();
      _shifted_scene_root.addChild(obj);

      root.addChild(_shifted_scene_root);

      Appearance app = new Appearance();
      ColoringAttributes cat = new ColoringAttributes();
      cat.setColor(1.0f, 0.0f, 0.0f);
      app.setColoringAttributes(cat);
      // Both markers hang from root, not the shifted root, so they get no -0.5 z offset.
      _position_marker = new TransformGroup();
      _position_marker.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      _position_marker.addChild(new Sphere(0.02f, 0, 5, app));
      root.addChild(_position_marker);

      app = new Appearance();
      cat = new ColoringAttributes();
      cat.setColor(0.0f, 1.0f, 0.0f);
      app.setColoringAttributes(cat);
      _focus_marker = new TransformGroup();
      _focus_marker.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
      _focus_marker.addChild(new Sphere(0.02f, 0, 5, app));
      root.addChild(_focus_marker);

      // _model is still null when the constructor calls create_scene, so these two calls return at
      // once; the real light and markers come from set_model.
      update_light();

      update_markers();

      _simple_u.addBranchGraph(root);

      Listener3D l3d = new Listener3D();
      _canvas3d.addMouseListener(l3d);
      _canvas3d.addMouseMotionListener(l3d);
      _canvas3d.addMouseWheelListener(l3d);
    }

  private Node create_central_object()
    {
      BranchGroup bg = new BranchGroup();

      Appearance app = new Appearance();
      Material mat = new Material();
      mat.setAmbientColor(1.0f, 1.0f, 1.0f);
      mat.setSpecularColor(1.0f, 1.0f, 1.0f);
      mat.setDiffuseColor(0.8f, 0.8f, 0.8f);

      ColoringAttributes rend = new ColoringAttributes();
      PolygonAttributes papp = new PolygonAttributes();
      // Culling is off and back-face normals are flipped, so the inside of the transparent sphere
      // is also drawn and lit.
      papp.setBackFaceNormalFlip(true);
      papp.setCullFace(PolygonAttributes.CULL_NONE);
      rend.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
      app.setColoringAttributes(rend);
      app.setMaterial(mat);
      TransparencyAttributes trap = new TransparencyAttributes();
      trap.setTransparency(0.2f);
      trap.setTransparencyMode(TransparencyAttributes.NICEST);
      app.setTransparencyAttributes(trap);
      app.setPolygonAttributes(papp);

      // Normals are generated so the material responds to the light; 100 divisions keep the
      // shading smooth.
      Primitive sph = new Sphere(.75f, Primitive.GENERATE_NORMALS, 100);
      sph.setAppearance(app);
      bg.addChild(sph);

      return bg;
    }
}
