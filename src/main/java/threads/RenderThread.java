package threads;

import settings.SettingsOwner;

/**
 * A thread that can be asked to start its work over while it runs: restart() sets _restart,
 * which my_run() checks to begin a new pass. A my_run() that loops on keep_running() ends with no
 * restart lost: once it has decided to end, restart() refuses and the caller starts a new thread.
 */
public abstract class RenderThread extends RSThread
{
	protected volatile boolean _restart;

	private boolean _done;

	public RenderThread(SettingsOwner parent, boolean monitor)
	{
		this(parent, monitor, false);
	}

	protected RenderThread(SettingsOwner parent, boolean monitor, boolean stopable)
	{
		super(parent, monitor, stopable);
	}

	/**
	 * Asks for a new pass; false when the thread has already left its last pass.
	 */
	public synchronized boolean restart()
	{
		if (_done)
			return false;
		_restart = true;
		return true;
	}

	/**
	 * The loop condition of my_run(): true for one more pass while a restart is pending and no stop
	 * is asked; once false, restart() refuses.
	 */
	protected synchronized boolean keep_running()
	{
		_done = !_restart || _stop_soon;
		return !_done;
	}
}
