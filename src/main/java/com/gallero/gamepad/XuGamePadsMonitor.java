/*
 * Tracks connected gamepads and maps raw device events to a player index and remapped key codes. A
 * listener, chosen by API level, calls onDevChange whenever devices change. That method rebuilds
 * mGamePads by grouping Android input devices that form one controller, numbering identical
 * controllers, and binding each to a matching saved configuration parsed in onResume. A player's
 * serial is its position in mGamePads. Lookups find no players until onResume or a device change
 * has filled the list.
 */
package com.gallero.gamepad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.gallero.util.XuDebug;

import java.util.ArrayList;
import java.util.Vector;

public class XuGamePadsMonitor extends ContextWrapper {
	private final String TAG = XuGamePadsMonitor.class.getSimpleName();
	private ArrayList<XuGamepad> mGamePads;
	/**
	 * Saved configurations from the parser; each one's used flag marks whether it is already bound
	 * during the current rebuild.
	 */
	private ArrayList<XuGamepad> mSavedGamePads;
	private XuBaseInputManagerListner mListner;
	private XuGamePadsListener mGamePadsListener;

	public XuGamePadsMonitor(Context context, XuGamePadsListener l) {
		super(context);
		mGamePadsListener = l;
		init();
	}

	public void onPause() {
		mListner.onPause();
	}

	public void onResume() {
		mGamePads = new ArrayList<XuGamepad>();
		mListner.onResume();
		// Parsing happens before onDevChange so that getGamepad can match groups against the saved
		// configurations.
		mSavedGamePads = new XuSaxGamePadParser(this).parser();
		onDevChange();
	}

	private void init() {
		initInputManager();
	}

	/**
	 * 返回当前已连接好的手柄。
	 * 
	 * @return 当前已连接好的手柄。
	 */
	public ArrayList<XuGamepad> getCurrentGamePads() {
		return mGamePads;
	}

	/**
	 * 返回当前已连接好的手柄数目。
	 * 
	 * @return 当前已连接好的手柄数 。
	 */
	public int getCurrentGamePadsCount() {
		return mGamePads == null ? 0 : mGamePads.size();
	}

	/**
	 * 根据按键事件设置对应的手柄序列(不是手柄按键时为-1)，并转换键值。
	 * 
	 * @param player
	 *            手柄按键事件
	 * @return 键值被转换时返回true。
	 */
	public boolean getPlayerKeyEvent(XuPlayerKeyEvent player) {
		// Reset first so the caller sees -1 whenever no pad owns the device.
		player.pSerial = -1;
		if (mGamePads == null || mGamePads.size() == 0) {
			return false;
		}
		for (int i = 0; i < mGamePads.size(); i++) {
			if (mGamePads.get(i).hasDevID(player.pDevID)) {
				player.pSerial = i;
				int keyCode =  mGamePads.get(i).getTranslateKeyCode(player.pKeyCode);
				// An unchanged code counts as not translated, though pSerial stays set to the
				// pad's index.
				if (keyCode == player.pKeyCode) {
					return false;
				}
				player.pKeyCode = keyCode;
				return true;
			}
		}
		return false;
	}
	
	public boolean getPlayerMotionEvent(XuPlayerMotionEvent player) {
		player.pSerial = -1;
		if (mGamePads == null || mGamePads.size() == 0) {
			return false;
		}
		for (int i = 0; i < mGamePads.size(); i++) {
			if (mGamePads.get(i).hasDevID(player.pDevID)) {
				player.pSerial = i;
				int keyCode = mGamePads.get(i).getTranslateMotion(player.pMotion);
				// -1 means the pad has no key mapped for this axis.
				if (keyCode == -1) {
					return false;
				}
				player.pKeyCode = keyCode;
				return true;
			}
		}
		return false;
	}

	public int getPlayerSerialByMotion(MotionEvent event) {
		int ret = -1;
		if (mGamePads == null || mGamePads.size() == 0) {
			return ret;
		}
		// There is no break, so when several pads claim a device the last index wins;
		// getPlayerSerial takes the first.
		for (int i = 0; i < mGamePads.size(); i++) {
			if (mGamePads.get(i).hasDevID(event.getDeviceId())) {
				ret = i;
			}
		}
		return ret;
	}

	public int getPlayerSerial(int devID) {
		int ret = -1;
		if (mGamePads == null || mGamePads.size() == 0) {
			return ret;
		}
		for (int i = 0; i < mGamePads.size(); i++) {
			if (mGamePads.get(i).hasDevID(devID)) {
				ret = i;
				break;
			}
		}
		return ret;
	}

	private XuGamepad getGamepad(XuInputDev devs) {
		Vector<Integer> indVector = new Vector<Integer>();
		XuGamepad pad;
		// Without saved configurations every group gets a default pad.
		if (mSavedGamePads == null) {
			pad = new XuGamepad(devs.pVector);
			return pad;
		}

		for (int i = 0; i < mSavedGamePads.size(); i++) {
			XuGamepad pad1 = mSavedGamePads.get(i);
			if (pad1.equalsV(devs.pVector)) {
				indVector.add(i);
			}
		}
		
		if (indVector.size() > 0) {
			for (int i = 0; i < indVector.size(); i++) {
				XuGamepad savedPad = mSavedGamePads.get(indVector.get(i));
				// A saved pad is reused only if it matches the devices, is not yet bound in this
				// rebuild, and has a serial equal to the group's index. For example, the second
				// identical controller (pIndex 1) binds the saved entry with serial 1.
				if (!savedPad.isUsed() && savedPad.getSerial() == devs.pIndex) {
					pad = new XuGamepad(savedPad, devs.pVector);
					pad.setSerial(savedPad.getSerial());
					savedPad.setUsed(true);
					XuDebug.debug(TAG, "1serial: " + pad.getSerial());
					return pad;
				}
			}
			// Matching entries exist but none fits, so a default pad keeps the group's index as
			// its serial.
			pad = new XuGamepad(devs.pVector);
			pad.setSerial(devs.pIndex);
			return pad;
		}
		
		pad = new XuGamepad(devs.pVector);
		return pad;
	}

	private void onDevChange() {
		if (mGamePads == null) {
			mGamePads = new ArrayList<XuGamepad>();
		} else {
			mGamePads.clear();
		}

		// Clears all bindings so each saved pad can be claimed at most once per rebuild.
		if (mSavedGamePads != null) {
			for (XuGamepad gamepad : mSavedGamePads) {
				gamepad.setUsed(false);
			}
		}

		Vector<InputDevice> devs = mListner.getInputDevices();

		Vector<XuInputDev> inputDevs = new Vector<XuInputDev>();
		Vector<Integer> usedIndex = new Vector<Integer>();
		
		// Group input devices that belong to the same physical controller.
		for (int i = 0; i < devs.size(); i++) {
			// Skips device i when an earlier group has already absorbed it.
			boolean isused = false;
			for (int k = 0; k < usedIndex.size(); k++) {
				if (usedIndex.get(k).intValue() == i) {
					isused = true;
					break;
				}
			}
			if (isused) {
				continue;
			}

			Vector<InputDevice> vdev = new Vector<InputDevice>();
			InputDevice baseDev = devs.get(i);
			vdev.add(baseDev);

			for (int j = i + 1; j < devs.size(); j++) {
				isused = false;
				for (int l = 0; l < usedIndex.size(); l++) {
					if (usedIndex.get(l).intValue() == j) {
						isused = true;
						break;
					}
				}

				if (isused) {
					continue;
				}

				// Candidates are compared only with the group's first device, not with members
				// added later.
				if (isOneDev(baseDev, devs.get(j))) {
					usedIndex.add(j);
					vdev.add(devs.get(j));
				}
			}
			inputDevs.add(new XuInputDev(vdev));
		}

		// Indices must be assigned before getGamepad, which matches saved pads on pIndex.
		scanDevs(inputDevs);
		for (XuInputDev v : inputDevs) {
			mGamePads.add(getGamepad(v));
		}
		if (mGamePadsListener != null) {
			// The listener receives the live list, which is cleared and refilled on the next
			// change.
			mGamePadsListener.onGamePadsChange(mGamePads);
		}
	}

	// Numbers identical devices in order of appearance.
	private void scanDevs(Vector<XuInputDev> devs) {
		// Example: groups A, B, A get pIndex 0, 0, 1, and isSet stops later equal groups from
		// restarting the count.
		for (int i = 0; i < devs.size(); i++) {
			XuInputDev dev = devs.get(i);
			if (!dev.isSet) {
				dev.isSet = true;
				dev.pIndex = 0;
				int serial = 0;
				for (int j = i + 1; j < devs.size(); j++) {
					XuInputDev dev2 = devs.get(j);
					if (dev.isEqule(dev2)) {
						dev2.isSet = true;
						dev2.pIndex = ++serial;
					}
				}
			}
		}
	}

	@SuppressLint("NewApi")
	private boolean isOneDev(InputDevice dev1, InputDevice dev2) {
		boolean ret = false;
		// Two entries are one controller when their names match, their descriptors match on API 16
		// and later (where getDescriptor exists), and their source masks differ. Entries with
		// identical sources stay separate.
		if (dev1.getName().equals(dev2.getName())) {
			boolean isSame = true;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				if (!dev1.getDescriptor().equals(dev2.getDescriptor())) {
					isSame = false;
				}
			}
			
			if (isSame) {
				if (dev1.getSources() != dev2.getSources()) {
					ret = true;
				}
			}
		}
		return ret;
	}

	private void initInputManager() {
		// Both anonymous subclasses forward device changes to onDevChange; only the base listener
		// class depends on the API level.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			mListner = new XuInputManagerListenerv16(this) {
				@Override
				public void onInputDevChanged() {
					XuGamePadsMonitor.this.onDevChange();
				}
			};
		} else {
			mListner = new XuInputManagerListernerv9(this) {
				@Override
				public void onInputDevChanged() {
					XuGamePadsMonitor.this.onDevChange();
				}
			};
		}
	}
}
