/*
 * Draws the surface chosen in a SurfaceSelector as a red mesh inside a transformable group in a
 * Renderer3d scene graph. Geometry is rebuilt through DMSurfaceToITA when the combo box fires, or
 * when SurfaceStorage reports a transform or reset. It is cleared when the shown surface is
 * deleted. Changes to the wireframe option switch the polygon mode between lines and fill.
 */
package main.seggen.dm.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;

import main.Message;
import main.seggen.SegGenYDM;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.DMSurfaceToITA;
import main.seggen.dm.surface.SurfaceAndMetadata;
import main.seggen.dm.surface.SurfaceStorage;
import main.view3d.Viewport3d;

import misc.messages.YObservable;

import renderer.Renderer3d;

import settings.Settings;
import settings.SettingsListener;

public class SurfaceSelectorRenderer extends Renderer3d implements ActionListener, SettingsListener{
    
	
	/** The transform group that contains the selected surface */
	private TransformGroup _tg_mc;
	
	/** The shape showing the selected surface */
	private Shape3D _shp_mc_body;
	
	/** Coloring Attributes of the surface mesh */
	private final ColoringAttributes _ca_mc = new ColoringAttributes();
	
	private final PolygonAttributes _pa_mc = new PolygonAttributes();
	
	private Material _mat_mc;
	
	/**
	 * Queried on every rebuild. The current selection, not the message payload, decides what is
	 * drawn.
	 */
	private final SurfaceSelector surf_selector;
	
	/**
	 * The surface whose geometry is currently set on the shape, or null when the shape is empty.
	 */
	private DMSurface visible_surface = null;
	
	public SurfaceSelectorRenderer(Viewport3d v3d, int scene_id, SurfaceSelector surf_selector) {
		super(v3d, scene_id);
		// Makes settings_changed fire for SegGenYDM options. That method then filters by option
		// name.
		Settings.register_class_listener(SegGenYDM.class, this);
		
        this.surf_selector = surf_selector;
        
        SurfaceStorage.getInstance().addObserver(this, "SurfaceSelectorRenderer()");
        
        
        this._tg_mc = new TransformGroup();
		// Read and write capabilities let apply_transform get and set the transform after the
		// group is in the scene.
		this._tg_mc.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
		this._tg_mc.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

		this._shp_mc_body = new Shape3D();
		// Geometry-write and appearance-read capabilities let the geometry be swapped and the
		// polygon attributes be reached later, through getAppearance.
		this._shp_mc_body.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
		this._shp_mc_body.setCapability(Shape3D.ALLOW_APPEARANCE_READ);
		this._shp_mc_body.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
		this._shp_mc_body.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_READ);
		this._shp_mc_body.setCapability(Shape3D.ALLOW_APPEARANCE_OVERRIDE_WRITE);
		this._shp_mc_body.setAppearance(create_mc_appearance());

		this._tg_mc.addChild(this._shp_mc_body);
		this._bg.addChild(this._tg_mc);
		
		if (surf_selector.isSelectionAvailable()){
			visible_surface = surf_selector.getSelectedSurface();
			this._shp_mc_body.setGeometry(DMSurfaceToITA.getITA(visible_surface, false));	
		}
		
		set_visible(false);
		set_visible(true);
		set_visible(false);
	}
	
	@Override
    public void update(YObservable sender, Message m) {
		if (m._type ==SurfaceStorage.M_DEL_SURFACE){
			// Compares by reference, so only the exact surface object being drawn is cleared.
			if (visible_surface == ((SurfaceAndMetadata)m._obj).surface){
				this._shp_mc_body.setGeometry(null);
				visible_surface = null;
			}
		}else if (m._type ==SurfaceStorage.M_TRANSFORMED_SURFACE){
			// Transform and reset messages are not checked against visible_surface. They always
			// redraw the current selection, if there is one.
			if (surf_selector.isSelectionAvailable()){
				visible_surface = surf_selector.getSelectedSurface();
				this._shp_mc_body.setGeometry(DMSurfaceToITA.getITA(visible_surface, false));
			}
			
		}else if (m._type ==SurfaceStorage.M_RESET_SURFACE){
			if (surf_selector.isSelectionAvailable()){
				visible_surface = surf_selector.getSelectedSurface();
				this._shp_mc_body.setGeometry(DMSurfaceToITA.getITA(visible_surface, false));
			}
			
		}
	}
	
	
	
	
	@Override
    public void create_scene() {
		//Do Nothing
	}
	
	private final Appearance create_mc_appearance() {
        // Pure red is used for both the flat coloring and the diffuse material colour.
        Color3f seg_color3f = new Color3f(1,0,0); 
        
        Appearance ap = new Appearance();
        
        this._ca_mc.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE); 
        this._ca_mc.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
        this._ca_mc.setColor(seg_color3f);
        ap.setColoringAttributes(this._ca_mc);

        // Mode-write capability is what lets settings_changed flip wireframe on a live appearance.
        _pa_mc.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
        _pa_mc.setCullFace(PolygonAttributes.CULL_BACK);
        _pa_mc.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        // The initial mode follows the stored option, so a renderer created while wireframe is on
        // starts as lines.
        if (Settings.get_bool_option(SegGenYDM.class, SegGenYDM.OPT_SHOW_WIREFRAME))
        _pa_mc.setPolygonMode(PolygonAttributes.POLYGON_LINE);
        else
        _pa_mc.setPolygonMode(PolygonAttributes.POLYGON_FILL);
        ap.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
        // Read access is needed because settings_changed gets these attributes back through the
        // appearance.
        ap.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_READ);
        ap.setPolygonAttributes(_pa_mc);

        this._mat_mc = new Material();
        this._mat_mc.setCapability(Material.ALLOW_COMPONENT_WRITE);
        this._mat_mc.setShininess(50.0f);

        /* set diffuse component */
        this._mat_mc.setDiffuseColor(seg_color3f);

        /* Set the specular color of the Material object */
        _mat_mc.setSpecularColor(new Color3f(0.8f, 0.8f, 0.8f));

        ap.setMaterial(this._mat_mc);

        return ap;
    }
	
	public void apply_transform(Matrix4d rot){
		Transform3D tf3d_trans = new Transform3D();
		this._tg_mc.getTransform(tf3d_trans);

		// Pre-multiplies, so the new transform is rot × old. The rotation acts after any earlier
		// transforms, in the parent frame.
		tf3d_trans.mul(new Transform3D(rot), tf3d_trans);
		this._tg_mc.setTransform(tf3d_trans);
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Clears first so that picking the placeholder leaves the shape empty.
		if (visible_surface != null){
			this._shp_mc_body.setGeometry(null);
			visible_surface = null;
		}
		if (surf_selector.isSelectionAvailable()){
			visible_surface = surf_selector.getSelectedSurface();
			this._shp_mc_body.setGeometry(DMSurfaceToITA.getITA(visible_surface, false));	
		}
	}

	@Override
	public void settings_changed(Object obj, String opt_name, Object opt) {
		if (opt_name.equals(SegGenYDM.OPT_SHOW_WIREFRAME)){
			if (Settings.get_bool_option(SegGenYDM.class, SegGenYDM.OPT_SHOW_WIREFRAME)){
				_shp_mc_body.getAppearance().getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_LINE);
			}else{
				_shp_mc_body.getAppearance().getPolygonAttributes().setPolygonMode(PolygonAttributes.POLYGON_FILL);
			}
		}
		
	}

    
}
