package main.seggen.dm.settings;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

import main.seggen.dm.common.abortCriteria.StepAborter;
import main.seggen.dm.common.forces.BulkGrowingForce;
import main.seggen.dm.common.surfaceAdjuster.TooLongEdgeAdjuster;

import org.junit.Test;

/**
 * A dm configuration saved by SettingsSaver comes back from SettingsLoader as new components of
 * the same classes, with the same enabled flags and options.
 */
public class SettingsLoaderTest
{
	private static ComponentData[] round_trip( ComponentData[] comps ) throws Exception
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		SettingsSaver.saveSettings( comps, os );
		return SettingsLoader.loadSettings( new ByteArrayInputStream( os.toByteArray() ) );
	}

	@Test
	public void test_round_trip() throws Exception
	{
		ComponentData[] comps = {
			new ComponentData( new BulkGrowingForce( 0.7 ), true ),
			new ComponentData( new StepAborter( 42 ), false ),
			new ComponentData( new TooLongEdgeAdjuster( 3.5 ), true ) };

		ComponentData[] loaded = round_trip( comps );

		assertEquals( comps.length, loaded.length );
		for ( int i = 0; i < comps.length; i++ )
		{
			assertEquals( comps[ i ].getComponent().getClass(), loaded[ i ].getComponent().getClass() );
			assertEquals( comps[ i ].getEnabled(), loaded[ i ].getEnabled() );
			assertEquals( comps[ i ].getComponent().saveToString(), loaded[ i ].getComponent().saveToString() );
		}
		assertEquals( 42, ( (StepAborter) loaded[ 1 ].getComponent() ).getMaxStep() );
	}

	/**
	 * GeneralDM saves its list as list.toArray(new ComponentData[1]), which is [null] when empty.
	 */
	@Test
	public void test_empty_list() throws Exception
	{
		ComponentData[] loaded = round_trip( new LinkedList<ComponentData>().toArray( new ComponentData[ 1 ] ) );
		assertEquals( 0, loaded.length );
	}
}
