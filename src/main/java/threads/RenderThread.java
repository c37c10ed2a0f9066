package threads;

import settings.SettingsOwner;

/**
 * A thread that can be asked to start its work over while it runs: restart() sets _restart,
 * which my_run() checks to begin a new pass.
 */
public abstract class RenderThread extends RSThread
{
	protected volatile boolean _restart;

	public RenderThread(SettingsOwner parent, boolean monitor)
	{
		this(parent, monitor, false);
	}

	protected RenderThread(SettingsOwner parent, boolean monitor, boolean stopable)
	{
		super(parent, monitor, stopable);
	}

	public void restart()
	{
		_restart = true;
	}
}
