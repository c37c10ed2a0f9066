/*
 * Draws the surface selected in the shared SurfaceList as one red Java 3D shape under a transform
 * group. The scene nodes are built once in the constructor, and the shape's geometry is swapped
 * whenever the list selection changes or SurfaceStorage reports a transformed, reset or deleted
 * surface. Placement start and end messages hide and restore the shape. The polygon mode follows
 * the wireframe setting, both at construction and on later settings changes, and apply_transform
 * rotates the whole model group.
 */
package main.seggen.dm.gui;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;

import main.Message;
import main.seggen.SegGenYDM;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.DMSurfaceToITA;
import main.seggen.dm.surface.SurfaceAndMetadata;
import main.seggen.dm.surface.SurfaceStorage;
import main.seggen.dm.surface.placement.PlacementController;
import main.view3d.Viewport3d;

import misc.messages.YObservable;

import renderer.Renderer3d;

import settings.Settings;
import settings.SettingsListener;

/**
 * A class that updates the view of a current DMSurface
 *
 */
public class SurfaceListRenderer extends Renderer3d implements ListSelectionListener, SettingsListener {

	// class members to store this object geometry 

	// model characteristics
    private TransformGroup _tg_mc;
    /**
     * Its geometry is replaced on every selection or surface change and set to null to hide the
     * model.
     */
    private Shape3D _shp_mc_body;
    /**
     * Built in create_mc_appearance and kept on the shape's appearance for the renderer's
     * lifetime.
     */
    private final ColoringAttributes _ca_mc=new ColoringAttributes();
    private final PolygonAttributes _pa_mc =new PolygonAttributes();
    private Material _mat_mc;

	private final SurfaceStorage surf_store = SurfaceStorage.getInstance();
	/**
	 * The surface whose geometry is on screen; null when nothing is shown, so placement end knows
	 * whether to redraw.
	 */
	private DMSurface visible_surface = null;
	private SurfaceList surf_list;

    /**
     * Constructor.
     * @param v3d      the viewport this 3d object is in
     * @param scene_id the id of the scene this renderer belongs to
     */
    public SurfaceListRenderer(Viewport3d v3d, int scene_id) {

    	super(v3d,scene_id);		
		
		// Registering here is what routes wireframe option changes to settings_changed.
		Settings.register_class_listener(SegGenYDM.class, this);

        surf_list = SurfaceList.getInstance();
        // down here, we construct the scenegraphs for this renderer
        // contruct this renderers actual 3d view

        // first, create the transform group for the model
        _tg_mc=new TransformGroup();
        // Java 3D needs these flags set before the node goes live, or later getTransform and
        // setTransform calls in apply_transform fail.
        _tg_mc.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        _tg_mc.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);

		// create the model
        _shp_mc_body=new Shape3D();
        // Geometry and appearance write access let the shape be swapped and restyled after the
        // scene is live.
        _shp_mc_body.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        _shp_mc_body.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        _shp_mc_body.setCapability(Shape3D.ALLOW_APPEARANCE_READ);

		// house it
        _shp_mc_body.setAppearance(create_mc_appearance());

        _tg_mc.addChild(_shp_mc_body);
		
        _bg.addChild(_tg_mc);
		
		// A surface already selected when the renderer is built is shown at once instead of
		// waiting for the next selection change.
		surf_list._jl_dms_list.addListSelectionListener(this);
		if(surf_list._jl_dms_list.getSelectedIndex() >= 0) {
			visible_surface = ((SurfaceAndMetadata)surf_list._jl_dms_list.getSelectedValue()).surface;
			_shp_mc_body.setGeometry(DMSurfaceToITA.getITA(visible_surface, false));
		}
    	
    	surf_store.addObserver(this, "SurfaceListRenderer()");
    	
    }


	/**
	 * Each message type is handled separately; any other type leaves the view unchanged.
	 */
	@Override
	public void update(YObservable sender, Message m) {
		if(m._type == SurfaceStorage.M_DEL_SURFACE) {
			// Compared by reference, so the shape is cleared only when the deleted surface is the
			// one on screen.
			if(visible_surface == ((SurfaceAndMetadata) m._obj).surface) {
				_shp_mc_body.setGeometry(null);
				visible_surface = null;
			}
		}
		else if(m._type == SurfaceStorage.M_TRANSFORMED_SURFACE) {
			// Transform and reset messages rebuild geometry from the current selection, since
			// reset replaces the surface object in the metadata.
			if(surf_list._jl_dms_list.getSelectedIndex() >= 0) {
				visible_surface = ((SurfaceAndMetadata)surf_list._jl_dms_list.getSelectedValue()).surface;
				_shp_mc_body.setGeometry(DMSurfaceToITA.getITA(visible_surface, false));
			}
		}
		else if(m._type == SurfaceStorage.M_RESET_SURFACE) {
			if(surf_list._jl_dms_list.getSelectedIndex() >= 0) {
				visible_surface = ((SurfaceAndMetadata)surf_list._jl_dms_list.getSelectedValue()).surface;
				_shp_mc_body.setGeometry(DMSurfaceToITA.getITA(visible_surface, false));
			}
		}
		else if(m._type == PlacementController.M_DMPLACEMENT_START) {
			// The shape is hidden during placement; visible_surface is kept so placement end can
			// rebuild it.
			_shp_mc_body.setGeometry(null);
		}
		else if(m._type == PlacementController.M_DMPLACEMENT_END) {
			if(visible_surface != null)
				_shp_mc_body.setGeometry(DMSurfaceToITA.getITA(visible_surface, false));
		}
	}

	@Override
	/** intentionally left blank */
	public void create_scene() {		
	}
	
	/**
     * Helper method.
     * Create the appearance node for the model characteristics
     */
    private final Appearance create_mc_appearance() {
		Color3f seg_color3f = new Color3f( 1,0,0);
        Appearance ap=new Appearance();
        // Mode write and polygon attributes read and write access are what settings_changed needs
        // to switch between line and fill at run time.
        _ca_mc.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        _ca_mc.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
        _ca_mc.setColor( seg_color3f );
        ap.setColoringAttributes(_ca_mc);
		
        _pa_mc.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
        // Back faces are culled, so a surface seen from inside or with flipped winding can look
        // empty.
        _pa_mc.setCullFace(PolygonAttributes.CULL_BACK);
        if(Settings.get_bool_option(SegGenYDM.class, SegGenYDM.OPT_SHOW_WIREFRAME))
        	_pa_mc.setPolygonMode(PolygonAttributes.POLYGON_LINE);
        else
        	_pa_mc.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        ap.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
        ap.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
        ap.setPolygonAttributes(_pa_mc);
		
        _mat_mc=new Material();
        _mat_mc.setCapability(Material.ALLOW_COMPONENT_WRITE);
        _mat_mc.setShininess(50.0f);
        _mat_mc.setDiffuseColor(seg_color3f);
        _mat_mc.setSpecularColor(new Color3f(0.8f,0.8f,0.8f));
        ap.setMaterial(_mat_mc);
		
        return ap;
    }

	/**
	 * Premultiplies the model transform with the given matrix.
	 */
	public void apply_transform(Matrix4d rot) {
		Transform3D tf3d_trans=new Transform3D();
		_tg_mc.getTransform(tf3d_trans);
		tf3d_trans.mul(new Transform3D(rot), tf3d_trans);
		_tg_mc.setTransform(tf3d_trans);
	}


	@Override
	public void valueChanged(ListSelectionEvent e) {
		// The old geometry is cleared first, so a cleared selection leaves nothing on screen.
		if(visible_surface != null) {
			_shp_mc_body.setGeometry(null);
			visible_surface = null;
		}
		if(surf_list._jl_dms_list.getSelectedIndex() >= 0) {
			visible_surface = ((SurfaceAndMetadata)surf_list._jl_dms_list.getSelectedValue()).surface;
			_shp_mc_body.setGeometry(DMSurfaceToITA.getITA(visible_surface, false));
		}
	}


	@Override
	public void settings_changed(Object obj, String opt_name, Object opt) {
		// Only the wireframe option is handled; the value is read from Settings instead of from
		// opt.
		if(opt_name.equals(SegGenYDM.OPT_SHOW_WIREFRAME)) {
			if(Settings.get_bool_option(SegGenYDM.class, SegGenYDM.OPT_SHOW_WIREFRAME))
				_shp_mc_body.getAppearance().getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_LINE);
			else
				_shp_mc_body.getAppearance().getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_FILL);
		}			
	}
}
