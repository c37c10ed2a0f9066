/*
 * Stand-in for the outside PHANToM haptics library (com.uce.userlab.haptics), which no package
 * registry serves: the listener of a haptic device.
 */
package com.uce.userlab.haptics.event;

import java.util.EventListener;

import com.uce.userlab.haptics.DeviceException;

public interface HapticListener extends EventListener
{
	/** Called on every tick of the device loop. */
	void deviceCallback(HapticEvent he);

	void deviceInput(HapticEvent he);

	void deviceUpdate(HapticEvent he);

	void deviceManagementError(HapticEvent he, DeviceException de);
}
