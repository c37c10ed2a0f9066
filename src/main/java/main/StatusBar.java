package main;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import threads.RSThread;

/**
 * The line at the bottom of the main window. It shows the label and progress of the newest running
 * monitored RSThread, and a stop button for the thread last given to set_stopable while that thread
 * runs. The threads report from their own threads; the display follows on the event thread.
 */
public final class StatusBar extends JPanel
{
	private static StatusBar _instance;

	private final LinkedList<RSThread> _threads = new LinkedList<RSThread>();
	private final JLabel _jl_label = new JLabel(" ");
	private final JProgressBar _jpb_progress = new JProgressBar();
	private final JButton _jb_stop = new JButton("Stop");
	private volatile RSThread _stopable;
	private final AtomicBoolean _refresh_pending = new AtomicBoolean();

	public StatusBar()
	{
		_instance = this;

		_jpb_progress.setStringPainted(true);
		_jb_stop.setEnabled(false);
		_jb_stop.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				RSThread t = _stopable;
				if (t != null)
					t.stop_soon();
			}
		});

		JPanel east = new JPanel(new BorderLayout(4, 0));
		east.add(_jpb_progress, BorderLayout.CENTER);
		east.add(_jb_stop, BorderLayout.EAST);

		setLayout(new BorderLayout(8, 0));
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		add(_jl_label, BorderLayout.CENTER);
		add(east, BorderLayout.EAST);

		refresh();
	}

	/**
	 * @return the status bar of the main window, or null before it exists
	 */
	public static StatusBar get_instance()
	{
		return _instance;
	}

	public void add_thread(RSThread t)
	{
		synchronized (_threads)
		{
			_threads.add(t);
		}
		if (t.is_stopable())
			set_stopable(t);
		else
			refresh();
	}

	public void remove_thread(RSThread t)
	{
		synchronized (_threads)
		{
			_threads.remove(t);
		}
		if (_stopable == t)
			_stopable = null;
		refresh();
	}

	public void update_thread(RSThread t)
	{
		refresh();
	}

	/**
	 * The stop button asks t to stop (RSThread.stop_soon) until t ends.
	 */
	public void set_stopable(RSThread t)
	{
		_stopable = t;
		refresh();
	}

	private void refresh()
	{
		// At most one refresh waits on the event thread; it shows the state of the moment it runs.
		if (_refresh_pending.getAndSet(true))
			return;

		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				_refresh_pending.set(false);
				RSThread t;
				int more;
				synchronized (_threads)
				{
					t = _threads.peekLast();
					more = _threads.size() - 1;
				}

				if (t == null)
				{
					_jl_label.setText("Ready");
					_jpb_progress.setValue(_jpb_progress.getMinimum());
					_jpb_progress.setString("");
				}
				else
				{
					_jl_label.setText(t.get_label() + (more > 0 ? "  (+" + more + " more)" : ""));
					_jpb_progress.setMinimum(t.get_progress_min());
					_jpb_progress.setMaximum(t.get_progress_max());
					_jpb_progress.setValue(t.get_progress_val());
					_jpb_progress.setString(null);
				}
				RSThread s = _stopable;
				_jb_stop.setEnabled(s != null && s.isAlive());
			}
		});
	}
}
