/*
 * Runs a deformable model's whole calculation on a segmenting thread, returning without
 * calculating if a stop was already requested, then has the model drop its YaDiVThreadAborter
 * criteria and YaDiVProgressBar notifications.
 */
package main.seggen.dm;

import settings.SettingsOwner;

import threads.SegmentingThread;

public class DMThread extends SegmentingThread
{
	private DeformableModel dm;
	
	public DMThread( SettingsOwner parent,
					 boolean monitor,
					 boolean stoppable,
					 DeformableModel dm )
	{
		super( parent, monitor );
		this.dm = dm;
	}
	
	@Override
	public void my_run( )
	{
		// Exceptions from calc are only printed; thread references are still removed.
		try
		{
			if( _stop_soon )
			{
				return;
			}
			dm.calc( );
			dm.removeThreadReferences( );
		}
		catch( Exception e )
		{
			System.err.println( e.getMessage( ) );
			e.printStackTrace( );
			dm.removeThreadReferences( );
		}
	}
	
}
