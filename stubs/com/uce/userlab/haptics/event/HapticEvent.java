/*
 * Stand-in for the outside PHANToM haptics library (com.uce.userlab.haptics), which no package
 * registry serves: the event passed to haptic listeners.
 */
package com.uce.userlab.haptics.event;

import java.util.EventObject;

public class HapticEvent extends EventObject
{
	private final String _message;

	public HapticEvent(Object source, String message)
	{
		super(source);
		_message = message;
	}

	public String getMessage()
	{
		return _message;
	}
}
