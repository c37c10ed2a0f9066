package renderer;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.ImageComponent;
import javax.media.j3d.ImageComponent3D;
import javax.media.j3d.LineArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.ShaderAppearance;
import javax.media.j3d.ShaderAttributeSet;
import javax.media.j3d.ShaderAttributeValue;
import javax.media.j3d.ShaderProgram;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture;
import javax.media.j3d.Texture3D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TextureUnitState;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3f;
import javax.vecmath.Matrix3f;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;

import main.ImageStack;
import main.MasterControl;
import main.YaDiV;

import misc.grid.RegularGrid3i;
import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunction;
import misc.grid.gradients.GradientFunctionFactory;
import misc.grid.gradients.GradientFunctionType;

import settings.Settings;

/**
 * Helper class capable of drawing a textured box filled with background images.
 */
public final class Tex3Cube {
//====================================================================================================================================================
//== fields
//====================================================================================================================================================
	/** Images used for the rendered volume. */
	public BufferedImage[] _bg_imgs;
	/** Texture used for rendering the represented volumetric dataset. */
	public Texture3D _bg_tex, _normal_tex;
	/** Color attributes used for the rendered volume. */
	public ColoringAttributes _bg_col_att;
	/** Transparency attributes used for the rendered volume. */
	public TransparencyAttributes _bg_trans_att;
	/** Flag indicating whether lines around the drawn quads are to be drawn for debug purposes. */
	public boolean _show_debug_border;
	/** Array containing the shapes that are combined during rendering. */
	private Shape3D[] _bg_shps;
	public BranchGroup _plane_group;
	/** Render node of the spinning root transform. */
	private final TransformGroup _root_spin;
	/** Image component holding the background images. */
	public ImageComponent3D _ic3d;
	
	/**
	 * Matrix containing transformation from texture to light coordinates. Necessary for correct normals.
	 */
	public Matrix3f _transform_matrix = new Matrix3f();
	
	/** The shader's normal transform attribute. Used for updating the normal transform matrix. */
	public ShaderAttributeValue _matrix_attrib;
	
	/** We need a reference to the canvas in order to query for supported features. */
	private final Canvas3D _canvas3d;
	
//====================================================================================================================================================
//== constructor
//====================================================================================================================================================
	public Tex3Cube(final TransparencyAttributes trans_att, final ColoringAttributes bg_col_att, final TransformGroup spin, final Canvas3D canvas3d) {
		_bg_trans_att = trans_att;
		_bg_col_att = bg_col_att;
		_root_spin = spin;
		_show_debug_border = false;

		_canvas3d = canvas3d;

		_matrix_attrib = new ShaderAttributeValue("normal_transform", _transform_matrix);
		_matrix_attrib.setCapability(ShaderAttributeValue.ALLOW_VALUE_WRITE);
	}

//====================================================================================================================================================
//== methods
//====================================================================================================================================================
	private final Transform3D _tf3f_tc_trans = new Transform3D();
	private final Transform3D _tf3d_spin = new Transform3D();
	private Transform3D _tf3d_scale_and_trans;
	/**
	 * Combines the fixed volume scale and offset with the inverse of the current spin, so the
	 * texture turns against the spin. Requires set_size to have run first.
	 */
	protected final void update_tex_coords() {
		_root_spin.getTransform(_tf3d_spin);
		_tf3d_spin.invert();
		_tf3f_tc_trans.set(_tf3d_scale_and_trans);
		_tf3f_tc_trans.mul(_tf3d_spin);
		// Every plane shares one Appearance object, so updating the first shape's texture unit
		// states updates all planes.
		if(_bg_shps.length > 0) {
			for(TextureUnitState tus : _bg_shps[0].getAppearance().getTextureUnitState()){
				if(tus==null) continue;
				tus.getTextureAttributes().setTextureTransform(_tf3f_tc_trans);
			}
		}

		// update normals tf matrix
		Transform3D tmp_transform = new Transform3D();
		if(MasterControl.get_v3d() != null) {
			MasterControl.get_v3d().get_data_to_light_transform(tmp_transform);
		}
		else {
			tmp_transform.setIdentity();
		}

		// The inverse transpose of the data-to-light transform keeps normals perpendicular to
		// surfaces under non-uniform scaling. Only its rotation/scale part is handed to the
		// shader.
		tmp_transform.invert();
		tmp_transform.transpose();

		tmp_transform.getRotationScale(_transform_matrix);

		_matrix_attrib.setValue(_transform_matrix);
	}

	/**
	 * Attaches the quads of which the cube consists to the passed branch group.
	 */
	public final void attach(BranchGroup bg) {
		// The group is taken off its live parent while the planes are added, then put back.
		BranchGroup parent = (BranchGroup) bg.getParent();
		if (parent != null) {
			bg.detach();
		}
		bg.addChild(_plane_group);

		update_tex_coords();

		if (parent != null) {
			parent.addChild(bg);
		}
	}

	/**
	 * Clears _normal_imgs too, so the next set_size computes the normals again instead of reusing
	 * the cache.
	 */
	public final void free_ressources(BranchGroup bg) {
		bg.removeChild(_plane_group);
		_bg_shps = null;
		_bg_imgs = null;
		_bg_tex = null;
		_ic3d = null;
		_plane_group = null;
		_normal_tex = null;
		_normal_imgs = null;
	}
	
//==================================================
	/**
	 * Sets size of the cube and creates the necessary texture data.
	 * @param tex_step_size The stepwidth used between single quads, specified in object space.
	 */
	public final void set_size(final int tex_step_size, final int[] tex_w, final int[] tex_h) {
		final boolean shading_enabled = is_shading_enabled();
		final boolean color_from_normals = Settings.get_bool_option(Tex3Renderer3d.class, Tex3Renderer3d.OPT_DEBUG_VISUALIZE_NORMALS);
		final boolean use_nicest_filtering = Settings.get_bool_option(Tex3Renderer3d.class, Tex3Renderer3d.OPT_NICEST_FILTERING);
		
		// create texture planes. They have all equal size and are adapted to the size of the volumetric dataset
		final RegularGrid3i vc = MasterControl.get_is().get_voxel_cube();
		final int dim_x = vc.get_dim_x();
		final int dim_y = vc.get_dim_y();
		final int dim_z = vc.get_dim_z();
		
		// One plane per step along the voxel diagonal, e.g. dims 256x256x128 with step 2 give
		// round(384 / 2) = 192 planes.
		_bg_shps = create_background_shapes(dim_x, dim_y, dim_z, tex_step_size);
		// create images
		_bg_imgs = create_background_images(dim_z, tex_w, tex_h);
		
		_ic3d = create_image_component3D(_bg_imgs);
		// create 3d texture
		_bg_tex = create_background_texture(dim_z, tex_w, tex_h, _ic3d, use_nicest_filtering);
		
		// generate appearance and texture unit states
		Appearance appearance; TextureUnitState[] state;
		// Shading is only used when at least two texture units exist (see is_shading_enabled).
		if(shading_enabled) {
			_normal_tex = create_normal_texture(dim_z, tex_w, tex_h, _bg_imgs, use_nicest_filtering);
			
			ShaderAppearance shader_ap = new ShaderAppearance();
			appearance = shader_ap;
			
			// choose which shader to use; use normal shader for visualization
			FragmentShader fragment_shader = (color_from_normals ? FragmentShader.NORMAL_COLOR : FragmentShader.PHONG_SHADING);
			ShaderProgram sp = fragment_shader.get_shader_program();
			shader_ap.setShaderProgram(sp);
			
			// shader parameters
			final ShaderAttributeSet sas = new ShaderAttributeSet();
			// The sampler indices must match the texture unit slots below: 0 holds the volume, 1
			// holds the normals.
			sas.put( new ShaderAttributeValue("volume_texture", new Integer(0)));
			sas.put( new ShaderAttributeValue("normal_texture", new Integer(1)));
			// The normal transform is only added for Phong shading; the normal colour shader does
			// not use it.
			if(!color_from_normals)
				sas.put(_matrix_attrib);
			shader_ap.setShaderAttributeSet(sas);
				
			final TextureAttributes bg_tex_att = new TextureAttributes();
			bg_tex_att.setCapability(TextureAttributes.ALLOW_TRANSFORM_WRITE);
			final TextureAttributes normal_tex_att = new TextureAttributes();
			normal_tex_att.setCapability(TextureAttributes.ALLOW_TRANSFORM_WRITE);
			
			state = new TextureUnitState[2];
			state[0] = new TextureUnitState(_bg_tex, bg_tex_att, null);
			state[0].setCapability(TextureUnitState.ALLOW_STATE_WRITE);
			
			state[1] = new TextureUnitState(_normal_tex, normal_tex_att, null);
			state[1].setCapability(TextureUnitState.ALLOW_STATE_WRITE);
		} else {
			appearance = new Appearance();
			final TextureAttributes bg_tex_att = new TextureAttributes();
			bg_tex_att.setCapability(TextureAttributes.ALLOW_TRANSFORM_WRITE);
			bg_tex_att.setTextureMode(TextureAttributes.MODULATE);
			
			state = new TextureUnitState[1];
			state[0] = new TextureUnitState(_bg_tex, bg_tex_att, null);
			state[0].setCapability(TextureUnitState.ALLOW_STATE_WRITE);
		}
		
		// filled polygons, no culling
		final PolygonAttributes pol_att = new PolygonAttributes();
		pol_att.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		pol_att.setCullFace(PolygonAttributes.CULL_NONE);
		
		// set appearance
		appearance.setTransparencyAttributes(_bg_trans_att);
		appearance.setColoringAttributes(_bg_col_att);
		appearance.setTextureUnitState(state);
		appearance.setPolygonAttributes(pol_att);
		
		_plane_group = new BranchGroup();
		_plane_group.setCapability(BranchGroup.ALLOW_DETACH);
		
		final ImageStack is = MasterControl.get_is();
		final double x_spacing = is.get_x_spacing();
		final double y_spacing = is.get_y_spacing();
		final double z_spacing = is.get_z_spacing();
		
		final double xmax_scaled = dim_x * x_spacing;
		final double ymax_scaled = dim_y * y_spacing;
		final double zmax_scaled = dim_z * z_spacing;
		
		// find the maximal diagonal distance
		final double dl = Math.sqrt(xmax_scaled * xmax_scaled + ymax_scaled * ymax_scaled + zmax_scaled * zmax_scaled);
		
		// Needs at least two planes; the spacing is split over length-1 gaps so the first and last
		// plane lie at 0 and dl.
		final double wc_delta_z = dl / (_bg_shps.length-1);
		final double tc_delta_z = 1.0 / (_bg_shps.length-1);
		
		// translation and scaling to texture coords transform
		_tf3d_scale_and_trans = new Transform3D();
		// Quad texture coordinates span [-0.5, 0.5]. Scaling by dl/extent and shifting by 0.5 puts
		// the volume in [0, 1] on each axis. The wider range around it is clamped to the
		// transparent boundary colour.
		_tf3d_scale_and_trans.setScale(new Vector3d(dl / xmax_scaled, dl / ymax_scaled, dl / zmax_scaled) );
		_tf3d_scale_and_trans.setTranslation(new Vector3d(0.5, 0.5, 0.5));
		
		for (int i=0; i < _bg_shps.length; i++) {
			// draw quads in object space starting at 0/0/0
			final QuadArray qa_plane = new QuadArray(4, QuadArray.COORDINATES | QuadArray.TEXTURE_COORDINATE_3, 1, new int[2]);
			final Point3f a = new Point3f(0.0f, 0.0f, (float)(wc_delta_z*i));
			final Point3f b = new Point3f(0.0f, (float)(dl), (float)(wc_delta_z*i));
			final Point3f c = new Point3f((float)(dl), (float)(dl), (float)(wc_delta_z*i));
			final Point3f d = new Point3f((float)(dl), 0.0f, (float)(wc_delta_z * i));
			qa_plane.setCoordinate(0, a);
			qa_plane.setCoordinate(1, b);
			qa_plane.setCoordinate(2, c);
			qa_plane.setCoordinate(3, d);
			// set texture coordinates
			final float tc_z = -0.5f + (float) (i * tc_delta_z);
			qa_plane.setTextureCoordinate(0, 0, new TexCoord3f(-0.5f, -0.5f, tc_z));
			qa_plane.setTextureCoordinate(0, 1, new TexCoord3f(-0.5f, 0.5f, tc_z));
			qa_plane.setTextureCoordinate(0, 2, new TexCoord3f(0.5f, 0.5f, tc_z));
			qa_plane.setTextureCoordinate(0, 3, new TexCoord3f(0.5f, -0.5f, tc_z));
			
			// create shape
			_bg_shps[i] = new Shape3D(qa_plane, appearance);
			
			_plane_group.addChild(_bg_shps[i]);
			
			showDebugBordersIfNecessary(a, b, c, d);
		}
	}

	/** For debug purposes, this method can be invoked to draw the borders of the drawn plane to make the depth of the structure visible. */
	private void showDebugBordersIfNecessary(Point3f a, Point3f b, Point3f c, Point3f d) {
		if (_show_debug_border) {
			// draw debug outer border to make the structure's depth visible
			final Appearance border_ap = new Appearance();
			final ColoringAttributes ca = new ColoringAttributes();
			ca.setColor(new Color3f(1.0f, 1.0f, 1.0f) );
			border_ap.setColoringAttributes(ca);
			
			// Eight vertices give four segments that close the quad outline a-b-c-d-a.
			final LineArray lines = new LineArray(8, LineArray.COORDINATES);
			lines.setCoordinate(0, a);
			lines.setCoordinate(1, b);
			lines.setCoordinate(2, b);
			lines.setCoordinate(3, c);
			lines.setCoordinate(4, c);
			lines.setCoordinate(5, d);
			lines.setCoordinate(6, d);
			lines.setCoordinate(7, a);
			
			final Shape3D border_shp = new Shape3D(lines, border_ap);
			_plane_group.addChild(border_shp);
		}
	}

	/**
	 * Shading needs a second texture unit for the normal texture. Otherwise it is switched off
	 * even if the option is set.
	 */
	private boolean is_shading_enabled() {
		boolean shading_enabled = Settings.get_bool_option(Tex3Renderer3d.class, Tex3Renderer3d.OPT_RENDER_SHADED);
		final int max_texture_units = ((Integer) _canvas3d.queryProperties().get("textureUnitStateMax")).intValue();
		if (max_texture_units < 2) {
			shading_enabled = false;
			YaDiV.report(YaDiV.ReportType.REPORT_ERROR, "Tex3Cube::set_size: disabled shading in texture rendere. Not enough texture units supported.");
		}
		return shading_enabled;
	}
	
	private Shape3D[] create_background_shapes(final int dim_x, final int dim_y, final int dim_z, final int tex_step_size) {
		// Plane count is the voxel diagonal length divided by the step, rounded, e.g.
		// sqrt(100²+100²+50²) = 150 with step 3 gives 50.
		return new Shape3D[(int)Math.round(Math.sqrt(dim_x * dim_x + dim_y * dim_y + dim_z * dim_z) / tex_step_size)];
	}

	private BufferedImage[] create_background_images(final int dim_z, final int[] tex_w, final int[] tex_h) {
		final BufferedImage[] images = new BufferedImage[dim_z];
		for (int i=0; i < images.length; i++) {
			// One ARGB image per z slice. Only the first entries of tex_w and tex_h are used.
			images[i] = new BufferedImage(tex_w[0], tex_h[0], BufferedImage.TYPE_INT_ARGB);
		}
		return images;
	}
	
	private ImageComponent3D create_image_component3D(final BufferedImage[] bg_imgs) {
		// The images are passed by reference with y pointing up.
		final ImageComponent3D ic = new ImageComponent3D(ImageComponent.FORMAT_RGBA, bg_imgs, true, true);
		ic.setCapability(ImageComponent3D.ALLOW_IMAGE_READ);
		ic.setCapability(ImageComponent3D.ALLOW_IMAGE_WRITE);
		return ic;
	}

	private Texture3D create_background_texture(final int dim_z, final int[] tex_w, final int[] tex_h, final ImageComponent3D ic3d, final boolean use_nicest_filtering) {
		final Texture3D bg_texture = new Texture3D(Texture.BASE_LEVEL, Texture.RGBA, tex_w[0], tex_h[0], dim_z);
		bg_texture.setCapability(Texture.ALLOW_IMAGE_WRITE);
		if (use_nicest_filtering) {
			bg_texture.setMagFilter(Texture.NICEST);
			bg_texture.setMinFilter(Texture.NICEST);
		}

		bg_texture.setImage(0, ic3d);

		// Clamping to a fully transparent boundary colour hides everything outside the volume's
		// texture range.
		bg_texture.setBoundaryModeR(Texture.CLAMP_TO_BOUNDARY);
		bg_texture.setBoundaryModeS(Texture.CLAMP_TO_BOUNDARY);
		bg_texture.setBoundaryModeT(Texture.CLAMP_TO_BOUNDARY);
		bg_texture.setBoundaryColor(0.0f, 0.0f, 0.0f, 0.0f);
		return bg_texture;
	}

	/**
	 * Creates the normal texture.
	 * 
	 * For performance reasons, normals are only calculated once and then held in memory.
	 * @param bg_images Pass the background images.
	 */
	private Texture3D create_normal_texture(final int dim_z, final int[] tex_w, final int[] tex_h, final BufferedImage[] bg_images, final boolean use_nicest_filtering) {
		final Texture3D normal_texture = new Texture3D(Texture.BASE_LEVEL, Texture.RGB, tex_w[0], tex_h[0], bg_images.length);
		normal_texture.setCapability(Texture.ALLOW_IMAGE_WRITE);
		if (use_nicest_filtering) {
			normal_texture.setMagFilter(Texture.NICEST);
			normal_texture.setMinFilter(Texture.NICEST);
		}
		
		// Cached normal images are reused as long as they are non-null, whatever the requested
		// sizes.
		if (_normal_imgs == null) {
			_normal_imgs = create_normal_images(dim_z, tex_w, tex_h);
		}
		
		final ImageComponent3D i3d_normals = new ImageComponent3D(ImageComponent.FORMAT_RGB, _normal_imgs, true, true);
		normal_texture.setImage(0, i3d_normals);
		
		normal_texture.setBoundaryModeR(Texture.CLAMP_TO_BOUNDARY);
		normal_texture.setBoundaryModeS(Texture.CLAMP_TO_BOUNDARY);
		normal_texture.setBoundaryModeT(Texture.CLAMP_TO_BOUNDARY);
		normal_texture.setBoundaryColor(0.0f, 0.0f, 0.0f, 0.0f);

		return normal_texture;
	}
	
	/** The buffered images used in the pipeline need to be cached for performance reasons.
	 * This is possible since the normals are not calculated on-the-fly during rendering so this buffered image does not normally change. */
	public BufferedImage[] _normal_imgs = null;
	
	private BufferedImage[] create_normal_images(final int dim_z, final int[] tex_w, final int[] tex_h) {
		final BufferedImage[] normal_images = new BufferedImage[dim_z];
		for (int i=0; i < normal_images.length; i++) {
			normal_images[i] = new BufferedImage(tex_w[0], tex_h[0], BufferedImage.TYPE_INT_RGB);
		}

		fill_normal_texture(normal_images);
		
		return normal_images;
	}
	
//--------------------------------------------------
	/**
	 * Fills normal images to be written to a buffered image component with normals.
	 * @param fill_texture Accepts an array of buffered images. They are filled from the gradient field.
	 */
	private final static void fill_normal_texture(final BufferedImage[] fill_texture) {
		final ImageStack is = MasterControl.get_is();
		final RegularGrid3i volume = is.get_voxel_cube();
		
		final GradientFunction gradient_function = GradientFunctionFactory.get_gradient_function(volume, GradientFunctionType.CENTRAL_DIFFERENCES, GradientCachingMethod.ON_THE_FLY);
		final Vector3f gradient = new Vector3f();
		
		final int dim_x = volume.get_dim_x(), dim_y = volume.get_dim_y(), dim_z = volume.get_dim_z();
		final int offset_for_y_plus_1 = volume.get_index_offset_for_y_plus_1();
		
		// Only interior voxels are filled here, because central differences need a neighbour on
		// each side. The outer layer is set separately below.
		for (int z=1; z < dim_z-1; z++) {
			final int[] slice = ((DataBufferInt)fill_texture[z].getRaster().getDataBuffer()).getData();
			for (int y=1; y < dim_y-1; y++) {
				for (int x=1; x < dim_x-1; x++) {
					gradient_function.gradient_at(x, y, z, gradient);
					gradient.normalize();
					
					// map each normal component from [-1, 1] to [0, 255]
					final int nx = (int)((gradient.x+1.0f)*0.5f*255.0f);
					final int ny = (int)((gradient.y+1.0f)*0.5f*255.0f);
					final int nz = (int)((gradient.z+1.0f)*0.5f*255.0f);
					
					// Packs RGB as 0xRRGGBB. Indexing assumes an image row is exactly as wide as
					// the grid's y offset.
					slice[y * offset_for_y_plus_1 + x] = (nx << 16) | (ny << 8) | nz;
				}
			}
		}
		
		// mark borders (use most likely not used colors)
		{
			// z: set the outer faces in the z direction
			int zn = 0x808000; int zp = 0x8080ff;
			// Each face gets a fixed axis-aligned normal in the same encoding, e.g. 0x8080ff is
			// about (0, 0, +1). Faces are written z, then x, then y, so at shared edges the later
			// colour wins.
			for (int y=0; y < dim_y; y++) {
				for (int x = 0; x < dim_x - 1; x++) {
					fill_texture[0].setRGB(x, y, zp);
					fill_texture[dim_z - 1].setRGB(x, y, zn);
				}
			}
			
			// draw x
			final int xn = 0x008080; final int xp = 0xff8080;
			// Covers the full x columns, including the last column the z loop above stops short
			// of.
			for (int z=0; z < dim_z; z++) {
				for (int y=0; y < dim_y; y++) {
					fill_texture[z].setRGB(0, y, xp);
					fill_texture[z].setRGB(dim_x - 1, y, xn);
				}
			}
			
			// draw y
			final int yn = 0x800080; final int yp = 0x80ff80;
			for (int z=0; z < dim_z; z++) {
				for (int x=0; x < dim_x; x++) {
					fill_texture[z].setRGB(x, 0, yp);
					fill_texture[z].setRGB(x, dim_y - 1, yn);
				}
			}
		}
	}
}
