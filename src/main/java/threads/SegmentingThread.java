package threads;

import main.ImageStack;
import main.MasterControl;
import settings.SettingsOwner;

/**
 * A restartable thread that writes a segmentation. The ImageStack is in STATE_SEGMENTING while it
 * runs, and its observers get M_SEG_START and M_SEG_END around the work. The status bar's Stop
 * asks it to stop.
 */
public abstract class SegmentingThread extends RenderThread
{
	public SegmentingThread(SettingsOwner parent, boolean monitor)
	{
		super(parent, monitor, true);
	}

	@Override
	public void run()
	{
		ImageStack is = MasterControl.get_is();
		int state = is.get_state();
		is.set_state(ImageStack.STATE_SEGMENTING);
		is.send_message(ImageStack.M_SEG_START, this);
		try
		{
			super.run();
		}
		finally
		{
			is.set_state(state);
			is.send_message(ImageStack.M_SEG_END, this);
		}
	}
}
