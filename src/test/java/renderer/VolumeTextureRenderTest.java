package renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.lang.reflect.Field;

import javax.media.j3d.Shape3D;
import javax.swing.SwingUtilities;

import main.ImageStack;
import main.MasterControl;
import main.YaDiV;
import main.seggen.atlas.Atlas;
import main.view3d.Viewport3d;

import misc.AxisAlignedBoundingBox;

import misc.grid.MutableRegularGrid3i;
import misc.grid.VoxelCube;

import org.junit.Test;

import settings.Settings;

/**
 * The 3D view of the program shows a small volume (a bright ball in the middle of a dark cube)
 * as 3D texture and as 2D texture stacks: the pixel in the middle of the canvas turns from the
 * black background to grey.
 */
public class VolumeTextureRenderTest
{
	/** The pixel in the middle of the 3D canvas, after waiting up to 20 s for it to be bright. */
	private static int centre_pixel(boolean want_bright) throws Exception
	{
		Canvas canvas = MasterControl.get_v3d().get_canvas3d();
		Robot robot = new Robot();
		int rgb = 0;
		for (int i = 0; i < 40; i++)
		{
			Thread.sleep(500);
			Point p = canvas.getLocationOnScreen();
			BufferedImage img = robot.createScreenCapture(new Rectangle(p.x, p.y, canvas.getWidth(), canvas.getHeight()));
			rgb = img.getRGB(img.getWidth() / 2, img.getHeight() / 2) & 0xffffff;
			if (is_grey(rgb) == want_bright)
				break;
		}
		return rgb;
	}

	private static boolean is_grey(int rgb)
	{
		int r = rgb >> 16 & 0xff, g = rgb >> 8 & 0xff, b = rgb & 0xff;
		return r > 60 && Math.abs(r - g) < 16 && Math.abs(r - b) < 16;
	}

	private static void create_interface() throws Exception
	{
		// As at the program's start, the look and feel is set before any window part is made.
		YaDiV.check_java3d();
		if (MasterControl.get_v3d() == null)
			SwingUtilities.invokeAndWait(new Runnable()
			{
				public void run()
				{
					MasterControl.create_interface();
				}
			});
	}

	private static Field field(Class<?> c, String name) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	@Test
	public void volume_shows_as_3d_and_2d_texture() throws Exception
	{
		create_interface();
		Settings.set_class_bool_option(Tex2Renderer3d.class, Tex2Renderer3d.OPT_RENDER_PLANE, false);

		ImageStack is = MasterControl.get_is();
		is.create_empty(24, 24, 24, 1.0, 1.0, 1.0, 8);
		MutableRegularGrid3i vc = is.get_mutable_voxel_cube();
		for (int z = 0; z < 24; z++)
			for (int y = 0; y < 24; y++)
				for (int x = 0; x < 24; x++)
					if ((x - 12) * (x - 12) + (y - 12) * (y - 12) + (z - 12) * (z - 12) < 64)
						vc.set(x, y, z, 250);
		// The histogram update sets the grey window of the texture renderers.
		is.send_message(ImageStack.M_VC_CHANGED, null);

		int rgb = centre_pixel(false);
		assertTrue("background " + Integer.toHexString(rgb), rgb == 0);

		Settings.set_class_bool_option(Tex3Renderer3d.class, Tex3Renderer3d.OPT_RENDER_BG, true);
		rgb = centre_pixel(true);
		assertTrue("3D texture " + Integer.toHexString(rgb), is_grey(rgb));

		Settings.set_class_bool_option(Tex3Renderer3d.class, Tex3Renderer3d.OPT_RENDER_BG, false);
		rgb = centre_pixel(false);
		assertTrue("3D texture off " + Integer.toHexString(rgb), rgb == 0);

		Settings.set_class_bool_option(Tex2Renderer3d.class, Tex2Renderer3d.OPT_RENDER_BG, true);
		rgb = centre_pixel(true);
		assertTrue("2D textures " + Integer.toHexString(rgb), is_grey(rgb));
		Settings.set_class_bool_option(Tex2Renderer3d.class, Tex2Renderer3d.OPT_RENDER_BG, false);
	}

	/** The atlas is scaled into texture images of another size than the data, as the data is. */
	@Test
	public void atlas_fills_texture_images_of_another_size() throws Exception
	{
		create_interface();
		MasterControl.get_is().create_empty(24, 24, 24, 1.0, 1.0, 1.0, 8);
		// The atlas's lower half (y >= 12) has value 200; its voxel cube is put in place of a
		// DICOM load.
		VoxelCube atlas_vc = new VoxelCube(24, 24, 24, 0);
		for (int z = 0; z < 24; z++)
			for (int y = 12; y < 24; y++)
				for (int x = 0; x < 24; x++)
					atlas_vc.set(x, y, z, 200);
		Atlas atlas = Atlas.get_instance();
		field(Atlas.class, "_vc").set(atlas, atlas_vc);
		field(Atlas.class, "_voxel_value_range").set(atlas, 256);
		atlas.reset_trans();
		Settings.set_class_int_option(AtlasRenderer3d.class, AtlasRenderer3d.OPT_TEX_DIM, 32);
		Settings.set_class_bool_option(AtlasRenderer3d.class, AtlasRenderer3d.OPT_ALWAYS_USE_TEX_DIM, true);

		Viewport3d v3d = MasterControl.get_v3d();
		AtlasRenderer3d ar = new AtlasRenderer3d(v3d, Viewport3d.SCENE_2, v3d.get_mouse_rotate());
		ar.set_visible(true);
		((Thread) field(AtlasRenderer3d.class, "_render_thread").get(ar)).join();
		Tex3Cube cube = (Tex3Cube) field(AtlasRenderer3d.class, "_tex3_cube").get(ar);
		int[] pixels = ((DataBufferInt) cube._bg_imgs[12].getRaster().getDataBuffer()).getData();
		ar.set_visible(false);
		Settings.set_class_bool_option(AtlasRenderer3d.class, AtlasRenderer3d.OPT_ALWAYS_USE_TEX_DIM, false);
		// alpha of a pixel in the lower and in the upper half
		assertTrue(pixels[28 * 32 + 5] >>> 24 != 0);
		assertEquals(0, pixels[4 * 32 + 5] >>> 24);
	}

	@Test
	public void bounding_box_has_its_geometry_from_the_start()
	{
		BBoxRenderer3d r = new BBoxRenderer3d(null, 0, new AxisAlignedBoundingBox(0, 0, 0, 9, 9, 9), "box");
		assertNotNull(((Shape3D) r.get_group().getChild(0)).getGeometry());
	}
}
