package loader;

import main.ImageStack;
import main.YDialogs;
import main.YaDiV;

import threads.RSThread;

/**
 * The volume data loader loads the data and creates the 
 * image stack and sub image stacks.
 */
public abstract class VolumeDataLoader
{
	protected String _base_dir_name;
	protected ImageStack _is;
	
	/**
	 * Constructor for a fresh load.
	 * @param is parent image stack
	 * @param base_dir base directory name
	 */
	public VolumeDataLoader(ImageStack is, String base_dir)
	{
		_is = is;
		_base_dir_name = base_dir;
		// The base directory is passed to the image stack as soon as the loader is built, before
		// any loading.
		_is.set_dir_name(_base_dir_name);
	}
	
	/**
	 * Constructor for quick load info. <br>
	 * Only uses base dir from quick load info.
	 * @param is parent image stack
	 * @param qi initialized quick load info
	 */
	public VolumeDataLoader(ImageStack is, QuickLoadInfo qi)
	{
		this(is, qi.get_base_dir());
	}
	
	/**
	 * The image loading routine. This method has to check
	 * the thread for interruption (see RSThread).
	 * @param rs the current thread
	 */
	public abstract void load(RSThread rs);
	
	/**
	 * reports a loading error and notifies the user
	 * @param end_user_reason error message presented to the user
	 * @param developer_reason error message for the developers
	 */
	public void fatal_loading_error(String end_user_reason, String developer_reason)
	{
		YDialogs.notify_user(end_user_reason);
		YaDiV.report(YaDiV.ReportType.REPORT_ERROR, developer_reason);
		// The state is reset before M_LOADING_END is sent, so receivers of the message already see
		// the reset state.
		_is.set_state(ImageStack.STATE_PRE_LOAD);
		_is.send_message(ImageStack.M_LOADING_END, null);
	}
	
	/**
	 * reports a loading error
	 * @param reason error message 
	 */
	public void fatal_loading_error(String reason)
	{
		// The same text goes to the user and to the report.
		fatal_loading_error(reason, reason);
	}
}
