package threads;

import main.StatusBar;
import main.YaDiV;
import misc.StopWatch;
import settings.SettingsOwner;

/**
 * A worker thread that reports its progress and can be asked to stop.
 * my_run() holds the work; run() may also be called directly, which runs it synchronously.
 * A monitored thread shows its label and progress in the status bar, once that exists.
 */
public abstract class RSThread extends Thread
{
	protected SettingsOwner _parent;
	protected boolean _monitor;
	protected final boolean _stopable;
	protected volatile boolean _stop_soon;
	protected String _label = "";

	private int _progress_min, _progress_max = 100, _progress_val;

	/**
	 * @param parent the owner whose settings the job reads; may be null
	 * @param monitor show the progress in the status bar
	 * @param stopable a long job that the user may stop from the status bar
	 */
	public RSThread(SettingsOwner parent, boolean monitor, boolean stopable)
	{
		_parent = parent;
		_monitor = monitor;
		_stopable = stopable;
	}

	public abstract void my_run();

	@Override
	public void run()
	{
		StopWatch sw = new StopWatch(true);
		StatusBar sb = _monitor ? StatusBar.get_instance() : null;
		if (sb != null)
			sb.add_thread(this);
		try
		{
			my_run();
		}
		finally
		{
			if (sb != null)
				sb.remove_thread(this);
			YaDiV.report(YaDiV.ReportType.REPORT_TIME, getClass().getName() + " " + _label + ": " + sw);
		}
	}

	public void stop_soon()
	{
		_stop_soon = true;
	}

	public boolean will_stop()
	{
		return _stop_soon;
	}

	public boolean is_stopable()
	{
		return _stopable;
	}

	public void set_label(String label)
	{
		_label = label;
		progress_changed();
	}

	public String get_label()
	{
		return _label;
	}

	public void init_progress_measure(String label, int min, int max, int val)
	{
		_label = label;
		_progress_min = min;
		_progress_max = max;
		_progress_val = val;
		progress_changed();
	}

	public void set_progress_min(int min)
	{
		_progress_min = min;
		progress_changed();
	}

	public void set_progress_max(int max)
	{
		_progress_max = max;
		progress_changed();
	}

	public void set_progress_val(int val)
	{
		_progress_val = val;
		progress_changed();
	}

	public synchronized void inc_progress_value(int inc)
	{
		_progress_val += inc;
		progress_changed();
	}

	public int get_progress_min()
	{
		return _progress_min;
	}

	public int get_progress_max()
	{
		return _progress_max;
	}

	public int get_progress_val()
	{
		return _progress_val;
	}

	private void progress_changed()
	{
		StatusBar sb = _monitor ? StatusBar.get_instance() : null;
		if (sb != null)
			sb.update_thread(this);
	}
}
