package threads;

import main.ImageStack;
import main.MasterControl;
import settings.SettingsOwner;

/**
 * A thread that changes the voxels of the volume. The ImageStack is in STATE_FILTERING while it
 * runs, and its observers get M_FILTER3D_START and M_FILTER3D_END around the work.
 */
public abstract class VCOperationThread extends RSThread
{
	public VCOperationThread(SettingsOwner parent, boolean monitor)
	{
		super(parent, monitor, false);
	}

	@Override
	public void run()
	{
		ImageStack is = MasterControl.get_is();
		int state = is.get_state();
		is.set_state(ImageStack.STATE_FILTERING);
		is.send_message(ImageStack.M_FILTER3D_START, null);
		try
		{
			super.run();
		}
		finally
		{
			is.set_state(state);
			is.send_message(ImageStack.M_FILTER3D_END, null);
		}
	}
}
