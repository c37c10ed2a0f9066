/*
 * Stand-in for the outside PHANToM haptics library (com.uce.userlab.haptics), which no package
 * registry serves. It plays a device that is present and idle: the stylus rests at the centre
 * of the workspace, no button is pressed, forces are stored, and the listeners are called from a
 * timer as the device loop would call them.
 */
package com.uce.userlab.haptics;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import com.uce.userlab.haptics.event.HapticEvent;
import com.uce.userlab.haptics.event.HapticListener;

public class PhantomDevice
{
	/** Period of the device loop in ms. */
	private static final long TICK_MS = 50;

	/** Usable workspace in mm (x, y, z), centred on the origin. */
	private static final double[] WORKSPACE = { 160, 120, 70 };

	private final String _name;
	private final CopyOnWriteArrayList<HapticListener> _listeners = new CopyOnWriteArrayList<HapticListener>();
	private double[] _force = new double[3];
	private Timer _timer = null;

	public PhantomDevice(String name) throws DeviceException
	{
		_name = name;
	}

	public double[] getUsableWorkspaceDimensions()
	{
		return WORKSPACE.clone();
	}

	/** The stylus rests at the workspace centre. */
	public double[] getCurrentPosition()
	{
		return new double[3];
	}

	/** No button pressed. */
	public int getCurrentButtons()
	{
		return 0;
	}

	public synchronized double[] getForce()
	{
		return _force.clone();
	}

	public synchronized void sendForce(double[] force)
	{
		_force = force.clone();
	}

	public synchronized void addHapticListener(HapticListener l)
	{
		_listeners.addIfAbsent(l);
		if (_timer == null)
		{
			_timer = new Timer(_name, true);
			_timer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					final HapticEvent he = new HapticEvent(PhantomDevice.this, _name);
					for (HapticListener hl : _listeners)
						hl.deviceCallback(he);
				}
			}, 0, TICK_MS);
		}
	}

	public synchronized void removeHapticListener(HapticListener l)
	{
		_listeners.remove(l);
		if (_listeners.isEmpty() && _timer != null)
		{
			_timer.cancel();
			_timer = null;
		}
	}
}
