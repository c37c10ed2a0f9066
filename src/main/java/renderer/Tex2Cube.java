/*
 * Builds a Java 3D subgraph of textured quads that slice the voxel cube in three orientations,
 * keeping each quad's ARGB image, texture and shape in parallel arrays indexed by orientation and
 * then by plane. The constructor stores the transparency and coloring attributes that every plane
 * shares. set_size allocates the arrays and builds every plane, attach hangs the built group under
 * a parent, and detach removes it and drops all references. attach needs a prior set_size, because
 * only set_size creates _plane_group.
 */
package renderer;

import java.awt.image.BufferedImage;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Texture2D;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

import main.MasterControl;

import misc.grid.RegularGrid3i;

import settings.Settings;

public final class Tex2Cube {
	/**
	 * Indexed [orientation][plane]; entry [m][i] of these three arrays always belongs to the same
	 * quad.
	 */
	public Shape3D[][] _bg_shps;
	public BufferedImage[][] _bg_imgs;
	public Texture2D[][] _bg_texs;
	public TransparencyAttributes _bg_trans_att;
	public ColoringAttributes _bg_col_att;
	public BranchGroup _plane_group;
	/**
	 * Read only by set_size; it also gates the debug outlines there.
	 */
	public boolean _show_border;
	/**
	 * Set for the duration of set_size and cleared at its end.
	 */
	public boolean _init_in_progress;

	/**
	 * The same attribute objects go into every plane's appearance, so changing them later affects
	 * all planes at once.
	 */
	public Tex2Cube(TransparencyAttributes trans_att, ColoringAttributes bg_col_att) {
		_bg_trans_att = trans_att;
		_bg_col_att = bg_col_att;
		_init_in_progress = false;
	}

	public final void attach(BranchGroup bg) {
		bg.addChild(_plane_group);
	}

	/**
	 * Safe to call before set_size; clearing the arrays means the next set_size rebuilds
	 * everything from scratch.
	 */
	public final void detach(BranchGroup bg) {
		if (_plane_group != null) {
			bg.removeChild(_plane_group);
		}
		_bg_shps = null;
		_bg_imgs = null;
		_bg_texs = null;
		_plane_group = null;
	}
	/**
	 * Builds one set of textured planes per orientation. tex_w and tex_h are indexed by
	 * orientation and need at least three entries.
	 */
	public final void set_size(int tex_steps, int[] tex_w, int[] tex_h) {
		_init_in_progress = true;

		// One row per orientation: 0 along z, 1 along x, 2 along y.
		_bg_shps = new Shape3D[3][];
		_bg_imgs = new BufferedImage[3][];
		_bg_texs = new Texture2D[3][];
		RegularGrid3i vc = MasterControl.get_is().get_voxel_cube();
		int xmax = vc.get_dim_x();
		int ymax = vc.get_dim_y();
		int zmax = vc.get_dim_z();
		// number of texture planes per orientation
		final int[] dim = {zmax / tex_steps, xmax / tex_steps, ymax / tex_steps};
		// Example: a 128x64x30 cube with tex_steps 4 gives dim {7, 32, 16}; the division drops the
		// remainder, so the last z plane sits at 24. A tex_steps of 0 throws ArithmeticException.
		for (int i = 0; i < 3; i++) {
			_bg_shps[i] = new Shape3D[dim[i]];
			_bg_imgs[i] = new BufferedImage[dim[i]];
			_bg_texs[i] = new Texture2D[dim[i]];
		}

		PolygonAttributes pol_att = new PolygonAttributes();
		pol_att.setPolygonMode(PolygonAttributes.POLYGON_FILL);
		// No culling, so planes are visible from both sides.
		pol_att.setCullFace(PolygonAttributes.CULL_NONE);
		TextureAttributes tex_att = new TextureAttributes();
		// Modulate combines the texture with the shared coloring and transparency attributes.
		tex_att.setTextureMode(TextureAttributes.MODULATE);

		_plane_group = new BranchGroup();
		// Without this capability the live group could not be taken out by detach.
		_plane_group.setCapability(BranchGroup.ALLOW_DETACH);

		// A single line-mode appearance is shared by every outline.
		Appearance border_ap;
		// _show_border is read only here, so toggling it takes effect on the next set_size.
		if (_show_border) {
			border_ap = new Appearance();
			PolygonAttributes boder_poly_att = new PolygonAttributes();
			boder_poly_att.setPolygonMode(PolygonAttributes.POLYGON_LINE);
			boder_poly_att.setCullFace(PolygonAttributes.CULL_NONE);
			border_ap.setPolygonAttributes(boder_poly_att);
		} else {
			border_ap = null;
		}

		for (int m = 0; m < 3; m++) {
			for (int i = 0; i < _bg_shps[m].length; i++) {
				// Every plane of one orientation uses the same image size, tex_w[m] by tex_h[m].
				_bg_imgs[m][i] = new BufferedImage(tex_w[m], tex_h[m], BufferedImage.TYPE_INT_ARGB);
				// The two true flags request by-reference and y-up storage in Java 3D.
				ImageComponent2D image_comp = new ImageComponent2D(ImageComponent2D.FORMAT_RGBA, _bg_imgs[m][i], true, true);
				// Read and write access lets the image be updated after the scene is live.
				image_comp.setCapability(ImageComponent2D.ALLOW_IMAGE_READ);
				image_comp.setCapability(ImageComponent2D.ALLOW_IMAGE_WRITE);
				_bg_texs[m][i] = new Texture2D(Texture2D.BASE_LEVEL, Texture2D.RGBA, tex_w[m], tex_h[m]);
				// Texture lookups outside the image yield transparent black.
				_bg_texs[m][i].setBoundaryColor(0f,0f,0f,0f);
				// Allows the texture's image to be replaced once the texture is live.
				_bg_texs[m][i].setCapability(Texture2D.ALLOW_IMAGE_WRITE);
				_bg_texs[m][i].setImage(0, image_comp);

				Appearance ap = new Appearance();
				ap.setTexture(_bg_texs[m][i]);
				ap.setTextureAttributes(tex_att);
				ap.setPolygonAttributes(pol_att);
				ap.setTransparencyAttributes(_bg_trans_att);
				ap.setColoringAttributes(_bg_col_att);

				Point3f corner_a;
			 	Point3f corner_b;
			 	Point3f corner_c;
			 	Point3f corner_d;
				// Orientation 0 stacks planes along z, 1 along x, and 2 along y.
				if (m == 0) {
					// Example: with tex_steps 4, plane i = 3 lies at z = 12 and spans x from 0 to
					// xmax and y from 0 to ymax.
					corner_a = new Point3f(0f, 0f, i * tex_steps);
					corner_b = new Point3f(0f, ymax, i * tex_steps);
					corner_c = new Point3f(xmax, ymax, i * tex_steps);
					corner_d = new Point3f(xmax, 0f, i * tex_steps);
				} else if (m == 1) {
					corner_a = new Point3f(i * tex_steps, 0f, 0f);
					corner_b = new Point3f(i * tex_steps, 0f, zmax);
					corner_c = new Point3f(i * tex_steps, ymax, zmax);
					corner_d = new Point3f(i * tex_steps, ymax, 0f);
				} else {
					corner_a = new Point3f(0f, i * tex_steps, 0f);
					corner_b = new Point3f(0f, i * tex_steps, zmax);
					corner_c = new Point3f(xmax, i * tex_steps, zmax);
					corner_d = new Point3f(xmax, i * tex_steps, 0f);
				}
				QuadArray qa_plane = new QuadArray(4,
				                                   GeometryArray.COORDINATES |
				                                   GeometryArray.TEXTURE_COORDINATE_2);
				qa_plane.setCoordinate(0, corner_a);
				qa_plane.setCoordinate(1, corner_b);
				qa_plane.setCoordinate(2, corner_c);
				qa_plane.setCoordinate(3, corner_d);

				// Texture (0,0) lands on corner_a and (1,1) on corner_c, so each image spans the
				// whole plane.
				qa_plane.setTextureCoordinate(0, 0, new TexCoord2f(0f,0f));
				qa_plane.setTextureCoordinate(0, 1, new TexCoord2f(0f,1f));
				qa_plane.setTextureCoordinate(0, 2, new TexCoord2f(1f,1f));
				qa_plane.setTextureCoordinate(0, 3, new TexCoord2f(1f,0f));

				_bg_shps[m][i] = new Shape3D(qa_plane, ap);
				if (_show_border) {
					// Each orientation's outlines have their own debug option in Tex2Renderer3d,
					// read when the planes are built.
					if ((m == 0 && Settings.get_bool_option(Tex2Renderer3d.class, Tex2Renderer3d.OPT_DEBUG_SHOW_T)) ||
					    (m == 1 && Settings.get_bool_option(Tex2Renderer3d.class, Tex2Renderer3d.OPT_DEBUG_SHOW_S)) ||
					    (m == 2 && Settings.get_bool_option(Tex2Renderer3d.class, Tex2Renderer3d.OPT_DEBUG_SHOW_F))) {
						// The outline shares the plane's geometry and is drawn with line polygons
						// only.
						Shape3D border_shp = new Shape3D(qa_plane, border_ap);
						_plane_group.addChild(border_shp);
					}
				}
				// Each textured quad goes into the group whether or not an outline was added for
				// it.
				_plane_group.addChild(_bg_shps[m][i]);
			}
		}
		_init_in_progress = false;
	}
}
