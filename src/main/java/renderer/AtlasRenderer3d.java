/*
 * Renders an atlas label volume as a semi-transparent 3D texture, with optional overlays of the
 * atlas transformation's warped sampling grid and control grid points. When the renderer becomes
 * visible, set_visible sizes and attaches the texture cube, adds the overlay branch and creates
 * the 2D atlas renderer. create_scene then starts or restarts a background thread. That thread
 * maps every atlas voxel through the atlas transformation into data voxel space, paints it into
 * the texture slice images, uploads them and redraws the overlays. Settings changes either rebuild
 * everything through a hide/show cycle or update attributes and overlays directly.
 */
package renderer;

import java.awt.Color;
import java.awt.image.DataBufferInt;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.LineArray;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;

import main.ImageStack;
import main.MasterControl;
import main.Message;
import main.seggen.atlas.Atlas;
import main.view3d.Viewport3d;

import misc.VoxelColorTable;
import misc.grid.RegularGrid3i;
import misc.messages.YObservable;
import misc.transform.NonrigidTransformation;
import misc.transform.Transformation;

import settings.Settings;
import settings.SettingsOwner;

import threads.RenderThread;

public final class AtlasRenderer3d extends TexRenderer3d implements SettingsOwner
{
	/**
	 * Read together with OPT_ALWAYS_USE_TEX_DIM only when the renderer turns visible, so a change
	 * takes effect through the hide/show cycle in settings_changed.
	 */
	public static final String OPT_TEX_DIM = Settings.register_int_opt(AtlasRenderer3d.class, "texture dimension", 
  	            "Texture image dimensions: A 3D texture can be seen as a stack of 2d images.", 256);
	
	public static final String OPT_ALWAYS_USE_TEX_DIM = Settings.register_bool_opt(AtlasRenderer3d.class, "texture dimension always",
		"Uses the texture dimension even if non-power of two is supported " +
		"(e.g. to reduce memory usage)", false);
	
	/**
	 * Besides sizing the cube, this value sets the sample spacing used by
	 * alpha_adjusted_color_table, so it also changes the texture's opacity.
	 */
	public static final String OPT_TEX_STEPS = Settings.register_int_opt(AtlasRenderer3d.class, "texture steps",
		"The maximum number of planes that would be usefull is divided by this number. Larger values for this" +
		"settings result in less memory usage and worse rendering quality.", 2);
	
	/**
	 * Read once by the constructor for the initial blending attribute; later changes are written
	 * into that same attribute by settings_changed.
	 */
	public static final String OPT_BG_TRANS = Settings.register_double_opt(AtlasRenderer3d.class, "bg transparency",
		"Transparency valuef for the background rendering.", 0.5);
	
	public static final String OPT_BG_COLOR = Settings.register_color_opt(AtlasRenderer3d.class, "bg color",
		"Color of the planes if the child image renderer is not set to pseudo color.", 
		new Color(255, 128, 128));
	
	public static final String OPT_RENDER_BG = Settings.register_bool_opt(AtlasRenderer3d.class, "render background",
		"Render DICOM data as 3D Texture.", false);
	
	public static final String OPT_NICEST_FILTERING = Settings.register_bool_opt(AtlasRenderer3d.class, "nices filtering",
		"use nicest texture filtering available", false);
	
	public static final String OPT_RENDER_SHADED = Settings.register_bool_opt(AtlasRenderer3d.class, "shaded rendering",
		"use shading in the 3d texture renderin", false);
	
	public static final String OPT_DEBUG_VISUALIZE_NORMALS = Settings.register_bool_opt(AtlasRenderer3d.class, "debug: colored normals",
		"use normal direction as color", false);
	
	public static final String OPT_DEBUG_SHOW_BORDERS = Settings.register_bool_opt(AtlasRenderer3d.class, "debug: show borders",
		"Shows Plane Borders", false);
	
	public static final String OPT_RENDER_CTRL_GRIDPOINTS = Settings.register_bool_opt(AtlasRenderer3d.class, "show control grid points",
		"Shows the points of the control grid", false);
	
	public static final String OPT_RENDER_GRID_POINTS = Settings.register_bool_opt(AtlasRenderer3d.class, "show grid",
		"Shows the points of a deformed grid", true);
	
	public static final String OPT_RENDER_GRID_LINES = Settings.register_bool_opt(AtlasRenderer3d.class, "show grid lines",
		"Shows the lines of a deformed grid", true);
	
	
	/**
	 * Latest uploaded 3D image built from the cube's slice images; replaced on every completed
	 * render pass and dropped in free_ressources.
	 */
	private ImageComponent3D _ic3d;
	
	private final Tex3Cube _tex3_cube;
	
	/**
	 * Null until create_scene first runs while visible and the image stack is not loading;
	 * replaced whenever the old thread cannot take a restart.
	 */
	private Tex3RenderThread _render_thread;
	
	/**
	 * Source of the label color table read by the render thread; a new one is built on every
	 * transition to visible and released in free_ressources and cleanup.
	 */
	private AtlasRenderer2d _ar2d;
	
	private final class Tex3RenderThread extends RenderThread
	{
		public Tex3RenderThread(final SettingsOwner parent)
    {
			super(parent, false);
    }

		@Override
    public final void my_run()
		{	
			// Each pass clears _restart first, so a restart request that arrives mid-pass is seen
			// at the upload check and the loop reruns with current data.
			do
			{
				_restart = false;
				
				int x, y, z;
				
				final VoxelColorTable vct = alpha_adjusted_color_table(_ar2d.get_voxel_color_table()); 
				final int[] color_table = vct != null ? vct._colors : _ar2d.get_voxel_color_table()._colors;
				
				final ImageStack is = MasterControl.get_is();
				
				final Atlas atlas = Atlas.get_instance();
				
				final RegularGrid3i atlas_vc = atlas.get_voxel_cube();
				final RegularGrid3i data_vc = is.get_voxel_cube();
				
				final Transformation atlas_trans = atlas.get_trans();
				
				final int atlas_dim_x = atlas_vc.get_dim_x();
				final int atlas_dim_y = atlas_vc.get_dim_y();
				final int atlas_dim_z = atlas_vc.get_dim_z();
				
				final int data_dim_x = data_vc.get_dim_x();
				final int data_dim_y = data_vc.get_dim_y();
				final int data_dim_z = data_vc.get_dim_z();
				
				// The slice images are written through their int backing arrays, so the cast
				// requires int-packed BufferedImages; cleared pixels stay fully transparent
				// wherever no atlas voxel lands.
				final int[][] pixels = new int[_tex3_cube._bg_imgs.length][];
				
				for (int i=0; i < _tex3_cube._bg_imgs.length; i++)
        {
	        pixels[i] = ((DataBufferInt) _tex3_cube._bg_imgs[i].getRaster().getDataBuffer()).getData();
	        
	        // Clear background with transparent pixels
	        for (int j=0; j < pixels[i].length; j++)
	        	pixels[i][j] = 0; 
        }
				
				final Point3f trans_pos = new Point3f();
				
				// Forward mapping: every atlas voxel is pushed into data space, and the voxel in
				// data space hit by the rounded position gets its label color.
				for (z=0; z < atlas_dim_z; z++)
					for (y=0; y < atlas_dim_y; y++)
						for (x=0; x < atlas_dim_x; x++)
						{
							trans_pos.x = x;
							trans_pos.y = y;
							trans_pos.z = z;
							
							// transform overwrites the point in place, so the same Point3f is
							// reset and reused for each voxel instead of allocating one per voxel.
							atlas_trans.transform(trans_pos);
							
							// Flooring after +0.5 rounds to the nearest index for negative values
							// too, so any result below -0.5 gives a negative index and is skipped
							// (for example -0.9 becomes -1).
							final int ix = (int) Math.floor(trans_pos.x + 0.5);
							final int iy = (int) Math.floor(trans_pos.y + 0.5);
							final int iz = (int) Math.floor(trans_pos.z + 0.5);
							
							if ((ix >= 0 && ix < data_dim_x) && (iy >= 0 && iy < data_dim_y) && (iz >= 0 && iz < data_dim_z))
							{
								// The label value indexes the color table directly. For the
								// scaling, with data_dim_x = 100 and _w[0] = 256, ix = 10 fills px
								// from 2560/100 = 25 up to but not including 2816/100 = 28.
								final int value = atlas_vc.get(x, y, z);
								// Each texture image holds one data z-slice scaled to the image size, as
								// the texture renderer draws it, so the voxel fills the pixels it covers.
								for (int py = iy*_h[0]/data_dim_y; py < (iy+1)*_h[0]/data_dim_y; py++)
									for (int px = ix*_w[0]/data_dim_x; px < (ix+1)*_w[0]/data_dim_x; px++)
										pixels[iz][py*_w[0]+px]= color_table[value];
							}
						}
				
				// A pass interrupted by a restart request skips the upload, so a texture built
				// from stale data is never shown.
				if (!_restart)
				{
					_ic3d = new ImageComponent3D(ImageComponent3D.FORMAT_RGBA, _tex3_cube._bg_imgs, true, true);
					_tex3_cube._bg_tex.setImage(0, _ic3d);
				}
				
				// continue jumps to the keep_running() test, so a stopping thread skips the
				// overlay redraw.
				if (_stop_soon)
					continue;
				
				// Overlays are redrawn after each texture pass so they follow a newly set
				// transformation.
				if (Settings.get_bool_option(_parent, OPT_RENDER_CTRL_GRIDPOINTS))
					render_ctrl_grid_points();
	  		
	  		if (Settings.get_bool_option(_parent, OPT_RENDER_GRID_POINTS) || Settings.get_bool_option(_parent, OPT_RENDER_GRID_LINES))
	  			render_grid();
				
			} while (keep_running());
		}
	}
	
	/**
	 * Holds the three overlay shapes; added under the viewport's sam1 node when the renderer
	 * becomes visible and detached in free_ressources, which its capabilities allow.
	 */
	private final BranchGroup _bg_spin;
	private final Shape3D _shp_ctrl_grid_points;
	private final Shape3D _shp_grid_points;
	private final Shape3D _shp_grid_lines;
	
	/**
	 * Starts invisible. The blending and coloring attributes get write capabilities so
	 * settings_changed can alter them on the live scene. The overlay shapes start with null
	 * geometry and allow geometry writes, so the render methods can replace it later. Observing
	 * the 2D image renderer and the atlas routes redraw and transformation messages into update.
	 */
	public AtlasRenderer3d(Viewport3d v3d, int scene_id, TransformGroup spin)
  {
	  super(v3d, scene_id);
	  
	  _visible = false;
	  
	  Settings.register_owner(this);
	  
	  float trans = Settings.get_double_option(this, OPT_BG_TRANS).floatValue();
	
	  TransparencyAttributes bg_trans_att = new TransparencyAttributes(TransparencyAttributes.BLENDED, trans);
    bg_trans_att.setCapability(TransparencyAttributes.ALLOW_VALUE_WRITE);  // we want to change it at runtime!
    
    ColoringAttributes bg_col_att = new ColoringAttributes();
    bg_col_att.setColor(new Color3f(Settings.get_color_option(this, OPT_BG_COLOR)));
    bg_col_att.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);

    _tex3_cube =  new Tex3Cube(bg_trans_att, bg_col_att, spin, MasterControl.get_v3d().get_canvas3d());
    
    _render_thread = null;
    
    _bg_spin = new BranchGroup();
    _bg_spin.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
    _bg_spin.setCapability(BranchGroup.ALLOW_DETACH);
    
    // Create and add grid point and grid line shape 
    Appearance ap = new Appearance();
  	PointAttributes point_att = new PointAttributes();
  	point_att.setPointSize(6.0f);
  	point_att.setPointAntialiasingEnable(true);
  	ap.setPointAttributes(point_att);
  	ColoringAttributes ca = new ColoringAttributes();
  	ca.setColor(new Color3f(1.0f, 0.0f, 0.0f));
  	ap.setColoringAttributes(ca);
    // Control grid points are drawn red at size 6, warped grid points green at size 3, and grid
    // lines with a default appearance.
    _shp_ctrl_grid_points = new Shape3D(null, ap);
    _shp_ctrl_grid_points.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
    ap = new Appearance();
    point_att = new PointAttributes();
  	point_att.setPointSize(3.0f);
  	point_att.setPointAntialiasingEnable(true);
  	ap.setPointAttributes(point_att);
  	ca = new ColoringAttributes();
  	ca.setColor(new Color3f(0.0f, 1.0f, 0.0f));
  	ap.setColoringAttributes(ca);
    _shp_grid_points = new Shape3D(null, ap);
    _shp_grid_points.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
    ap = new Appearance();
    _shp_grid_lines = new Shape3D(null, ap);
    _shp_grid_lines.setCapability(Shape3D.ALLOW_GEOMETRY_WRITE);
  	
  	_bg_spin.addChild(_shp_ctrl_grid_points);
  	_bg_spin.addChild(_shp_grid_points);
  	_bg_spin.addChild(_shp_grid_lines);
        
    _imr2d.addObserver(this, "AtlasRenderer3d()");
    Atlas.get_instance().addObserver(this, "AtlasRenderer3d()");
  }
	
	@Override
  public final void set_visible(boolean visible)
	{
		// Only the transition from invisible to visible rebuilds the cube; hiding just delegates
		// to the superclass, which is why settings_changed hides and then shows to force a
		// rebuild.
		if (!_visible && visible)
		{
			final int tex_steps = Settings.get_int_option(this, OPT_TEX_STEPS);
			
			calc_dimensions(Settings.get_int_option(this, OPT_TEX_DIM), Settings.get_bool_option(this, OPT_ALWAYS_USE_TEX_DIM));
			
			_tex3_cube._show_debug_border = Settings.get_bool_option(this, OPT_DEBUG_SHOW_BORDERS);
			_tex3_cube.set_size(tex_steps, _w, _h);
			_tex3_cube.attach(_bg);
			// The grid overlays are in image voxel coordinates, like the scene the segments live in.
			MasterControl.get_v3d().get_sam1().addChild(_bg_spin);
			  
			// The atlas is wrapped in a 2D renderer solely to supply the voxel color table used by
			// the render thread.
			_ar2d = new AtlasRenderer2d("T3D AtlasRenderer2d", Atlas.get_instance());
		}
		
		super.set_visible(visible);
  }
	
	@Override
  public final void free_ressources()
  {
		// _ar2d is null-checked because it exists only after a first set_visible(true).
		_tex3_cube.free_ressources(_bg);
		_bg_spin.detach();
		
		_ic3d = null;
		if (_ar2d != null)
			_ar2d.cleanup();
		_ar2d = null;
		System.gc();
		System.gc();
  }
	
	/**
	 * Reuses a running render thread through restart; a new thread is started when none exists,
	 * the last one is stopping or has terminated, or it refuses the restart.
	 */
	@Override
	public final void create_scene()
	{
		if (_visible)
		{
			final ImageStack is = MasterControl.get_is();
			
			// states 1 and 3: image data is still being loaded
			if (is.get_state() != ImageStack.STATE_LOADING && is.get_state() != ImageStack.STATE_RESIZING)
			{
				if (_render_thread == null || _render_thread.will_stop()
						|| _render_thread.getState() == Thread.State.TERMINATED || !_render_thread.restart())
				{
					_render_thread = new Tex3RenderThread(this);
			    _render_thread.start();
				}
			}
		}
	}
	
	/**
	 * Refreshes the cube's texture coordinates after a view rotation; skipped while hidden.
	 */
	public final void update_rotation()
	{
			if (_visible)
				_tex3_cube.update_tex_coords();
	}
	
  /**
   * Corrects label opacities for the sample spacing steps/√3 as a' = 1 − (1 − a)^d, keeping RGB
   * and returning a new table of the same size. For example, with steps = 2, d ≈ 1.155 and alpha
   * 128 becomes 141; alpha 0 and 255 stay unchanged.
   */
  private VoxelColorTable alpha_adjusted_color_table(final VoxelColorTable source_table)
	{
		final int steps = Settings.get_int_option(this, OPT_TEX_STEPS);
		final double sample_dist = steps / Math.sqrt(3);
		
		final int size = source_table._colors.length;
		final VoxelColorTable vct = new VoxelColorTable(size); 
		
		for (int i=0; i < size; i++)
		{
			final int argb = source_table._colors[i];
			final int rgb = 0xffffff & argb;
			
			// The mask after the shift is needed because >> sign-extends when alpha is 128 or
			// more.
			final int a_old = ((0xff000000 & argb) >> 24) & 0xff; 
			
			int a_new = (int) (0.5 + 255.0 * (1.0 - Math.pow(1.0 - (a_old/255.0), sample_dist)));
			
			a_new = Math.max(0, Math.min(255, a_new));
			
			vct._colors[i]= (a_new << 24) | rgb;
		}
		
		return vct;
	}

  /**
   * The exact class comparison means only a plain NonrigidTransformation shows control points; any
   * other transformation, subclasses included, clears the shape. Points are stored with x varying
   * fastest.
   */
  void render_ctrl_grid_points()
  {
  	final Atlas atlas = Atlas.get_instance();
		final Transformation atlas_trans = atlas.get_trans();
		
  	if (atlas_trans.getClass() == NonrigidTransformation.class)
  	{
  		NonrigidTransformation nrt = (NonrigidTransformation) atlas_trans;
  		Point3i grid_dim = nrt.get_grid_dim();
  		PointArray points = new PointArray(grid_dim.x * grid_dim.y * grid_dim.z, PointArray.COORDINATES);
  		int idx = 0;
  		for (int z = 0; z < grid_dim.z; z++)
  			for (int y = 0; y < grid_dim.y; y++)
  				for (int x = 0; x < grid_dim.x; x++)
  					points.setCoordinate(idx++, nrt.get_grid_point(x, y, z));
  		_shp_ctrl_grid_points.setGeometry(points);
  	}
  	else
  	{
  		_shp_ctrl_grid_points.setGeometry(null);
  	}
  }
  
  /**
   * Samples every 8th atlas voxel per axis and pushes each sample through the atlas
   * transformation, so the overlay shows how the transformation deforms a regular grid. A disabled
   * part has its geometry set to null.
   */
  void render_grid()
  {
  	final Atlas atlas = Atlas.get_instance();
		final RegularGrid3i atlas_vc = atlas.get_voxel_cube();
		final Transformation atlas_trans = atlas.get_trans();
		
		final int GNA = 8;

		// Ceiling division: a dimension of 100 gives 13 samples at 0, 8, …, 96, while 96 gives
		// exactly 12.
		final int max_z = (atlas_vc.get_dim_z() % GNA == 0) ? (atlas_vc.get_dim_z()/GNA) : (atlas_vc.get_dim_z()/GNA + 1);
		final int max_y = (atlas_vc.get_dim_y() % GNA == 0) ? (atlas_vc.get_dim_y()/GNA) : (atlas_vc.get_dim_y()/GNA + 1);
		final int max_x = (atlas_vc.get_dim_x() % GNA == 0) ? (atlas_vc.get_dim_x()/GNA) : (atlas_vc.get_dim_x()/GNA + 1);
		  
		if (Settings.get_bool_option(this, OPT_RENDER_GRID_POINTS))
  	{
			PointArray points = new PointArray(max_z * max_y * max_x, PointArray.COORDINATES);
  		int idx = 0;
  		for (int z = 0; z < max_z; z++)
  			for (int y = 0; y < max_y; y++)
  				for (int x = 0; x < max_x; x++)
  				{
  					// warp grid points
  					Point3f trans_grid = new Point3f(x*GNA, y*GNA, z*GNA);
  					atlas_trans.transform(trans_grid);
  					points.setCoordinate(idx++, trans_grid);
  				}
  		_shp_grid_points.setGeometry(points);
  	}
  	else
  	{
  		_shp_grid_points.setGeometry(null);
  	}
		
		if (Settings.get_bool_option(this, OPT_RENDER_GRID_LINES))
  	{
			boolean bXIsMult = true;
			boolean bYIsMult = true;
			// Room for 6 vertices per grid cell is reserved. Only two segments per (x, y) are
			// written, all in the single plane z = GNA/2+1.
			LineArray lines = new LineArray(max_z * max_y * max_x * 6, LineArray.COORDINATES);
  		int idx = 0;
  		for (int y = 0; y < max_y; y++)
  			for (int x = 0; x < max_x; x++)
  			{
				// A segment to the right neighbour is skipped in the last column and one to the
				// lower neighbour in the last row; with GNA = 8 the plane is z = 4 + 1 = 5.
				if(x != max_x-1)
				{
					// warp grid points
					Point3f trans_grid = new Point3f(x*GNA, y*GNA, 0*GNA+GNA/2+1);
					atlas_trans.transform(trans_grid);
					lines.setCoordinate(idx++, trans_grid);

					trans_grid = new Point3f((x+1)*GNA, y*GNA, 0*GNA+GNA/2+1);
					atlas_trans.transform(trans_grid);
					lines.setCoordinate(idx++, trans_grid);
				}
				if(y != max_y-1)
				{
					// warp grid points
					Point3f trans_grid = new Point3f(x*GNA, y*GNA, 0*GNA+GNA/2+1);
					atlas_trans.transform(trans_grid);
					lines.setCoordinate(idx++, trans_grid);

					trans_grid = new Point3f(x*GNA, (y+1)*GNA, 0*GNA+GNA/2+1);
					atlas_trans.transform(trans_grid);
					lines.setCoordinate(idx++, trans_grid);
				}
  			}
  		_shp_grid_lines.setGeometry(lines);
  	}
  	else
  	{
  		_shp_grid_lines.setGeometry(null);
  	}      
  }
	
	/**
	 * Dereferences _ar2d without a check, so it expects the renderer to have been made visible and
	 * not freed since.
	 */
	public void cleanup()
	{
		_ar2d.cleanup();
		_ar2d = null;
		
		Settings.unregister_owner(this);
	}

  /**
   * Besides the image renderer's redraw requests, a change of the atlas transformation triggers a
   * rebuild.
   */
  @Override
  public void update(YObservable o, Message m)
  {
  	super.update(o, m);
  	// Any other message is left to the superclass handling.
  	if (m._type == Atlas.M_ATLAS_TRANSFORMATION_SET)
	  {
	  	create_scene();
	  }
  }

	
	/**
	 * Option names are compared by reference, so callers must pass the constants returned by the
	 * register calls. Texture size, step and border options rebuild through a hide/show cycle only
	 * while visible, transparency and color update live attributes, and grid options change
	 * overlays without re-rendering the texture.
	 */
	@Override
	public void settings_changed(Object obj, String opt_name, Object opt)
  {	
	  if (opt_name == OPT_ALWAYS_USE_TEX_DIM)
	  {
	  	if (_visible)
	  	{
	  		set_visible(false);
	  		set_visible(true);
	  	}
	  }
	  else if (opt_name == OPT_TEX_STEPS || opt_name == OPT_TEX_DIM)
	  {	  	
	  	if (_visible)
	  	{
	  		set_visible(false);
	  		set_visible(true);
	  	}
	  }
	  else if (opt_name == OPT_DEBUG_SHOW_BORDERS)
	  {	  	
	  	if (_visible)
	  	{
	  		set_visible(false);
	  		set_visible(true);
	  	}
	  }
	  else
	  if (opt_name == OPT_BG_TRANS)
	  {	
	  	Double trans  = Settings.get_double_option(this, OPT_BG_TRANS);

	  	_tex3_cube._bg_trans_att.setTransparency(trans.floatValue());
	  }
	  else if (opt_name == OPT_BG_COLOR)
	  {
	  	Color col = Settings.get_color_option(this, OPT_BG_COLOR);
	  	_tex3_cube._bg_col_att.setColor(new Color3f(col));
	  }
	  else if (opt_name == OPT_RENDER_BG)
	  {
	  	// The new option value arrives as a Boolean in opt and switches visibility directly.
	  	set_visible((Boolean)opt);
	  }
	  else if (opt_name == OPT_RENDER_CTRL_GRIDPOINTS)
	  {
	  	if (Settings.get_bool_option(this, OPT_RENDER_CTRL_GRIDPOINTS))
	  		render_ctrl_grid_points();
	  	else
	  		_shp_ctrl_grid_points.setGeometry(null);
	  }
	  else if (opt_name == OPT_RENDER_GRID_POINTS)
	  {
	  	if (Settings.get_bool_option(this, OPT_RENDER_GRID_POINTS))
	  		render_grid();
	  	else
	  	{
	  		// Disabling grid points redraws via render_grid, which keeps the lines if their option is on.
	  		_shp_grid_points.setGeometry(null);
	  		render_grid();
	  	}
	  }
	  else if (opt_name == OPT_RENDER_GRID_LINES)
	  {
	  	if (Settings.get_bool_option(this, OPT_RENDER_GRID_LINES))
	  		render_grid();
	  	else
	  		_shp_grid_lines.setGeometry(null); 
	  }
  }

	
	@Override
  public String get_name()
	{
		return toString();
	}
}
