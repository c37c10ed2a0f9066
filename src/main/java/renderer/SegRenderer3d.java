/*
 * Builds and maintains Java 3D scene content for one segment: a marching-cube surface, split into
 * a body shape and a closing shape, plus a point cloud, each under its own TransformGroup attached
 * to _bg. Geometry is computed by McRenderThread and Points3dRenderThread, which receive the
 * shapes and groups; this class starts or restarts those threads from create_scene, update and
 * settings_changed. Appearance parts are kept as fields with write capabilities, so colour,
 * polygon mode, point size, point style and transparency change in place without new geometry, and
 * translations only change the group transforms. The constructor must register with Settings
 * before it reads any option.
 */
package renderer;

import java.awt.Color;

import javax.media.j3d.Appearance;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Material;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3f;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.SegChangeInfo;
import main.Segment;
import main.view3d.Viewport3d;

import misc.messages.YObservable;

import settings.Settings;
import settings.SettingsOwner;

/**
 * The SegRenderer3D class renders an Segment Object in a 3D View. The rendering algorithm
 * is based on the Marching Cube algorithm.
 */
public final class SegRenderer3d extends Renderer3d implements SettingsOwner
{
    /******************************************************************
     *                          Options
     ******************************************************************/
    public static final String OPT_SHOW_POINTS = Settings.register_bool_opt(SegRenderer3d.class, "draw points",
            "Enables or disables the rendering of the segment as a point cloud.", false);

    /**
     * create_scene and settings_changed read this; turning it off stops the surface thread and
     * clears both surface shapes.
     */
    public static final String OPT_SHOW_MC = Settings.register_bool_opt(SegRenderer3d.class, "draw mc",
            "Enables or disables the Marching Cube rendering of the segment surface.", true);

    /**
     * These two texture options are passed on to the texture renderers only while this renderer is
     * visible.
     */
    public static final String OPT_SHOW_TEX2D = Settings.register_bool_opt(SegRenderer3d.class, "draw tex 2d",
            "True if the segment should be shown in the texture2d background rendering.", false);

    public static final String OPT_SHOW_TEX3D = Settings.register_bool_opt(SegRenderer3d.class, "draw tex 3d",
            "True if the segment should be shown in the texture3d background rendering.", false);

    /**
     * Defaults to false, and the constructor copies it into _visible.
     */
    public static final String OPT_VISIBLE = Settings.register_bool_opt(SegRenderer3d.class, "visible",
            "Determines if the segment is visible or not.", false);

    /**
     * A value of 0.0 means the point appearance gets no transparency attributes at all.
     */
    public static final String OPT_POINT_TRANS = Settings.register_double_opt(SegRenderer3d.class, "point transparency",
            "Transparency for the PointCloud if show points is enabled.", 0.0);

    /**
     * Changing this distance makes settings_changed rebuild the point cloud when points are shown.
     */
    public static final String OPT_POINT_DIST = Settings.register_int_opt(SegRenderer3d.class, "point dist",
            "Distance between two voxels in point cloud rendering. Lower distances result in more dense point cloud" +
            "and slower rendering.", 1);

    /**
     * Size and circle style are applied live to _pa_points, with no rebuild of the point cloud.
     */
    public static final String OPT_POINT_SIZE = Settings.register_int_opt(SegRenderer3d.class, "point size",
            "Size of the Points.", 2);

    public static final String OPT_POINT_CIRCLES = Settings.register_bool_opt(SegRenderer3d.class, "point style circles",
            "Draws Points as Circles.", false);

    public static final String OPT_POINT_MAX = Settings.register_int_opt(SegRenderer3d.class, "point max number",
            "Maximum number of points that will be send to the GFX card. This is necessary because some gfx cards" +
                    "stop or even crash when to many points are sent.", 5000000);

    /**
     * A change to this option or to any of the other surface options below re-runs the
     * marching-cube thread, but only when both the visible option and the surface option are on.
     */
    public static final String OPT_MC_CLOSING = Settings.register_bool_opt(SegRenderer3d.class, "mc closing",
            "Enables or disables if the Marching Cube closing surface (at the voxel cube borders) should" +
                    "be shown.", true);

    public static final String OPT_MC_REFINE = Settings.register_bool_opt(SegRenderer3d.class, "mc refine",
            "If refining is enabled, the Marching Cube Algorithm starts with a low (but fast) resolution and" +
            "which is refined step-wise.", true);

    public static final String OPT_MC_REFINE_MIN_BB_DIAG = Settings.register_int_opt(SegRenderer3d.class, "mc refine min bb",
            "Minimum bounding box size before the refining is enabled. Very small segments dont need to be refined.", 100000);

    public static final String OPT_MC_SMOOTH = Settings.register_int_opt(SegRenderer3d.class, "mc smooth",
            "Number of smoothing circles for the MC algorithm. The more circles, the smoother (but also more wrong) the resulting" +
            "surface. If set to 0, smoothing is completely disabled.", 3);

    public static final String OPT_MC_SMOOTH_SP = Settings.register_bool_opt(SegRenderer3d.class, "mc smooth spacing",
            "If set to true, the smoothing method tries to incorperate the spacings in x-, y and z-direction.", true);

    public static final String OPT_MC_MAX_TRIAS = Settings.register_int_opt(SegRenderer3d.class, "mc maximum tria num",
            "Maximum number of triangles for the Marching Cube algorithm. This is necessary because some gfx cards" +
                    "stop when two many triangles are rendered.", 1000000);

    public static final String OPT_MC_WIREFRAME = Settings.register_bool_opt(SegRenderer3d.class, "mc wireframe",
            "Show MC Surface as wireframe", false);

    public static final String OPT_MC_DIST = Settings.register_int_opt(SegRenderer3d.class, "mc dist",
            "Voxel-Distance for the Marching Cube algorithm. Larger distance values results in faster rendering" +
            "but worse approximation. If refining is enabled, this option is used for the initial rendering.", 4);

    public static final String OPT_MC_OLD_LUT = Settings.register_bool_opt(SegRenderer3d.class, "mc old table",
            "True if the original marching cube table should be used. The new table does not produce holes.", false);

    public static final String OPT_STRIPIFY = Settings.register_bool_opt(SegRenderer3d.class, "stripify mc",
            "Use Java Stripifier", false);
    /******************************************************************
     *                          Members
     ******************************************************************/
    /** Segment which is rendered */
    private final Segment _seg;

    /** Shape3D for the MarchingCube Surface */
    private final Shape3D _shp_mc_body;

    /** Shape3D for the MarchingCube Surface at the box borders */
    private final Shape3D _shp_mc_closing;

    /** Shape3D for the Points in a Point Cloud representation */
    private final Shape3D _shp_points;

    /**
     * Kept as fields with ALLOW_COLOR_WRITE so update can recolour the surface and the points in
     * place.
     */
    private final ColoringAttributes _ca_mc     = new ColoringAttributes();
    private final ColoringAttributes _ca_points = new ColoringAttributes();
    /**
     * Shared by both surface appearances, so switching to wireframe affects the body and the
     * closing shape together.
     */
    private final PolygonAttributes  _pa_mc     = new PolygonAttributes();
    /**
     * Not final because create_mc_appearance assigns it; update later changes its diffuse colour.
     */
    private Material _mat_mc;


    /**
     * These two TransformGroups are used to avoid triangulation again after a translation.
     */
    private final TransformGroup _tg_mc;
    /**
     * Translations go into these group transforms, so the geometry inside the shapes keeps its
     * untranslated coordinates.
     */
    private final TransformGroup _tg_pts;

    /** Attributes for the point cloud representation. */
    private final PointAttributes    _pa_points  = new PointAttributes();

    /** Transparency attributes for the point cloud */
    private final TransparencyAttributes _point_trans;

    /**
     * The threads from the last rendering are stored, so a running one can be restarted.
     */
    private McRenderThread _mc_render_thread;
    /**
     * Both fields start as null and are replaced only once the previous thread has terminated.
     */
    private Points3dRenderThread _point_render_thread;

    /** Appearance for the point cloud */
    private final Appearance _point_appearance;

    /******************************************************************
     *                     Public methods
     *
     * Should be in the following order:
     * Constructor(), free(), update(), settings_changed()
     * and then all other public methods
     ******************************************************************/
    public SegRenderer3d(Viewport3d v3d, int scene_id, Segment seg)
    {
        super(v3d, scene_id);
        _seg = seg;

        // Register settings and store if renderer should be visible
        Settings.register_owner(this);
        // _visible starts from the stored option, so it is known before set_visible or
        // create_scene run.
        _visible = Settings.get_bool_option(this, OPT_VISIBLE);

        // TransformGroup for the MC Surface
        _tg_mc = new TransformGroup();
        // Java 3D lets a live node's transform be read or written only if these capabilities were
        // set beforehand; update needs both for translations.
        _tg_mc.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        _tg_mc.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        // TransformGroup for the PointCloud
        _tg_pts = new TransformGroup();
        _tg_pts.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
        _tg_pts.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

        // Both groups hang under the renderer's branch, so all three shapes are in the scene from
        // the start, even before they have geometry.
        _bg.addChild(_tg_mc);
        _bg.addChild(_tg_pts);

        // Transparency for the pointcloud. The transparency attributes are only given
        // to the pointcloud when the transparency is other than 0.0
        float trans = Settings.get_double_option(this, OPT_POINT_TRANS).floatValue();
        // The attributes are created even when transparency is 0, so settings_changed can later
        // set a value and attach them; ALLOW_VALUE_WRITE permits that change.
        _point_trans = new TransparencyAttributes(TransparencyAttributes.BLENDED, trans);
        _point_trans.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);

        // Create Shape3d of the marchingcube surface
        _shp_mc_body = new Shape3D();
        // Geometry write lets the render threads install new geometry while the shape is live, and
        // appearance write lets update swap in a new closing appearance.
        _shp_mc_body.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        _shp_mc_body.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        _shp_mc_body.setAppearance(create_mc_appearance());
        _tg_mc.addChild(_shp_mc_body);

        // Create Shape3d of the closing marchingcube surface (for the border points)
        _shp_mc_closing = new Shape3D();
        _shp_mc_closing.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        _shp_mc_closing.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        _shp_mc_closing.setAppearance(create_mc_closing_appearance());
        _tg_mc.addChild(_shp_mc_closing);

        // Create the Shape3d for the PointCloud Rendering
        _shp_points = new Shape3D();
        _shp_points.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
        _shp_points.setCapability(Shape3D.ALLOW_APPEARANCE_WRITE);
        // Kept in a field because settings_changed attaches and removes the transparency
        // attributes on this appearance.
        _point_appearance = create_point_appearance();
        _shp_points.setAppearance(_point_appearance);
        _tg_pts.addChild(_shp_points);

        // Initialize the render threads
        _mc_render_thread = null;
        _point_render_thread = null;

        // Register observers
        seg.addObserver(this, "SegRenderer3d()");
        // The image stack is observed as well, so update receives the M_DEL_SEGMENT message for
        // this segment.
        MasterControl.get_is().addObserver(this, "SegRenderer3d()");

        // when the renderer is visible, we need som rendering. That means
        // we need some trick, because the renderer is maybe already visible before
        // we added the updaters for the settings
        if ( Settings.get_bool_option(this, OPT_VISIBLE) )
        {
            // Going from false to true makes the second call a change from hidden to shown, not a
            // repeat of the current state.
            set_visible(false);
            set_visible(true);
        }
    }

    /**
     * update calls this when this renderer's own segment is deleted; it removes both subscriptions
     * and the settings registration.
     */
    public void free_all()
    {
        // Remove observer
        _seg.deleteObserver(this, "SegRenderer3d()");
        MasterControl.get_is().deleteObserver(this, "SegRenderer3d()");

        // Remove settings
        Settings.unregister_owner(this);
    }
    
    /******************************************************************
     *                     Internal methods
     ******************************************************************/
    private final Appearance create_mc_appearance()
    {
        // java.awt.Color(int) uses only the RGB bits, and Color3f converts each channel to the 0–1
        // range.
        Color seg_color = new Color(_seg.get_color());
        Color3f seg_color3f = new Color3f(seg_color);

        final Appearance ap = new Appearance();

        // The shared _ca_mc field is configured here, and its colour-write capability lets update
        // recolour the surface in place.
        _ca_mc.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        _ca_mc.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
        _ca_mc.setColor(seg_color3f);
        ap.setColoringAttributes(_ca_mc);

        _pa_mc.setCapability(PolygonAttributes.ALLOW_MODE_WRITE);

        // Cull back faces
        _pa_mc.setCullFace(PolygonAttributes.CULL_BACK);
        // The starting polygon mode comes from the wireframe option, and settings_changed switches
        // it later through ALLOW_MODE_WRITE.
        if( Settings.get_bool_option(this, SegRenderer3d.OPT_MC_WIREFRAME ) )
            _pa_mc.setPolygonMode( PolygonAttributes.POLYGON_LINE );
        else
            _pa_mc.setPolygonMode( PolygonAttributes.POLYGON_FILL );
        ap.setPolygonAttributes(_pa_mc);
        
        _mat_mc = new Material();
        // ALLOW_COMPONENT_WRITE lets update change the diffuse colour after the material is live.
        _mat_mc.setCapability(Material.ALLOW_COMPONENT_WRITE);
        _mat_mc.setShininess(50);
        _mat_mc.setDiffuseColor(seg_color3f);
        _mat_mc.setSpecularColor(new Color3f(0.80f, 0.80f, 0.80f));
        ap.setMaterial(_mat_mc);

        return ap;
    }

    private final Appearance create_mc_closing_appearance()
    {
        Color seg_color = new Color(_seg.get_color());

        // Each channel moves two thirds of the way toward 255 with integer division, making the
        // closing colour lighter; red 90 gives 90+330/3=200, or about 0.784 after dividing by 255.
        float r = seg_color.getRed() + 2*(255-seg_color.getRed()) / 3;
        float g = seg_color.getGreen() + 2*(255-seg_color.getGreen()) / 3;
        float b = seg_color.getBlue() + 2*(255-seg_color.getBlue()) / 3;
        Color3f closing_color = new Color3f(r / 255, g / 255, b / 255);

        final Appearance ap = new Appearance();

        // This attribute set is local and has no write capability, which is why a colour change
        // builds a whole new closing appearance.
        ColoringAttributes ca = new ColoringAttributes();
        ca.setShadeModel(ColoringAttributes.SHADE_GOURAUD);
        ca.setColor(closing_color);
        ap.setColoringAttributes(ca);

        // Reusing _pa_mc makes the closing shape follow the same cull and wireframe settings as
        // the body.
        ap.setPolygonAttributes(_pa_mc);

        Material mat = new Material();
        mat.setShininess(50);
        mat.setDiffuseColor(closing_color);
        mat.setSpecularColor(new Color3f(0.80f, 0.80f, 0.80f));
        ap.setMaterial(mat);

        return ap;
    }

    private final Appearance create_point_appearance()
    {
        Color seg_color = new Color(_seg.get_color());
        Color3f seg_color3f = new Color3f(seg_color);

        final Appearance ap = new Appearance();

        // Color
        _ca_points.setColor(seg_color3f);
        _ca_points.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
        // This capability lets settings_changed attach or remove _point_trans on the live
        // appearance.
        ap.setCapability(Appearance.ALLOW_TRANSPARENCY_ATTRIBUTES_WRITE);

        // Size
        _pa_points.setPointSize(Settings.get_int_option(this, SegRenderer3d.OPT_POINT_SIZE));
        _pa_points.setPointAntialiasingEnable(Settings.get_bool_option(this, SegRenderer3d.OPT_POINT_CIRCLES));
        _pa_points.setCapability(PointAttributes.ALLOW_SIZE_WRITE);
        _pa_points.setCapability(PointAttributes.ALLOW_ANTIALIASING_WRITE);
        ap.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);

        ap.setColoringAttributes(_ca_points);
        ap.setPointAttributes(_pa_points);

        // Transparency - trick. We hack here and only give the transparency Attributes
        // to the pointcloud, when the transparency is > 0
        if( _point_trans.getTransparency() > 0.0 )
            ap.setTransparencyAttributes( _point_trans );

        return ap;

    }

    /**
     * Create new seg rendering threads. If we still have a renderer running,
     * restart the running thread instead
     */
    private final void create_seg_marching()
    {
        // A thread that has not terminated is restarted instead of starting a second one;
        // otherwise a new thread is built, and the previous thread object (terminated or null) is
        // passed to its constructor.
        if( _mc_render_thread != null && _mc_render_thread.getState() != Thread.State.TERMINATED )
        {
            _mc_render_thread.restart();
        }else
        {
            _mc_render_thread = new McRenderThread(this, _seg, _shp_mc_body, _shp_mc_closing, _tg_mc, _mc_render_thread);
            _mc_render_thread.start();
        }
    }

    private final void create_seg_pointcloud()
    {
        // The point cloud follows the same rule: a running thread is restarted, and a new one is
        // started only when none is running.
        if(_point_render_thread != null && _point_render_thread.getState() != Thread.State.TERMINATED)
        {
            _point_render_thread.restart();
        }else
        {
            _point_render_thread = new Points3dRenderThread(this, _seg, _shp_points, _tg_pts);
            _point_render_thread.start();
        }
    }

    /******************************************************************
     *                     Render methods
     ******************************************************************/
    @Override
    public final void create_scene()
    {
        // Dont show anything, when _visible is false
        if(_visible)
        {
            // While hidden, nothing here changes, so existing geometry stays as it is; while
            // shown, each representation is built or cleared according to its own option.
            if( Settings.get_bool_option(this, SegRenderer3d.OPT_SHOW_POINTS) )
                create_seg_pointcloud();
            else
                _shp_points.setGeometry(null);

            if( Settings.get_bool_option(this, SegRenderer3d.OPT_SHOW_MC) )
                create_seg_marching();
            else
            {
                _shp_mc_body.setGeometry(null);
                _shp_mc_closing.setGeometry(null);
            }
        }
    }

    /******************************************************************
     *                     Observer methods
     ******************************************************************/
    @Override
    public final void update(YObservable o, Message m)
    {
        // Segment chanegd (with changetype)?
        if(m._type == Segment.M_SEG_CHANGED)
        {
            // M_SEG_CHANGED is expected to carry a SegChangeInfo.
            SegChangeInfo sci = (SegChangeInfo)m._obj;

            // Transformation (translation)?
            if(sci._change_type == SegChangeInfo.TRANSLATION)
            {
                // Array of ints in change info data contain the desired translation
                int trans[] = (int[])sci._data;

                // Apply new translation
                Transform3D tf3d_newtrans = new Transform3D();
                // The int offsets become a translation vector; for example, trans {2,0,-1} moves
                // by (2,0,-1).
                tf3d_newtrans.setTranslation( new Vector3f(trans[0], trans[1], trans[2]) ) ;

                Transform3D tf3d_trans = new Transform3D();
                _tg_mc.getTransform(tf3d_trans);
                // The current transform is post-multiplied by the new translation, so offsets add
                // up: (2,0,0) followed by (0,3,0) gives (2,3,0); the same Transform3D is reused
                // because getTransform overwrites it.
                tf3d_trans.mul( tf3d_newtrans );
                _tg_mc.setTransform(tf3d_trans);

                _tg_pts.getTransform(tf3d_trans);
                tf3d_trans.mul( tf3d_newtrans );
                _tg_pts.setTransform(tf3d_trans);

                // Start new Rendering
                if( _mc_render_thread != null && _mc_render_thread.getState() != Thread.State.TERMINATED )
                    _mc_render_thread.restart();

                // Only threads that are still running are restarted; finished geometry is just
                // moved by the transforms above.
                if( _point_render_thread != null && _point_render_thread.getState() != Thread.State.TERMINATED )
                    _point_render_thread.restart();
            }
            // Other
            else
                create_scene();
        }
        else
        // Change of segment color?
        if( m._type == Segment.M_SEG_COL_CHANGED )
        {
            // Surface and point colours change in place through the writable attributes, while the
            // closing shape gets a fresh appearance.
            Color seg_color = new Color(_seg.get_color());
            Color3f seg_color3f = new Color3f(seg_color);
            _ca_mc.setColor(seg_color3f);
            _ca_points.setColor(seg_color3f);
            _mat_mc.setDiffuseColor(seg_color3f);
            // The closing surface keeps no shared attributes, so it gets a freshly built appearance.
            _shp_mc_closing.setAppearance(create_mc_closing_appearance());
        }
        else
        // Segment was deleted?
        if( m._type == ImageStack.M_DEL_SEGMENT && m._obj == _seg )
        {
            // The renderer is only freed when the deleted object is this renderer's own segment.
            free_all();
        }
    }

    public final Segment get_seg()
    {
        return _seg;
    }

    public Shape3D get_shp_mc_body()
    {
        return _shp_mc_body;
    }

    
    public Shape3D get_shp_mc_closing()
    {
        return _shp_mc_closing;
    }

    public Shape3D get_shp_points()
    {
        return _shp_points;
    }

    /******************************************************************
     *                   Settings Methods
     ******************************************************************/
    @Override
    public final void settings_changed(Object obj, String opt_name, Object opt)
    {
        // Redo pointrendering if showpoints or point dist option changed
        if( opt_name == SegRenderer3d.OPT_SHOW_POINTS || opt_name == SegRenderer3d.OPT_POINT_DIST)
        {
            // A change to show points or to point distance rebuilds the cloud when points are
            // enabled, and clears the geometry otherwise.
            if( Settings.get_bool_option(this, SegRenderer3d.OPT_SHOW_POINTS))
                create_seg_pointcloud();

            else
                _shp_points.setGeometry( null );
        }
        else
        if(opt_name == SegRenderer3d.OPT_MC_OLD_LUT ||
           opt_name == SegRenderer3d.OPT_STRIPIFY ||
           opt_name == SegRenderer3d.OPT_MC_DIST ||
           opt_name == SegRenderer3d.OPT_MC_CLOSING ||
           opt_name == SegRenderer3d.OPT_MC_MAX_TRIAS ||
           opt_name == SegRenderer3d.OPT_MC_REFINE ||
           opt_name == SegRenderer3d.OPT_MC_SMOOTH ||
           opt_name == SegRenderer3d.OPT_MC_SMOOTH_SP)
        {
            // The check uses the stored visible option, not _visible, and also needs the surface
            // option to be on.
            if( Settings.get_bool_option(this, SegRenderer3d.OPT_VISIBLE) )
                if( Settings.get_bool_option(this, SegRenderer3d.OPT_SHOW_MC) )
                    create_seg_marching();
        }
        else
        if( opt_name == SegRenderer3d.OPT_SHOW_MC )
        {
            if( Settings.get_bool_option(this, SegRenderer3d.OPT_SHOW_MC) )
                create_seg_marching();
            else
            {
                // A thread that already exists is asked to stop, and both surface shapes are
                // cleared straight away.
                if( _mc_render_thread != null )
                    _mc_render_thread.stop_soon();
                
                _shp_mc_body.setGeometry(null);
                _shp_mc_closing.setGeometry(null);
            }
        }
        else
        if( opt_name == SegRenderer3d.OPT_POINT_TRANS )
        {
            float trans = Settings.get_double_option(this, SegRenderer3d.OPT_POINT_TRANS).floatValue();
            // Non-zero transparency sets the value and attaches the attributes; zero detaches
            // them, as in create_point_appearance.
            if(trans != 0.0)
            {
                _point_trans.setTransparency( trans );
                _point_appearance.setTransparencyAttributes(_point_trans);
            }else
                _point_appearance.setTransparencyAttributes(null);
            
        }
        else
        // PointSize changed
        if( opt_name == SegRenderer3d.OPT_POINT_SIZE )
        {
            // This takes effect on the live shape through the ALLOW_SIZE_WRITE capability set in
            // create_point_appearance.
            _pa_points.setPointSize(Settings.get_int_option(this, SegRenderer3d.OPT_POINT_SIZE));
        }else
        // Point style changed
        if( opt_name == SegRenderer3d.OPT_POINT_CIRCLES)
        {
            _pa_points.setPointAntialiasingEnable(Settings.get_bool_option(this, SegRenderer3d.OPT_POINT_CIRCLES));
        }else
        
        // Show in 2D Texture enabled/disabled
        if( opt_name == SegRenderer3d.OPT_SHOW_TEX2D )
        {
            // While hidden, nothing is passed on; the OPT_VISIBLE branch applies these texture
            // options when the segment is shown again.
            if(_visible)
                MasterControl.get_v3d().get_tex2_renderer().show_seg(_seg, (Boolean)opt);
        }else
        // Show in 3D Texture enabled/disabled
        if( opt_name == SegRenderer3d.OPT_SHOW_TEX3D )
        {
            if(_visible)
                MasterControl.get_v3d().get_tex3_renderer().show_seg(_seg, (Boolean)opt);
        }else
        // Marching Cube - toggle between wireframe/solid view
        if( opt_name == SegRenderer3d.OPT_MC_WIREFRAME )
        {
            // Writing the mode on the shared _pa_mc switches the body and the closing shape at
            // once.
            if( (Boolean)opt)
                _pa_mc.setPolygonMode( PolygonAttributes.POLYGON_LINE );
            else
                _pa_mc.setPolygonMode( PolygonAttributes.POLYGON_FILL );
        }else
        // Segment visibility changed -> show/hide the segment in the texture renderers
        if( opt_name == SegRenderer3d.OPT_VISIBLE )
        {
            // The new value is compared with _visible before set_visible runs, so only real
            // changes between shown and hidden update the texture renderers.
            boolean visible = (Boolean)opt;

            // Turn off?
            if(_visible == true && visible == false)
            {
                if( Settings.get_bool_option(this, SegRenderer3d.OPT_SHOW_TEX2D) )
                    MasterControl.get_v3d().get_tex2_renderer().show_seg(_seg, false);
                if( Settings.get_bool_option(this, SegRenderer3d.OPT_SHOW_TEX3D) )
                    MasterControl.get_v3d().get_tex3_renderer().show_seg(_seg, false);   
            }

            // Turn on?
            if(_visible == false && visible == true)
            {
                if( Settings.get_bool_option(this, SegRenderer3d.OPT_SHOW_TEX2D) )
                    MasterControl.get_v3d().get_tex2_renderer().show_seg(_seg, true);
                if( Settings.get_bool_option(this, SegRenderer3d.OPT_SHOW_TEX3D) )
                    MasterControl.get_v3d().get_tex3_renderer().show_seg(_seg, true);
            }

            // Now set value
            set_visible(visible);    
        }
    }

    @Override
    public final String get_name()
    {
        // The name is built on each call from the segment's current name.
        return "SR3D " + _seg.get_name();
    }
}
