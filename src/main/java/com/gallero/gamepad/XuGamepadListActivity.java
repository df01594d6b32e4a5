/*
 * Shows the connected gamepads as a list, one row per pad, under a title bar, with a warning text
 * in its place when none are present. A monitor object supplies the current pads and calls back
 * through onGamePadsChange. It is resumed and paused along with the activity, and each refresh
 * rereads its list and reattaches the adapter. Key events are first resolved by the monitor into a
 * player key event, which highlights that pad's row and turns face, start and select buttons into
 * centre and back keys. Clicking a row opens the pairing screen for that pad.
 */
package com.gallero.gamepad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallero.util.XuDebug;
import com.gallero.util.XuResUtil;

import java.util.ArrayList;

public class XuGamepadListActivity extends Activity implements OnItemClickListener, OnItemSelectedListener,
		XuGamePadsListener {
	private final String TAG = "XuGamePadListActivity";
	private ListView mListView;
	private XuGamepadItemAdpter mAdpter;
	private XuGamePadsMonitor mGamePadsMonitor;
	private float mScale;
	private TextView mTxvWarnning;
	private ArrayList<XuGamepad> mGamePads;
	private RelativeLayout mRelativeLayout;

	public XuGamepadListActivity() {
		super();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	protected void onResume() {
		super.onResume();
		// Device tracking restarts here, and the refresh picks up pads that changed while the
		// activity was paused.
		mGamePadsMonitor.onResume();
		refresh();
	}

	protected void onPause() {
		mGamePadsMonitor.onPause();
		super.onPause();
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	private void init() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Fits the screen to a 1920 by 1080 layout using the smaller ratio: on a 1280 by 800
		// screen scaleW is 0.667 and scaleH 0.741, so 0.667 is used and nothing spills over
		// horizontally.
		float scaleW = dm.widthPixels / 1920.0f;
		float scaleH = dm.heightPixels / 1080.0f;
		mScale = (scaleW > scaleH ? scaleH : scaleW);
		setContentView(XuResUtil.getLayoutID(this, "xu_gamepad_list"));
		mRelativeLayout = (RelativeLayout) findViewById(XuResUtil.getID(this, "XuHandlePrompt"));
		// The title spans the full screen width in raw pixels, while its height and text size use
		// the scale.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dm.widthPixels, getSize(XuResUtil.getDimID(
				this, "xu_pair_list_title_h")));
		TextView txv = new TextView(this);
		txv.setFocusable(false);
		txv.setFocusableInTouchMode(false);
		txv.setGravity(Gravity.CENTER);
		txv.setTextColor(Color.BLACK);
		txv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize(XuResUtil.getDimID(this, "xu_pair_item_warning_text_size")));
		txv.setTypeface(Typeface.SERIF);
		txv.setText(XuResUtil.getStringID(this, "xu_gamepad_pair_title"));
		mRelativeLayout.addView(txv, lp);

		mListView = (ListView) findViewById(XuResUtil.getID(this, "LtvXuHandleList"));
		mListView.setOnItemClickListener(this);
		mListView.setOnItemSelectedListener(this);

		mAdpter = new XuGamepadItemAdpter(this, mScale);
		// The activity is passed as the listener, so device changes reported by the monitor come
		// back as onGamePadsChange and then refresh.
		mGamePadsMonitor = new XuGamePadsMonitor(this, this);
		mTxvWarnning = (TextView) findViewById(XuResUtil.getID(this, "TxvXuHandleList"));
		mTxvWarnning.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getSize(XuResUtil.getDimID(this, "xu_pair_item_warning_text_size")));
		mTxvWarnning.setTypeface(Typeface.SERIF);
		mTxvWarnning.setText(XuResUtil.getStringID(this, "xu_no_gamepad"));

	}

	private void refresh() {
		// Locked on the adapter so a change callback and onResume cannot interleave their updates
		// of mGamePads and the adapter data.
		synchronized (mAdpter) {
			mGamePads = mGamePadsMonitor.getCurrentGamePads();
			// With no pads the warning shows and the title is hidden; otherwise the reverse.
			if (mGamePads.size() == 0) {
				mTxvWarnning.setVisibility(View.VISIBLE);
				mRelativeLayout.setVisibility(View.INVISIBLE);
			} else {
				mTxvWarnning.setVisibility(View.INVISIBLE);
				mRelativeLayout.setVisibility(View.VISIBLE);
			}
			mAdpter.setData(mGamePads);
			mListView.setAdapter(mAdpter);
		}
	}

	private int getSize(int id) {
		return (int) (mScale * getResources().getDimension(id));
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		// The monitor fills in the player wrapper; its serial picks the row to highlight, and its
		// key code, not the raw event's, is what gets dispatched.
		XuPlayerKeyEvent player = new XuPlayerKeyEvent(event);
		mGamePadsMonitor.getPlayerKeyEvent(player);
		mAdpter.effectGamePad(player.pSerial);
		switch (player.pKeyCode) {
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_BUTTON_START:
		case KeyEvent.KEYCODE_BUTTON_SELECT: {
			XuDebug.debug(TAG, "call enter");
			// For remapped keys result stays true whatever the superclass returns, so these
			// buttons are always reported as handled.
			super.dispatchKeyEvent(getKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER, event));
		}
			break;
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_BUTTON_Y: {
			XuDebug.debug(TAG, "call back");
			super.dispatchKeyEvent(getKeyEvent(KeyEvent.KEYCODE_BACK, event));
		}
			break;
		default: {
			// Other keys pass on with the monitor's key code, and only this branch returns the
			// superclass result.
			result = super.dispatchKeyEvent(getKeyEvent(player.pKeyCode, event));
		}
			break;
		}
		return result;
	}

	private KeyEvent getKeyEvent(int keyCode, KeyEvent event) {
		// Copies timing, action, repeat count, meta state, device, scan code and flags from the
		// source event and changes only the key code.
		return new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), keyCode,
				event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(),
				event.getFlags());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The row position indexes the list stored by the last refresh, the same list handed to
		// the adapter; the pad's ids, name and serial travel as the extras ids, name and serial.
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.addAll(mGamePads.get(pos).getIDs());
		Intent intent = new Intent(XuGamepadListActivity.this, XuPairActivity.class);
		intent.putIntegerArrayListExtra("ids", list);
		intent.putExtra("name", mGamePads.get(pos).getName());
		intent.putExtra("serial", mGamePads.get(pos).getSerial());
		startActivity(intent);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onGamePadsChange(ArrayList<XuGamepad> gamePads) {
		refresh();
	}

}
