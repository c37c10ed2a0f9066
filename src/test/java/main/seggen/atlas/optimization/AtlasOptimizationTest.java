package main.seggen.atlas.optimization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Point3i;
import javax.vecmath.Vector3d;

import main.ImageStack;
import main.MasterControl;
import main.Segment;
import main.StatusBar;
import main.seggen.SegGenAtlas;
import main.seggen.atlas.Atlas;
import main.seggen.atlas.similarity.EntropieComputer;
import main.seggen.atlas.similarity.HistogramPartComputer;

import misc.grid.MutableRegularGrid3i;
import misc.grid.VoxelCube;
import misc.transform.AffineTransformation;
import misc.transform.NonrigidTransformation;

import org.junit.Test;

import settings.Settings;

/**
 * Registration of a small synthetic atlas to a synthetic image: two nested boxes, shifted.
 */
public class AtlasOptimizationTest
{
	private static final int DIM = 24;
	private static final int VALUES = 256;

	/** Two nested boxes with their corner at (cx, cy, cz). */
	private static void draw( MutableRegularGrid3i vc, int cx, int cy, int cz )
	{
		for ( int z = 0; z < DIM; z++ )
			for ( int y = 0; y < DIM; y++ )
				for ( int x = 0; x < DIM; x++ )
				{
					int v = 0;
					if ( x >= cx && x < cx + 10 && y >= cy && y < cy + 8 && z >= cz && z < cz + 6 )
						v = 100;
					if ( x >= cx && x < cx + 4 && y >= cy && y < cy + 4 && z >= cz && z < cz + 3 )
						v = 200;
					vc.set( x, y, z, v );
				}
	}

	/**
	 * Image with the boxes at (ix, iy, iz), atlas with them at (7, 8, 9); the atlas's voxel cube is
	 * put in place of a DICOM load.
	 */
	private static Atlas setup( int ix, int iy, int iz ) throws Exception
	{
		ImageStack is = MasterControl.get_is();
		is.create_empty( DIM, DIM, DIM, 1, 1, 1, 8 );
		draw( is.get_mutable_voxel_cube(), ix, iy, iz );

		VoxelCube atlas_vc = new VoxelCube( DIM, DIM, DIM, 0 );
		draw( atlas_vc, 7, 8, 9 );
		Atlas atlas = Atlas.get_instance();
		set_field( atlas, "_vc", atlas_vc );
		set_field( atlas, "_voxel_value_range", VALUES );
		atlas.reset_trans();
		HistogramPartComputer.init_voxel_color_tables();
		return atlas;
	}

	private static void set_field( Object o, String name, Object value ) throws Exception
	{
		Field f = o.getClass().getDeclaredField( name );
		f.setAccessible( true );
		f.set( o, value );
	}

	@Test
	public void test_affine_recovers_shift() throws Exception
	{
		Atlas atlas = setup( 10, 6, 10 );
		Settings.set_class_double_option( SegGenAtlas.class, SegGenAtlas.OPT_TRANS_MAX, 4.0 );
		Settings.set_class_double_option( SegGenAtlas.class, SegGenAtlas.OPT_TRANS_MIN, 0.5 );
		Settings.set_class_double_option( SegGenAtlas.class, SegGenAtlas.OPT_ROTATION_MAX, 0.0 );
		Settings.set_class_double_option( SegGenAtlas.class, SegGenAtlas.OPT_SCALE_MAX, 0.0 );
		Settings.set_class_bool_option( SegGenAtlas.class, SegGenAtlas.OPT_SIM_RANDOM_VOXELS, false );

		new BestNeighbourOptimization( atlas, null, false ).run();

		Point3f p = atlas.get_trans().transform( 0, 0, 0 );
		assertEquals( 3, p.x, 1e-3 );
		assertEquals( -2, p.y, 1e-3 );
		assertEquals( 1, p.z, 1e-3 );
	}

	/**
	 * The x component of the gradient for the middle control point is the central difference of
	 * the similarity over its region, here compared with one computed on all voxels.
	 */
	@Test
	public void test_partial_derivative_is_central_difference() throws Exception
	{
		Atlas atlas = setup( 9, 8, 9 );
		float delta_factor = 0.5f;
		Settings.set_class_double_option( SegGenAtlas.class, SegGenAtlas.OPT_DELTA, (double) delta_factor );
		Settings.set_class_int_option( SegGenAtlas.class, SegGenAtlas.OPT_SIM_VOXELS, 800 );
		Settings.set_class_int_option( SegGenAtlas.class, SegGenAtlas.OPT_THREAD_COUNT, 1 );
		new StatusBar();

		NonrigidTransformation trans = new NonrigidTransformation( DIM, DIM, DIM, 5, 5, 5, new AffineTransformation() );
		NonRigidOptimization opt = new NonRigidOptimization( atlas, trans, null, false );
		PDCResult res = new PartialDerativeComputer( atlas, new NonrigidTransformation( trans ), 2, 2, 2, opt ).call();

		float delta = trans.get_dx() * delta_factor;
		float right = nmi( atlas, trans, delta );
		float left = nmi( atlas, trans, -delta );
		float expected = ( right - left ) / ( 2 * delta );
		assertTrue( "moving the boxes apart must lower the similarity", expected > 0.001 );
		assertEquals( expected, res._gradient.x, 0.3 * expected );
	}

	/** similarity on all voxels of the middle control point's region, with that point moved by dx */
	private static float nmi( Atlas atlas, NonrigidTransformation trans, float dx ) throws Exception
	{
		NonrigidTransformation t = new NonrigidTransformation( trans );
		t.get_grid_point( 2, 2, 2 ).x += dx;
		EntropieComputer joint = new EntropieComputer();
		EntropieComputer image = new EntropieComputer();
		EntropieComputer atl = new EntropieComputer();
		int end = Math.min( (int) ( 3 * t.get_cell_size().x ), DIM - 1 );
		new HistogramPartComputer( atlas, joint, image, atl, t, new Point3i( 0, 0, 0 ), new Point3i( end, end, end ) ).call();
		return ( image.compute() + atl.compute() ) / joint.compute();
	}

	@Test
	public void test_segment_voxel_moved_off_the_image_is_dropped()
	{
		MasterControl.get_is().create_empty( 4, 4, 4, 1, 1, 1, 8 );
		Segment seg = new Segment( "s", 4, 4, 4 );
		seg.get_bc().setXYZ( 0, 2, 2, true );
		// x' = 2x - 1.2: atlas x 0 lands at -1.2, outside the image, and no atlas voxel reaches x 0.
		Transform3D t = new Transform3D();
		t.setScale( new Vector3d( 2, 1, 1 ) );
		t.setTranslation( new Vector3d( -1.2, 0, 0 ) );
		Atlas.get_instance().set_trans( new AffineTransformation( t ) );
		Atlas.get_instance().transform_segment( seg );
		Atlas.get_instance().reset_trans();
		assertFalse( seg.get_bc().getXYZ( 0, 2, 2 ) );
	}
}
