/*
 * Bundles a group of input devices with the gamepad built from them, plus an index and a flag; two
 * instances match when their gamepads match through equalsM.
 */
package com.gallero.gamepad;

import android.view.InputDevice;

import java.util.Vector;

public class XuInputDev {
	private final String TAG = "XuInputDev";
	public Vector<InputDevice> pVector;
	public XuGamepad pGamepad;
	public int pIndex = 0;
	public boolean isSet = false;

	public XuInputDev(Vector<InputDevice> devs) {
		pVector = devs;
		pGamepad = new XuGamepad(devs);
	}

	public boolean isEqule(XuInputDev dev) {
		return pGamepad.equalsM(dev.pGamepad);
	}

}
