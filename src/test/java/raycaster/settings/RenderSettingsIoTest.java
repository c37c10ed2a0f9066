package raycaster.settings;

import java.awt.Color;
import java.io.StringReader;
import java.io.StringWriter;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3d;

import main.Segment;

import misc.grid.filter.FilterType;
import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunctionType;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import raycaster.renderer.RenderMethod;

/**
 * Tests the RenderSettingsIO class by writing a RenderSettings object
 * into a String buffer and then reading it again and comparing contents.
 * 
 *
 */
public class RenderSettingsIoTest
{
	/**
	 * Cube edge 10 is used for every segment dimension and for the RenderInfo sizes. Voxel range
	 * 10 places the segment control points at 9, 12 and 50.
	 */
	private final int CUBE_SIZE = 10;
	private final int VOXEL_VALUE_RANGE = 10;
	private final Color4f cp_default_color = new Color4f(Color.BLUE);
	private final String style_default_path = "resources/sphere1.png";
	
	private RenderSettings settings;
	
	@Before
	public void setUp()
	{
		settings = get_render_settings();
	}
	
	@Test
	public void testReadAndWriteForTrilinearFilter() throws Exception
	{
		// Trilinear has no filter options, so this covers the case where toString writes the type
		// alone.
		FilterSettings fs = new FilterSettings(FilterType.TRILINEAR);
		settings.set_filter_settings(fs);
		
		testReadAndWrite();	
	}
	
	@Test
	public void testReadAndWriteForCubicFilter() throws Exception
	{
		FilterSettings fs = new FilterSettings(FilterType.CUBIC);
		// b = 1 and c = 2 are written as "(1.000000, 2.000000)" and must parse back to the same
		// text.
		FilterSettings.CubicFilterSettings cfo = new FilterSettings.CubicFilterSettings(1f, 2f);
		fs.set_filter_options(cfo);
		settings.set_filter_settings(fs);
		
		testReadAndWrite();
	}

	@Test
	public void cubic_filter_settings_read_back_under_a_decimal_comma_locale() throws Exception
	{
		java.util.Locale old = java.util.Locale.getDefault();
		java.util.Locale.setDefault(java.util.Locale.GERMANY);
		try
		{
			testReadAndWriteForCubicFilter();
		}
		finally
		{
			java.util.Locale.setDefault(old);
		}
	}
	
	/**
	 * This is done by creating a RenderSettings Object using a method
	 * that will always return the same RenderSettings. These might
	 * not be realistic settings, but they show the expected behavior
	 * and are good for this test.
	 * Then a Writer and StringWriter are created. The Writer writes the
	 * RenderSettings into the StringWriter. 
	 * The written XML is read again, written a second time and both
	 * results are compared line by line.
	 * @throws Exception 
	 */
	public void testReadAndWrite() throws Exception
	{
		// Compares write, read, write output rather than objects. A value lost or altered while
		// reading back shows up as a differing line, but a field never written at all is not
		// caught.
		StringWriter writer = new StringWriter();
		
		/* write the RenderSettings into a buffer */
		int render_time = 123;
		RenderSettingsIO.write(writer, settings, 123);
		
		String result = writer.toString();
		
		/* read the buffer again to obtain the RenderSettings */
		RenderSettings read_settings = RenderSettingsIO.read(new StringReader(result));
		
		/* write the RenderSettings again */
		StringWriter writer2 = new StringWriter();
		
		RenderSettingsIO.write(writer2, read_settings, 123);
		String result2 = writer2.toString();
		
		/* now the two buffers should be equal if reading and writing works */
		assert_strings_are_equal(result, result2);
	}
	
	private void print_results(String result, String result2) 
	{
		System.out.println(result);
		System.out.println("====================================");
		System.out.println("====================================");
		System.out.println("====================================");
		System.out.println();
		System.out.println(result2);
	}



	private void assert_strings_are_equal(String result1, String result2) 
	{
		Assert.assertNotNull(result1);
		Assert.assertFalse(result1.equals(""));
		
		String[] results1 = result1.split("\n");
		String[] results2= result2.split("\n");
		
		for(int i = 0; i < results1.length; ++i)
		{
			Assert.assertEquals(results1[i], results2[i]);
		}
		Assert.assertEquals(results1.length, results2.length);
	}

	/**
	 * Creates a RenderSettings object that will always be
	 * the same. 
	 * @return
	 */
	public RenderSettings get_render_settings() 
	{
		Segment all_voxels = new Segment("All Voxels",CUBE_SIZE,CUBE_SIZE,CUBE_SIZE);
		Segment segment = new Segment("seg 1",CUBE_SIZE,CUBE_SIZE,CUBE_SIZE);
		segment.set_color(0xFFFF00);
		
		Segment segment2 = new Segment("seg 2", CUBE_SIZE, CUBE_SIZE, CUBE_SIZE);
		segment2.set_color(0x00FF00);
		
		LightingSettings lighting_settings = new LightingSettings();
		lighting_settings.set_gradient_settings(new GradientSettings(
				GradientFunctionType.NEUMANN_4D_LINEAR_REGRESSION,
				GradientCachingMethod.PRE_CALC));
		lighting_settings.set_ambient(0.5f);
		lighting_settings.set_diffuse(0.4f);
		lighting_settings.set_specular(0.3f);
		lighting_settings.set_specular_exponent(30f);
		
		TransferFunctionSetting tf = new TransferFunctionSetting();
		tf.set_render_method(RenderMethod.LSM_DEFAULT);
				
		ControlPoint cp1 = new ControlPoint(0,0.0f);
		tf.add_control_point(cp1);
		
		ControlPoint cp2 = new ControlPoint(25, 0.2f);
		tf.add_control_point(cp2);
		
		ControlPoint cp3 = new ControlPoint(99, 1.0f);
		tf.add_control_point(cp3);
		
		// TransferFunctionSetting is iterated directly. set_color copies, so the points do not
		// share the blue instance.
		for(ControlPoint cp : tf)
		{
			cp.set_color(cp_default_color);
			cp.set_style_source(style_default_path);
		}
		
		TransferFunctionSetting seg_tf = new TransferFunctionSetting();
			seg_tf.set_render_method(RenderMethod.PHONG_SHADING);
		
		ControlPoint seg_cp1 = new ControlPoint(VOXEL_VALUE_RANGE - 1 ,0.0f);
			seg_tf.add_control_point(seg_cp1);
		
		ControlPoint seg_cp2 = new ControlPoint(VOXEL_VALUE_RANGE + 2, 0.2f);
			seg_tf.add_control_point(seg_cp2);
		
		ControlPoint seg_cp3 = new ControlPoint(VOXEL_VALUE_RANGE * 5, 1.0f);
			seg_tf.add_control_point(seg_cp3);
		
		for(ControlPoint cp : seg_tf)
		{
			cp.set_color(cp_default_color);
			cp.set_style_source(style_default_path);
		}

		// replaces the segment retriever that depends on MasterControl (To test class without MC)
		SegmentSettingFactory.set_segment_retriever(new SegmentRetrieverMock(segment, segment2));
		
		SegmentSettings segment_settings = new SegmentSettings();
		// A fresh "All Voxels" segment, not SegmentService.ALL_VOXELS_SEGMENT, gets the default
		// transfer function tf.
		segment_settings.add_segment(all_voxels, tf);
		segment_settings.add_segment(segment, seg_tf);
		// Both segments get the same transfer function object.
		segment_settings.add_segment(segment2, seg_tf);
		
		Transform3D view_transform = new Transform3D();
		// The camera sits at z = 1 + sqrt(2), about 2.414.
		view_transform.setTranslation(new Vector3d(0, 0 , 1 + Math.sqrt(2) ));
		Transform3D world_transform = new Transform3D();
		
		RenderSettings settings = new RenderSettings();
		settings.set_segment_settings(segment_settings);
		settings.set_lighting_settings(lighting_settings);
		settings.set_width(500);
		settings.set_height(500);
		settings.set_sampling_rate(10);
		settings.set_ray_termination(0.005f);
		settings.set_thread_count(4);
		settings.set_use_octree(true);
		settings.set_view_transform(view_transform);
		settings.set_world_transform(world_transform);
		settings.set_light_transform(new Transform3D());

		// Only sizes and the maximum voxel value are set. Each write call fills in the render
		// time, with 123 both times so that the two outputs can match.
		RenderInfo info = new RenderInfo();
		info.set_slice_count(CUBE_SIZE);
		info.set_slice_height(CUBE_SIZE);
		info.set_slice_width(CUBE_SIZE);
		info.set_max_voxel_value(CUBE_SIZE);
		settings.set_render_info(info);
		
		return settings;
	}
	
}
