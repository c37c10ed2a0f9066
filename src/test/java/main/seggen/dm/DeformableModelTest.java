package main.seggen.dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;

import javax.vecmath.Point3d;

import main.ImageStack;
import main.MasterControl;
import main.seggen.dm.settings.ComponentData;
import main.seggen.dm.settings.SettingsLoader;
import main.seggen.dm.surface.DMSurface;
import main.seggen.dm.surface.loader.SphereLoader;

import misc.grid.MutableRegularGrid3i;
import misc.linkedsurface.LinkedTriaSurface.LinkedVert;

import org.junit.Test;

/**
 * The default configuration grows a small sphere inside a bright ball until the image force holds
 * it at the ball's border.
 */
public class DeformableModelTest
{
	private static final int DIM = 48;
	/** voxel spacing in mm; not 1, so that grid and world coordinates differ */
	private static final double SPACING = 1.5;
	/** ball radius in mm */
	private static final double RADIUS = 21;

	@Test
	public void test_grows_to_ball_border() throws Exception
	{
		ImageStack is = MasterControl.get_is();
		is.create_empty( DIM, DIM, DIM, SPACING, SPACING, SPACING, 8 );
		MutableRegularGrid3i vc = is.get_mutable_voxel_cube();
		Point3d center = new Point3d( DIM / 2 * SPACING, DIM / 2 * SPACING, DIM / 2 * SPACING );
		for ( int z = 0; z < DIM; z++ )
			for ( int y = 0; y < DIM; y++ )
				for ( int x = 0; x < DIM; x++ )
					vc.set( x, y, z, center.distance( new Point3d( x * SPACING, y * SPACING, z * SPACING ) ) <= RADIUS ? 200 : 0 );

		DMSurface surface = SphereLoader.loadSphere( 7, center );
		surface.didLoad();
		surface.calc_normals();

		DeformableModel dm = new DeformableModel();
		for ( ComponentData cd : SettingsLoader.loadSettings( new FileInputStream( "resources/generic_dm_default_settings.xml" ) ) )
		{
			if ( cd.getEnabled() )
				dm.addComponent( cd.getComponent() );
		}
		dm.init( surface, 0 );
		dm.calc();

		double sum = 0;
		for ( LinkedVert lv : surface._vlist )
		{
			double r = lv._p.distance( center );
			sum += r;
			assertTrue( "vertex at distance " + r, Math.abs( r - RADIUS ) < 2 * SPACING );
		}
		assertEquals( RADIUS, sum / surface._vlist.size(), 1.5 * SPACING );
	}

	/**
	 * A fixed-vertex history of one position has its oldest and newest entry in the same slot.
	 */
	@Test
	public void test_fixed_history_of_one()
	{
		main.seggen.dm.surface.userdata.FixedData fd = new main.seggen.dm.surface.userdata.FixedData( 1 );
		fd.addPosition( new Point3d( 1, 2, 3 ) );
		assertTrue( fd.evaluateHistory( 1.0 ) );
	}
}
