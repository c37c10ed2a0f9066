/*
 * Java 3D renderer that shows a DMSurface as a green, shaded mesh in a Viewport3d, placed under a
 * TransformGroup so that moves change the transform rather than the geometry. The constructor
 * builds the branch, a transform group holding one shape, under the inherited _bg. It also
 * registers the renderer as a settings listener for SegGenYDM and as an observer of the segment.
 * create_scene converts the surface to geometry through DMSurfaceToITA.getITA. update and
 * apply_transform both left-multiply new motion onto the accumulated group transform.
 * settings_changed switches the shape's polygon attributes between wireframe and filled.
 */
package main.seggen.dm.surface.placement;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3f;

import main.Message;
import main.SegChangeInfo;
import main.Segment;
import main.seggen.SegGenYDM;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.DMSurfaceToITA;
import main.view3d.Viewport3d;

import misc.messages.YObservable;

import renderer.Renderer3d;

import settings.Settings;
import settings.SettingsListener;

public class PreviewRenderer3d extends Renderer3d implements SettingsListener
{
	/**********************************************************************************************
	 * MEMBERS
	 *********************************************************************************************/
	private DMSurface dms;

	/**
	 * This accumulates every translation and transform applied to the preview.
	 */
	private TransformGroup _tg_mc;
	private Shape3D _shp_mc_body;

	/**
	 * Created once here, with the capabilities granted in create_mc_appearance, so the live
	 * appearance can later be modified.
	 */
	private final ColoringAttributes _ca_mc = new ColoringAttributes();
	private final PolygonAttributes _pa_mc = new PolygonAttributes();

	private Material _mat_mc;

	/**********************************************************************************************
	 * CONSTRUCTION / INITIALIZATION
	 *********************************************************************************************/
	public PreviewRenderer3d( Viewport3d v3d, int scene_id, DMSurface dms, Segment seg )
	{
		super( v3d, scene_id );
		Settings.register_class_listener( SegGenYDM.class, this );

		this.dms = dms;

		/* create mc scene */
		_tg_mc = new TransformGroup();
		// Java 3D capabilities must be set before a node becomes live, otherwise the getTransform
		// and setTransform calls later throw CapabilityNotSetException.
		_tg_mc.setCapability( TransformGroup.ALLOW_TRANSFORM_READ );
		_tg_mc.setCapability( TransformGroup.ALLOW_TRANSFORM_WRITE );
		_shp_mc_body = new Shape3D();
		// Geometry write is what lets create_scene replace the mesh after the shape is live.
		_shp_mc_body.setCapability( Shape3D.ALLOW_GEOMETRY_WRITE );
		_shp_mc_body.setCapability( Shape3D.ALLOW_APPEARANCE_WRITE );
		_shp_mc_body.setCapability( Shape3D.ALLOW_APPEARANCE_READ );
		_shp_mc_body.setAppearance( create_mc_appearance() );
		_tg_mc.addChild( _shp_mc_body );
		_bg.addChild( _tg_mc );

		seg.addObserver( this, "SegRenderer3d()" );

		set_visible( false );
		set_visible( true );
	}

	/**********************************************************************************************
	 * PUBLIC METHODS
	 *********************************************************************************************/
	@Override
	public void update( YObservable sender, Message m )
	{
		// Only segment-change messages of the TRANSLATION type move the preview, and all others
		// are ignored.
		if( m._type == Segment.M_SEG_CHANGED )
		{
			SegChangeInfo sci = (SegChangeInfo) m._obj;
			if( sci._change_type == SegChangeInfo.TRANSLATION )
			{
				// _data is read as an int[3] voxel delta and converted to float.
				int[] trans = (int[]) sci._data;
				Transform3D tf3d_newtrans = new Transform3D();
				tf3d_newtrans.setTranslation( new Vector3f( trans[0], trans[1], trans[2] ) );
				Transform3D tf3d_trans = new Transform3D();

				_tg_mc.getTransform( tf3d_trans );
				// mul(a, b) stores a·b, so the new translation applies after the existing
				// transform, in world space. For example, an existing offset of (2,0,0) followed
				// by a message of (1,0,0) gives (3,0,0).
				tf3d_trans.mul( tf3d_newtrans, tf3d_trans );
				_tg_mc.setTransform( tf3d_trans );
			}
		}
	}

	@Override
	public void create_scene()
	{
		// Each call rebuilds the whole geometry from dms.
		_shp_mc_body.setGeometry( DMSurfaceToITA.getITA( dms, false ) );
	}

	private final Appearance create_mc_appearance()
	{
		Color3f seg_color3f = new Color3f( 0, 1, 0 );
		Appearance ap = new Appearance();

		// apply coloring atribs
		_ca_mc.setCapability( ColoringAttributes.ALLOW_COLOR_WRITE );
		// Java 3D uses the ColoringAttributes color when lighting is off and the Material when it
		// is on, so both are set to green.
		_ca_mc.setShadeModel( ColoringAttributes.SHADE_GOURAUD );
		_ca_mc.setColor( seg_color3f );
		ap.setColoringAttributes( _ca_mc );

		// polygon attributes
		_pa_mc.setCapability( PolygonAttributes.ALLOW_MODE_WRITE );
		// Back faces are not drawn, so the triangle winding produced by the loaders decides which
		// side of the mesh is visible.
		_pa_mc.setCullFace( PolygonAttributes.CULL_BACK );
		// The initial mode comes from the current setting, and later changes arrive through
		// settings_changed.
		if( Settings.get_bool_option( SegGenYDM.class, SegGenYDM.OPT_SHOW_WIREFRAME ) )
			_pa_mc.setPolygonMode( PolygonAttributes.POLYGON_LINE );
		else
			_pa_mc.setPolygonMode( PolygonAttributes.POLYGON_FILL );
		// Read access lets settings_changed fetch the polygon attributes from the live appearance,
		// and ALLOW_MODE_WRITE on _pa_mc lets it change the mode.
		ap.setCapability( Appearance.ALLOW_POLYGON_ATTRIBUTES_READ );
		ap.setCapability( Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE );
		ap.setPolygonAttributes( _pa_mc );

		// apply material
		_mat_mc = new Material();
		_mat_mc.setCapability( Material.ALLOW_COMPONENT_WRITE );
		_mat_mc.setShininess( 50 );
		_mat_mc.setDiffuseColor( seg_color3f );
		_mat_mc.setSpecularColor( new Color3f( 0.8f, 0.8f, 0.8f ) );
		ap.setMaterial( _mat_mc );

		return ap;
	}

	public void apply_transform( Matrix4d rot )
	{
		Transform3D tf3d_trans = new Transform3D();

		_tg_mc.getTransform( tf3d_trans );
		// The matrix is left-multiplied, so it acts about the world origin rather than the mesh's
		// own position. For example, a mesh translated to (10,0,0) and then rotated 90° about z
		// ends up at (0,10,0).
		tf3d_trans.mul( new Transform3D( rot ), tf3d_trans );
		_tg_mc.setTransform( tf3d_trans );
	}

	/**********************************************************************************************
	 * SettingsListener
	 *********************************************************************************************/
	@Override
	public void settings_changed( Object obj, String opt_name, Object opt )
	{
		// The passed value opt is not used; the setting is read again from Settings.
		if( opt_name.equals( SegGenYDM.OPT_SHOW_WIREFRAME ) )
		{
			if( Settings.get_bool_option( SegGenYDM.class, SegGenYDM.OPT_SHOW_WIREFRAME ) )
				_shp_mc_body.getAppearance().getPolygonAttributes().setPolygonMode( PolygonAttributes.POLYGON_LINE );
			else
				_shp_mc_body.getAppearance().getPolygonAttributes().setPolygonMode( PolygonAttributes.POLYGON_FILL );
		}
	}
}
