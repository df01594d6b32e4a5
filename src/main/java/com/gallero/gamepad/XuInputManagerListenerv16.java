/*
 * Keeps a list of the input devices that pass a gamepad test, driven by the input manager's device
 * callbacks. The list is rebuilt from scratch on construction, on resume, when an added device
 * passes the test and when a listed device is removed. The last two cases then notify subclasses
 * through onInputDevChanged after leaving the lock. Callbacks are registered only between onResume
 * and onPause.
 */
package com.gallero.gamepad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.input.InputManager.InputDeviceListener;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.MotionEvent;

import com.gallero.util.XuDebug;

import java.util.Vector;

@SuppressLint("NewApi")
public abstract class XuInputManagerListenerv16 extends XuBaseInputManagerListner implements InputDeviceListener {
	private final String TAG = "XuInputManagerListenerv16";
	private InputManager mInputManager;
	/**
	 * Shared list, locked by the lookup and callback methods; each rescan clears and refills this
	 * same object.
	 */
	private Vector<InputDevice> mInputDevices;

	public XuInputManagerListenerv16(Context context) {
		mInputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
		mInputDevices = new Vector<InputDevice>();
		getInputDevs();
	}

	@Override
	public void onResume() {
		mInputManager.registerInputDeviceListener(this, null);
		getInputDevs();
	}

	@Override
	public void onPause() {
		mInputManager.unregisterInputDeviceListener(this);
	}

	@Override
	public Vector<InputDevice> getInputDevices() {
		return mInputDevices;
	}

	@Override
	public boolean isDevExist(int id, String name) {
		synchronized (mInputDevices) {
			boolean find = false;
			for (int i = 0; i < mInputDevices.size(); i++) {
				if (mInputDevices.get(i).getId() == id && mInputDevices.get(i).getName().equals(name)) {
					find = true;
					break;
				}
			}
			return find;
		}
	}

	public int getDevCount() {
		return mInputDevices.size();
	}

	private boolean isGamePad(InputDevice dev) {
		// Checks run in order and the first failing one decides: a name match accepts at once,
		// then come the source bits, the virtual flag, both hat axes and the X and Y ranges.
		boolean result = true;
		if (dev.getName().toLowerCase().indexOf("qanba") != -1) {
			// Qanba devices are always accepted
			result = true;
		} else {
			int sources = dev.getSources();
			// All three sources must be present, not just one: a device reporting only joystick
			// and gamepad fails.
			int mask = InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD;
			if (mask != (sources & mask)) {
				result = false;
			} else {
				if (dev.isVirtual()) {
					result = false;
				} else {
					MotionRange motionRangeHatX = dev.getMotionRange(MotionEvent.AXIS_HAT_X);
					if (motionRangeHatX == null) {
						result = false;
					} else {
						MotionRange motionRangeHatY = dev.getMotionRange(MotionEvent.AXIS_HAT_Y);
						if (motionRangeHatY == null) {
							result = false;
						} else {
							// a missing X/Y axis is allowed, a present one must span -1..1
							MotionRange motionRange = dev.getMotionRange(MotionEvent.AXIS_X);
							if (motionRange != null) {
								// The comparison is exact, so an axis ranging from -1 to 0.99
								// rejects the device.
								if (motionRange.getMin() != -1.0f) {
									result = false;
								} else if (motionRange.getMax() != 1.0f) {
									result = false;
								}
							}
							motionRange = dev.getMotionRange(MotionEvent.AXIS_Y);
							if (motionRange != null) {
								if (motionRange.getMin() != -1.0f) {
									result = false;
								} else if (motionRange.getMax() != 1.0f) {
									result = false;
								}
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * @brief get all input dev
	 */
	private void getInputDevs() {
		// Rebuilds from an empty list, so devices that are gone or no longer pass the test drop
		// out.
		mInputDevices.clear();
		int[] ids = mInputManager.getInputDeviceIds();
		for (int i = 0; i < ids.length; i++) {
			InputDevice dev = mInputManager.getInputDevice(ids[i]);
			// A device unplugged since the id list was read has no InputDevice any more.
			if (dev != null && isGamePad(dev)) {
				mInputDevices.add(dev);
				XuDebug.debug("InputManagerListener", "name: " + dev.getName());
			}
		}
		XuDebug.debug("InputManagerListener", "dev count: " + mInputDevices.size());
	}

	@Override
	public void onInputDeviceAdded(int deviceId) {
		// Only a new device that passes the test causes a rescan and a notification; any other
		// addition is ignored.
		boolean report = false;
		synchronized (mInputDevices) {
			InputDevice dev = mInputManager.getInputDevice(deviceId);
			if (dev != null) {
				if (isGamePad(dev)) {
					report = true;
					getInputDevs();
				}
			}
		}
		// The notification is sent after the synchronized block, so listener code never runs while
		// the list is locked.
		if (report) {
			onInputDevChanged();
		}

	}

	@Override
	public void onInputDeviceChanged(int deviceId) {
	}

	@Override
	public void onInputDeviceRemoved(int deviceId) {
		boolean report = false;
		synchronized (mInputDevices) {
			int pos = -1;
			// Removing a device that was never listed, such as one that failed the test, is
			// ignored.
			for (int i = 0; i < mInputDevices.size(); i++) {
				if (deviceId == mInputDevices.get(i).getId()) {
					pos = i;
					break;
				}
			}
			if (pos != -1) {
				report = true;
				getInputDevs();
				XuDebug.debug("InputManagerListener", "Count: " + mInputDevices.size());
			}
		}
		if (report) {
			onInputDevChanged();
		}
	}

}
