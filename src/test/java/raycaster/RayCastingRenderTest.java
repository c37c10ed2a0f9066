/*
 * Builds a small but complete render setup in code and checks that one render of a 10x10x10 voxel
 * cube finishes without throwing. get_render_settings creates two hand-made segments, a transfer
 * function for all voxels and one shared by both segments, a camera and a world transform, and
 * fills a 50x50 RenderSettings. createVoxelCube sets five voxels to the top value. The render
 * writes into the int array behind an ARGB image; only the absence of an exception is asserted,
 * not the pixels.
 */
package raycaster;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;
import java.util.Stack;

import javax.media.j3d.Transform3D;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3d;

import main.Segment;
import main.tools.ToolRayCasting;

import misc.grid.VoxelCube;
import misc.grid.filter.FilterType;
import misc.grid.gradients.GradientCachingMethod;
import misc.grid.gradients.GradientFunctionType;

import org.apache.log4j.PropertyConfigurator;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import raycaster.gui.SegmentService;
import raycaster.gui.StyleChooser;
import raycaster.renderer.RenderMethod;
import raycaster.settings.ControlPoint;
import raycaster.settings.FilterSettings;
import raycaster.settings.GradientSettings;
import raycaster.settings.LightingSettings;
import raycaster.settings.RenderInfo;
import raycaster.settings.RenderSettings;
import raycaster.settings.SegmentRetrieverMock;
import raycaster.settings.SegmentSettingFactory;
import raycaster.settings.SegmentSettings;
import raycaster.settings.TransferFunctionSetting;

import settings.Settings;

public class RayCastingRenderTest
{
	private final String RESOURCES_DIR = "resources";

	@Before
	public void register_stuff()
	{
		// Logging and the resources option are set up before each test, and the renderer's
		// resource lookups read that option.
		PropertyConfigurator.configure( "resources/log4j.properties" );
		Settings.register_str_opt( ToolRayCasting.class, 
								   "resources directory", 
								   "", 
								   "resources" );
	}
	
	/**
	 * Pushes an identity transform and returns it so the caller can change it in place.
	 */
	public static Transform3D add_transform( Stack<Transform3D> stack )
	{
		stack.push( new Transform3D() );
		
		return stack.peek();
	}
	
	
	public RenderSettings get_render_settings()
	{
		// 16776960 = yellow
		Segment segment = new Segment( "seg 1", 10, 10, 10 );
		segment.set_color( 16776960 );
		// Flags voxels (5,5,5), (5,6,5) and (6,5,5) for the first segment.
		segment.get_bc().setXYZ( 5, 5, 5, true );
		segment.get_bc().setXYZ( 5, 6, 5, true );
		segment.get_bc().setXYZ( 6, 5, 5, true );
		
		// 65280 = green
		Segment segment2 = new Segment( "seg 2", 10, 10, 10 );
		segment2.set_color( 65280 );
		// The second segment takes the neighbours (4,5,5) and (5,4,5), so the two segments
		// together cover the five set voxels without overlap.
		segment2.get_bc().setXYZ( 4, 5, 5, true );
		segment2.get_bc().setXYZ( 5, 4, 5, true );
		
		SegmentSettings segment_settings = new SegmentSettings();
		
		// lighting settings
		final LightingSettings  lighting_settings = new LightingSettings();
		final GradientSettings  gradient_settings = new GradientSettings( GradientFunctionType.NEUMANN_4D_LINEAR_REGRESSION, GradientCachingMethod.ON_THE_FLY );
		lighting_settings.set_gradient_settings( gradient_settings );
		
		TransferFunctionSetting tf = new TransferFunctionSetting(); 
		
		tf.set_render_method( RenderMethod.PHONG_SHADING );
		
		// Control points at values 0, 25 and 99 with opacities 0, 0.2 and 1, spanning the 0 to 99
		// range the voxel data uses.
		ControlPoint cp1 = new ControlPoint( 0, 0.0f );
 		tf.add_control_point( cp1 );
 		
 		ControlPoint cp2 = new ControlPoint( 25, 0.2f );
 		tf.add_control_point( cp2 );
 		
 		ControlPoint cp3 = new ControlPoint( 99, 1.0f );
 		tf.add_control_point( cp3 );
 		
 		// Each control point gets the default colour and the default style's absolute path.
 		for ( ControlPoint cp : tf )
		{
			cp.set_color( new Color4f( StyleChooser.get_default_color() ) );
			cp.set_style_source( StyleChooser.get_default_style().get_absolute_path() );
		}
 		
 		
 		TransferFunctionSetting seg_tf = new TransferFunctionSetting(); 
			
		seg_tf.set_render_method( RenderMethod.PHONG_SHADING );
			
		// The segment function starts at 9 and reaches full opacity at 50, which is lower than the
		// global function's 99.
		ControlPoint seg_cp1 = new ControlPoint( 9, 0.0f );
		seg_tf.add_control_point( seg_cp1 );
	 		
	 	ControlPoint seg_cp2 = new ControlPoint( 12, 0.2f );
	 	seg_tf.add_control_point( seg_cp2 );
	 		
	 	ControlPoint seg_cp3 = new ControlPoint( 50, 1.0f );
	 	seg_tf.add_control_point( seg_cp3 );
	 		
	 	for ( ControlPoint cp : seg_tf )
		{
			cp.set_color( new Color4f( StyleChooser.get_default_color() ) );
			cp.set_style_source( StyleChooser.get_default_style().get_absolute_path() );
		}
 		
		// only use hand-made segments
		SegmentSettingFactory.set_segment_retriever( new SegmentRetrieverMock( segment, segment2 ) );
		
		// The ALL_VOXELS_SEGMENT entry uses tf, and both hand-made segments share seg_tf.
		segment_settings.add_segment( SegmentService.ALL_VOXELS_SEGMENT, tf );
		segment_settings.add_segment( segment, seg_tf );
		segment_settings.add_segment( segment2, seg_tf );
		
		Transform3D view_transform = new Transform3D();
		// The camera moves 1 + sqrt(2), about 2.414, along z.
		view_transform.setTranslation( new Vector3d( 0, 0, 1 + Math.sqrt( 2 ) ) );
		
		Transform3D world_transform = new Transform3D();

		Stack<Transform3D> stack = new Stack<Transform3D>();  
			
		// The three transforms are pushed, then popped in reverse order and right-multiplied,
		// giving world = scale(1.6) * translate(-0.5) * scale(1/9). Voxel index 9 maps to 1, then
		// 0.5, then 0.8, and index 0 maps to -0.8, so the cube spans [-0.8, 0.8].
		add_transform( stack ).setScale( 1.0 / 9.0 ); 
		add_transform( stack ).setTranslation( new Vector3d( -0.5, -0.5, -0.5 ) );
		add_transform( stack ).setScale( 1.6f );
	
		while( !stack.empty() )
		{
			world_transform.mul( stack.pop() );	
		}
				
		RenderSettings settings = new RenderSettings();
		
		settings.set_segment_settings( segment_settings );
		
		settings.set_lighting_settings( lighting_settings );
		
		settings.set_width( 50 );
		settings.set_height( 50 );
		settings.set_sampling_rate( 1.0f );
		settings.set_ray_termination( 0.005f );
		settings.set_thread_count( 1 );
		settings.set_use_octree( true );

		settings.set_filter_settings( new FilterSettings( FilterType.TRILINEAR ) );
		
		settings.set_view_transform( view_transform );
		
		settings.set_world_transform( world_transform );
		
		settings.set_light_transform( new Transform3D() );

		RenderInfo info = new RenderInfo();	
		// The slice dimensions match CUBE_SIZE, and the maximum voxel value of 100 matches
		// VOXEL_VALUE_RANGE.
		info.set_slice_count( 10 );
		info.set_slice_height( 10 );
		info.set_slice_width( 10 );
		info.set_max_voxel_value( 100 );
		
		settings.set_render_info( info );
		
		return settings;
	}

	@Test
	public void render() throws IOException
	{
		RenderSettings render_settings = get_render_settings();
		VoxelCube 	   voxel_cube 	   = createVoxelCube();
		
		RayCastingRenderer renderer = new RayCastingRenderer( render_settings, voxel_cube );
		
		BufferedImage bimg = new BufferedImage( render_settings.get_width(), render_settings.get_height(), BufferedImage.TYPE_INT_ARGB );
		// Backing array of the image, width * height = 2500 ints, passed to the renderer as its
		// output.
		int[] img_data = ( ( DataBufferInt ) bimg.getRaster().getDataBuffer() ).getData();
		
		try 
		{
			renderer.render( img_data, null, null );	
		} 
		catch (Exception e) 
		{
			// Any exception turns into a failure carrying its message.
			Assert.fail( e.getMessage() );
		}
	}
	
	/**
	 * Voxel values run from 0 to 99, so the set voxels take 99, the top value.
	 */
	private static final int VOXEL_VALUE_RANGE = 100;
	private static final int CUBE_SIZE = 10;
	
	private VoxelCube createVoxelCube()
	{
		final VoxelCube  voxel_cube = new VoxelCube( CUBE_SIZE,
													 CUBE_SIZE,
													 CUBE_SIZE );
		
		// smallest possible segment
		voxel_cube.set( 5, 5, 5, VOXEL_VALUE_RANGE - 1 );
		
		// small segment, but not small as it could be
		voxel_cube.set( 4, 5, 5, VOXEL_VALUE_RANGE - 1 );
		voxel_cube.set( 5, 4, 5, VOXEL_VALUE_RANGE - 1 );
		voxel_cube.set( 6, 5, 5, VOXEL_VALUE_RANGE - 1 );
		voxel_cube.set( 5, 6, 5, VOXEL_VALUE_RANGE - 1 );
		
		return voxel_cube;
	}	
	
}
