/*
 * Abstract contract for watching input devices: listing them, pausing and resuming, checking
 * presence, and a change callback.
 */
package com.gallero.gamepad;

import android.view.InputDevice;

import java.util.Vector;

public abstract class XuBaseInputManagerListner {
	public abstract Vector<InputDevice> getInputDevices();

	public abstract void onResume();

	public abstract void onPause();

	public abstract boolean isDevExist(int devID, String descriptor);

	public abstract void onInputDevChanged();
}
