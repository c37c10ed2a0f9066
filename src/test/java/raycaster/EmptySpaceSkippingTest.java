/*
 * Renders a soft ball, part of it covered by a segment, twice with RayCastingRenderer, with the
 * octree on and then off, and requires the two images to match within 2 per 8-bit channel. The
 * ball lies off centre, so many bricks are empty and the skipping path is really taken, and the
 * image must show enough ball pixels for the comparison to mean something.
 */
package raycaster;

import java.awt.Color;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3d;

import main.Segment;

import misc.grid.VoxelCube;
import misc.grid.filter.FilterType;

import org.junit.Assert;
import org.junit.Test;

import raycaster.gui.SegmentService;
import raycaster.gui.StyleChooser;
import raycaster.renderer.RenderMethod;
import raycaster.settings.ControlPoint;
import raycaster.settings.FilterSettings;
import raycaster.settings.LightingSettings;
import raycaster.settings.RenderInfo;
import raycaster.settings.RenderSettings;
import raycaster.settings.SegmentRetrieverMock;
import raycaster.settings.SegmentSettingFactory;
import raycaster.settings.SegmentSettings;
import raycaster.settings.TransferFunctionSetting;

/**
 * Rendering a ball with empty space skipping gives the image rendered without it.
 */
public class EmptySpaceSkippingTest
{
	/**
	 * DIM is the voxel count per axis; SIZE is the side of the square image in pixels.
	 */
	private static final int DIM = 48;
	private static final int SIZE = 40;

	@Test
	public void skipping_gives_the_image_of_the_full_ray()
	{
		VoxelCube vc = new VoxelCube(DIM, DIM, DIM, 255);
		Segment segment = new Segment("left half", DIM, DIM, DIM);
		segment.set_color(Color.red.getRGB());
		// off centre, so the bricks away from the ball are empty and get skipped
		double c = DIM / 3.0;
		for (int z = 0; z < DIM; z++)
			for (int y = 0; y < DIM; y++)
				for (int x = 0; x < DIM; x++)
				{
					double r = Math.sqrt((x - c) * (x - c) + (y - c) * (y - c) + (z - c) * (z - c));
					// The value (10 - r) * 100 is clamped to [0, 200]: r <= 8 gives 200, r = 9
					// gives 100, and r >= 10 gives 0, so only voxels within distance 10 of c = 16
					// are non-zero.
					vc.set(x, y, z, (int) Math.max(0, Math.min(200, (10 - r) * 100)));
					// The segment holds the voxels with x < c inside radius 11, a left half
					// slightly wider than the ball.
					segment.get_bc().setXYZ(x, y, z, x < c && r < 11);
				}

		// The factory is static, so this sets where every SegmentSettings gets its segments for
		// the rest of the run.
		SegmentSettingFactory.set_segment_retriever(new SegmentRetrieverMock(segment));
		SegmentSettings segment_settings = new SegmentSettings();
		// The grey "All Voxels" ramp starts at value 100, the red segment ramp at 150.
		segment_settings.add_segment(SegmentService.ALL_VOXELS_SEGMENT, ramp(100, Color.gray));
		segment_settings.add_segment(segment, ramp(150, Color.red));

		int[] skipped = render(segment_settings, vc, true);
		int[] full = render(segment_settings, vc, false);

		int ball_pixels = 0;
		// full[0] is a corner pixel, taken as the background.
		for (int pixel : full)
			if (pixel != full[0])
				ball_pixels++;
		Assert.assertTrue("the ball is visible", ball_pixels > 50);
		for (int i = 0; i < full.length; i++)
			for (int shift = 0; shift < 32; shift += 8)
				Assert.assertEquals("pixel " + i, (full[i] >> shift) & 0xff, (skipped[i] >> shift) & 0xff, 2);
	}

	private static TransferFunctionSetting ramp(int start, Color color)
	{
		TransferFunctionSetting tf = new TransferFunctionSetting();
		tf.set_render_method(RenderMethod.PHONG_SHADING);
		// The two control points run from 0 at start to 0.8 at 255, and both get the same colour
		// and the default style.
		tf.add_control_point(new ControlPoint(start, 0f));
		tf.add_control_point(new ControlPoint(255, 0.8f));
		for (ControlPoint cp : tf)
		{
			cp.set_color(new Color4f(color));
			cp.set_style_source(StyleChooser.get_default_style().get_absolute_path());
		}
		return tf;
	}

	/**
	 * The settings are built the same way for both calls; only use_octree differs.
	 */
	private static int[] render(SegmentSettings segment_settings, VoxelCube vc, boolean use_octree)
	{
		RenderSettings settings = new RenderSettings();
		settings.set_segment_settings(segment_settings);
		settings.set_lighting_settings(new LightingSettings());
		settings.set_width(SIZE);
		settings.set_height(SIZE);
		settings.set_sampling_rate(2f);
		settings.set_ray_termination(0.005f);
		settings.set_thread_count(2);
		settings.set_use_octree(use_octree);
		settings.set_filter_settings(new FilterSettings(FilterType.TRILINEAR));
		settings.set_light_transform(new Transform3D());

		Transform3D view = new Transform3D();
		// The camera sits on the z axis at 1 + sqrt(2), about 2.414.
		view.setTranslation(new Vector3d(0, 0, 1 + Math.sqrt(2)));
		settings.set_view_transform(view);
		// cube coordinates 0..DIM-1 to -0.8..0.8, turned a little so rays cross bricks obliquely
		Transform3D world = new Transform3D();
		world.rotY(0.4);
		Transform3D t = new Transform3D();
		t.setScale(1.6 / (DIM - 1));
		t.setTranslation(new Vector3d(-0.8, -0.8, -0.8));
		// world = rotY * t, so a point is first scaled and shifted by t and then turned 0.4 rad
		// about y.
		world.mul(t);
		settings.set_world_transform(world);

		RenderInfo info = new RenderInfo();
		info.set_slice_count(DIM);
		info.set_slice_height(DIM);
		info.set_slice_width(DIM);
		info.set_max_voxel_value(255);
		settings.set_render_info(info);

		int[] pixels = new int[SIZE * SIZE];
		new RayCastingRenderer(settings, vc).render(pixels, null, null);
		return pixels;
	}
}
