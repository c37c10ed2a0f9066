/*
 * Stand-in for the outside PHANToM haptics library (com.uce.userlab.haptics), which no package
 * registry serves: the error of a haptic device.
 */
package com.uce.userlab.haptics;

public class DeviceException extends Exception
{
	public DeviceException(String message)
	{
		super(message);
	}
}
