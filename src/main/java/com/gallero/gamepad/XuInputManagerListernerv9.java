/*
 * Tracks gamepad device ids by polling the static input device list instead of using callbacks.
 * The constructor and onResume take a silent snapshot. While resumed, a countdown timer rescans
 * every two seconds and calls onInputDevChanged when the ids differ from the previous scan;
 * onPause cancels the timer. Devices are looked up again from the stored ids on each request, so
 * entries that vanished or stopped passing the test are skipped.
 */
package com.gallero.gamepad;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.MotionEvent;

import java.util.Vector;

public abstract class XuInputManagerListernerv9 extends XuBaseInputManagerListner {
	private final String TAG = "XuInputManagerListernerv9";
	/**
	 * Replaced as a whole by each scan rather than edited in place.
	 */
	private Vector<Integer> mDevIDs;
	private CountDownTimer mDownTimer;

	public XuInputManagerListernerv9(Context context) {
		mDevIDs = new Vector<Integer>();
		scan(false);
		// onFinish fires after 2000 ms and the 500 ms ticks do nothing; restarting in onFinish
		// turns it into a repeating poll.
		mDownTimer = new CountDownTimer(2000, 500) {
			public void onTick(long millisUntilFinished) {}

			public void onFinish() {
				scan(true);
				mDownTimer.start();
			}
		};
	}

	public void onResume() {
		scan(false);
		mDownTimer.start();
	}

	public void onPause() {
		mDownTimer.cancel();
	}

	public Vector<InputDevice> getInputDevices() {
		synchronized (mDevIDs) {
			Vector<InputDevice> devices = new Vector<InputDevice>();
			for (int i = 0; i < mDevIDs.size(); i++) {
				InputDevice dev = InputDevice.getDevice(mDevIDs.get(i));
				if (dev != null && isGamePad(dev)) {
					devices.add(dev);
				}
			}
			return devices;
		}

	}

	/**
	 * Checks the live device for this id rather than the stored list, so a passing device with
	 * that name counts even before any scan has seen it.
	 */
	public boolean isDevExist(int id, String name) {
		synchronized (mDevIDs) {
			InputDevice dev = InputDevice.getDevice(id);
			boolean find = false;
			if (dev != null && isGamePad(dev) && dev.getName().equals(name)) {
				find = true;
			}
			return find;
		}
	}

	private boolean isGamePad(InputDevice dev) {
		boolean result = true;
		if (dev.getName().toLowerCase().indexOf("qanba") != -1) {
			// Qanba devices are always accepted
			result = true;
		} else {
			int sources = dev.getSources();
			int mask = InputDevice.SOURCE_JOYSTICK | InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD;
			// All of the joystick, gamepad and keyboard source bits are required; after that come
			// the same checks in the same order as in the callback-based listener: virtual flag,
			// hat axes, then exact -1 to 1 X and Y ranges.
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
	 * When monitor is false the new snapshot replaces the old one with no notification, and the
	 * next timed scan compares against it.
	 */
	private void scan(boolean monitor) {
		boolean change = false;
		synchronized (mDevIDs) {
			Vector<Integer> nowIDs = new Vector<Integer>();
			int[] idsAll = InputDevice.getDeviceIds();
			for (int i = 0; i < idsAll.length; i++) {
				InputDevice dev = InputDevice.getDevice(idsAll[i]);
				if (dev != null && isGamePad(dev)) {
					nowIDs.add(idsAll[i]);
				}
			}
			// A different count is a change at once; with equal counts each current id must also
			// be in the previous list, so ids 3,5 against 3,7 count as a change.
			if (mDevIDs.size() != nowIDs.size()) {
				change = true;
			} else {
				boolean find;
				for (int i = 0; i < nowIDs.size(); i++) {
					int id1 = nowIDs.get(i);
					find = false;
					for (int j = 0; j < mDevIDs.size(); j++) {
						int id2 = mDevIDs.get(j);
						if (id2 == id1) {
							if (InputDevice.getDevice(id1) != null && InputDevice.getDevice(id2) != null) {
								String name1 = InputDevice.getDevice(id1).getName();
								String name2 = InputDevice.getDevice(id2).getName();
								if (name1.equals(name2)) {
									find = true;
									break;
								}
							}
						}
					}
					if (!find) {
						change = true;
						break;
					}
				}
			}
			mDevIDs = nowIDs;

		}
		// Notifying only after the lock is released keeps listener code out of the synchronized
		// block.
		if (change && monitor) {
			onInputDevChanged();
		}
	}

}
