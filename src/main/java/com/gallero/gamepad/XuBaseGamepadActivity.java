/*
 * Base activity that routes gamepad input through a XuGamePadsMonitor. When the monitor remaps a
 * key event's code, the event is dispatched again with the new code. Generic motion events on the
 * gas and brake axes become synthetic key presses. These are injected through Instrumentation on a
 * single worker thread. The monitor is created in onCreate, before onResume and onPause forward to
 * it.
 */
package com.gallero.gamepad;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XuBaseGamepadActivity extends Activity {

	private final String TAG = XuBaseGamepadActivity.class.getSimpleName();
	private XuGamePadsMonitor mGamePadsMonitor;
	private ExecutorService mExecutorService;
	/**
	 * Edge-trigger state: set after a full gas press and cleared when the axis returns to 0, so
	 * each press produces one down and one up.
	 */
	private boolean isGasDown = false;
	private boolean isBrakeDown = false;
	/**
	 * Lock that guards the gas and brake flags while motion2Key reads and updates them.
	 */
	private final Object mMotionSync = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGamePadsMonitor.onResume();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGamePadsMonitor.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the worker thread; injections already queued still run, but later execute calls
		// would be rejected.
		mExecutorService.shutdown();
	}

	public XuGamePadsMonitor getGamePadsMonitor() {
		return mGamePadsMonitor;
	}

	public int getPlayerSerial(int devID) {
		return mGamePadsMonitor.getPlayerSerial(devID);
	}

	private void init() {
		// No change listener is passed, so the activity only learns about pads by querying the
		// monitor.
		mGamePadsMonitor = new XuGamePadsMonitor(this, null);
		mExecutorService = Executors.newSingleThreadExecutor();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		XuPlayerKeyEvent ev = new XuPlayerKeyEvent(event);
		// The monitor writes the translated code into ev and returns true only when that code
		// differs from the original.
		if (mGamePadsMonitor.getPlayerKeyEvent(ev)) {
			return super.dispatchKeyEvent(getKeyEvent(ev.pKeyCode, event));
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		// Axes are handled before normal dispatch, and the original motion event is always passed
		// on unchanged.
		motion2Key(ev);
		return super.dispatchGenericMotionEvent(ev);
	}

	// Turns fully pressed / released gas and brake axes into key events.
	private void motion2Key(MotionEvent ev) {
		synchronized (mMotionSync) {
			float gas = ev.getAxisValue(MotionEvent.AXIS_GAS);
			// The comparisons are exact, so only a full press (1.0) or a full release (0) changes
			// state and partial values such as 0.5 are ignored. The flags also stop repeated keys
			// while the axis stays at one end.
			if (gas == 1.0f && !isGasDown) {
				XuPlayerMotionEvent player = new XuPlayerMotionEvent(ev, MotionEvent.AXIS_GAS);
				if (mGamePadsMonitor.getPlayerMotionEvent(player)) {
					sendKeyCode(player.pKeyCode, ev, KeyEvent.ACTION_DOWN);
				}
				// The flag flips even when no pad owns the device or no key is mapped, so the
				// later release is tracked the same way.
				isGasDown = true;
			} else if (gas == 0 && isGasDown) {
				XuPlayerMotionEvent player = new XuPlayerMotionEvent(ev, MotionEvent.AXIS_GAS);
				if (mGamePadsMonitor.getPlayerMotionEvent(player)) {
					sendKeyCode(player.pKeyCode, ev, KeyEvent.ACTION_UP);
				}
				isGasDown = false;
			}

			float brake = ev.getAxisValue(MotionEvent.AXIS_BRAKE);
			if (brake == 1.0f && !isBrakeDown) {
				XuPlayerMotionEvent player = new XuPlayerMotionEvent(ev, MotionEvent.AXIS_BRAKE);
				if (mGamePadsMonitor.getPlayerMotionEvent(player)) {
					sendKeyCode(player.pKeyCode, ev, KeyEvent.ACTION_DOWN);
				}
				isBrakeDown = true;
			} else if (brake == 0 && isBrakeDown) {
				XuPlayerMotionEvent player = new XuPlayerMotionEvent(ev, MotionEvent.AXIS_BRAKE);
				if (mGamePadsMonitor.getPlayerMotionEvent(player)) {
					sendKeyCode(player.pKeyCode, ev, KeyEvent.ACTION_UP);
				}
				isBrakeDown = false;
			}
		}
	}

	private KeyEvent getKeyEvent(int keyCode, KeyEvent event) {
		// Copies every field of the original event and replaces only the key code.
		return new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), keyCode,
				event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(), event
						.getFlags());
	}

	private void sendKeyCode(int keyCode, MotionEvent event, int action) {
		// Repeat count and scan code are 0 because the key comes from an axis, not a physical key.
		KeyEvent keyevent = new KeyEvent(event.getDownTime(), event.getEventTime(), action, keyCode,
				0, event.getMetaState(), event.getDeviceId(), 0, event.getFlags());
		sendKeyCode(keyevent);
	}

	private void sendKeyCode(final KeyEvent event) {
		// The single worker runs injections in the order they were queued and keeps the
		// synchronous sendKeySync call off the thread that is dispatching input.
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Instrumentation inst = new Instrumentation();
					inst.sendKeySync(event);
				} catch (Exception e) {
					// A failure is only logged and that key is dropped.
					Log.e("Exception when sendPointerSync", e.toString());
				}
			}
		});
	}

}
