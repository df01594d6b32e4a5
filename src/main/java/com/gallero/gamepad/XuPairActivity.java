/*
 * Runs a pairing screen that binds the buttons and triggers of the input devices named in the
 * launching intent to a fixed list of logical controller slots, then lets the user save or discard
 * the result. init reads the intent, computes a screen scale and loads a locale-specific XML
 * prompt script from assets; preInit shows controller-type tiles, and onClick builds either the
 * gamepad layout (initHandleMap) or the joystick layout (initJoyStickMap). After that,
 * dispatchKeyEvent and dispatchGenericMotionEvent feed presses into setKey, which walks
 * mReviewIndex through the slots and writes codes into mGamePad's pXuKeyMap and pXuM2KMap. Once
 * every slot has been visited, it revisits the unbound ones and finally shows the save dialog.
 * mGamePad is built on the first onResume, and the activity finishes whenever a paired device
 * disappears.
 */
package com.gallero.gamepad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gallero.util.XuResUtil;
import com.gallero.util.XuUtil;
import com.gallero.view.FocusView;
import com.gallero.view.RoundImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XuPairActivity extends Activity implements View.OnFocusChangeListener, View.OnClickListener {
	/**
	 * The two layout families that onClick can pick; the chosen one is stored in mType.
	 */
	private enum ControlerType {
		GAMEPAD, JOYSTICK
	}

	private final String TAG = "XuPairActivity";

	/**
	 * Device ids from the "ids" intent extra; key and motion events from any other device id are
	 * not bound.
	 */
	private ArrayList<Integer> mDevID;
	private String mDevName;
	/**
	 * Prompt lines parsed from the script asset, one per slot index. Their count (6, 8 or 10)
	 * switches on auto-select and fixes the button count.
	 */
	private ArrayList<String> mScripts; // script for user

	private RelativeLayout mRelativeLayout;
	private FocusView mFocusView;
	private RoundImageView[] mImvCnt;
	/**
	 * Background picture of the controller; it is not focusable and is not one of the bindable
	 * slots.
	 */
	private ImageView mImvHandle;
	/**
	 * Overlay views for the logical buttons, laid over the controller picture; the ones that are
	 * built are also stored in mImageBtns.
	 */
	private ImageView mImvA;
	private ImageView mImvB;
	private ImageView mImvX;
	private ImageView mImvY;
	private ImageView mImvL1;
	private ImageView mImvL2;
	private ImageView mImvR1;
	private ImageView mImvR2;
	private ImageView mImvLthumb;
	private ImageView mImvRthumb;
	private ImageView mImvStart;
	private ImageView mImvSelect;

	/**
	 * The index of each view is its slot number. The same index is used in pXuKeyMap, pXuM2KMap,
	 * mAnimIds, mEnableIds and XuKeyType.values(). Order: 0–3 face buttons, 4 select, 5 start, 6–9
	 * shoulder buttons, 10–11 thumbs.
	 */
	private ImageView[] mImageBtns;
	private XuPairPrompt mPairPrompt;

	private XuGamepad mGamePad;

	/**
	 * Per-slot drawable shown while that slot waits for input. It stays -1 for slots the chosen
	 * layout never builds. Twelve entries is the largest layout, the gamepad without a script.
	 */
	private int[] mAnimIds = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
	/**
	 * Per-slot drawable shown once the slot has received input, set at the start of setKey.
	 */
	private int[] mEnableIds = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	/**
	 * False during the first pass over the slots in order. It is set to true when setKey starts
	 * revisiting slots that are still unbound.
	 */
	private boolean isReview = false;
	/**
	 * Slot currently waiting for input. It also indexes mScripts, so the prompt line shown matches
	 * the slot.
	 */
	private int mReviewIndex = 0;
	/**
	 * Serial number from the "serial" extra (default 0), copied onto mGamePad.
	 */
	private int mSerial = 0;
	/**
	 * Ensures mGamePad is created only on the first onResume, so bindings survive later
	 * pause/resume cycles.
	 */
	boolean isFirst = true;

	/**
	 * mSync serialises setKey; mMotionSync serialises the trigger press/release tracking in
	 * dispatchGenericMotionEvent.
	 */
	private Object mSync = new Object();
	private Object mMotionSync = new Object();
	/**
	 * Axis constant (AXIS_GAS or AXIS_BRAKE) of the trigger currently held fully down, or -1 when
	 * no trigger is held.
	 */
	private int mMotionValue = -1;
	/**
	 * True when any paired device reports a gas or brake axis range. dispatchKeyEvent uses it to
	 * decide whether key filtering applies.
	 */
	private boolean hasMotion = false;
	/**
	 * Smaller of width/1920 and height/1080; getSize multiplies every dimension resource by it.
	 */
	private float mScale;

	/**
	 * Face-button count of the joystick layout (4, 6 or 8), or -1 when neither the script nor a
	 * tile has set it. Layouts built from it have mBtnCount + 2 slots, the extra two being select
	 * and start.
	 */
	private int mBtnCount = -1;

	/**
	 * True when the script has 6, 8 or 10 lines. In that case the layout and prompts follow the
	 * script, and key labels are drawn under the slots.
	 */
	private boolean isAutoSelect = false;

	private XuBaseInputManagerListner mInputManagerListner;
	/**
	 * True while the type-selection tiles are shown; during that time keys and motion go through
	 * normal dispatch for tile navigation.
	 */
	private boolean isSelect = true;

	private ControlerType mType = ControlerType.JOYSTICK;
	/**
	 * Key code of the most recent key release. On devices with trigger axes, dispatchKeyEvent
	 * ignores further events carrying this same code.
	 */
	private int mPreKeyCode = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSync = new Object();
		// init must run here, before the first onResume, because onResume uses
		// mInputManagerListner and mDevID that init sets up.
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The listener is resumed before isDevExist, because isDevExist asks it whether each
		// device still matches mDevName.
		mInputManagerListner.onResume();

		if (!isDevExist()) {
			this.finish();
		} else {
			if (isFirst) {
				// Resolves every id again; if any lookup returns null, the activity ends before a
				// gamepad is built.
				Vector<InputDevice> devs = new Vector<InputDevice>();
				for (int i = 0; i < mDevID.size(); i++) {
					InputDevice dev = InputDevice.getDevice(mDevID.get(i));
					if (dev == null) {
						this.finish();
						return;
					}
					devs.add(dev);
				}
				// The gamepad is built from the resolved devices only once. Later resumes reuse
				// it, so bindings already made are kept.
				mGamePad = new XuGamepad(devs);
				mGamePad.setName(mDevName);
				mGamePad.setSerial(mSerial);

				isFirst = false;
				// hasMotion dereferences each device. It is safe to call here only because the
				// loop above has just confirmed that every id resolves.
				hasMotion = hasMotion();
			}
		}
	}

	@Override
	protected void onPause() {
		// The listener is paused before super.onPause, mirroring onResume, where it is resumed
		// after super.onResume.
		mInputManagerListner.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private Animation getAnimation() {
		// Loads a fresh Animation on every call, so each slot view can start and cancel its own
		// animation independently of the others.
		return AnimationUtils.loadAnimation(this, XuResUtil.getAnimID(this, "xu_pair_anim_trans"));
	}

	private void parserIntent() {
		// Reads the three extras: "ids" (device id list), "name" (device name compared with each
		// device) and "serial" (defaulting to 0).
		Intent in = this.getIntent();
		mDevID = in.getIntegerArrayListExtra("ids");
		mDevName = in.getStringExtra("name");
		mSerial = in.getIntExtra("serial", 0);
	}

	private void initInputListener() {
		// API levels above ICE_CREAM_SANDWICH_MR1 get one listener class and older ones another.
		// Both forward device changes to onChanged.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			mInputManagerListner = new XuInputManagerListenerv16(this) {

				@Override
				public void onInputDevChanged() {
					XuPairActivity.this.onChanged();
				}
			};
		} else {
			mInputManagerListner = new XuInputManagerListernerv9(this) {

				@Override
				public void onInputDevChanged() {
					XuPairActivity.this.onChanged();
				}
			};
		}
	}

	private boolean isDevExist() {
		// Returns false as soon as one id no longer resolves to an InputDevice, or the listener
		// rejects it for mDevName. With an empty id list the loop does not run and the result is
		// true.
		boolean result = true;
		for (Integer id : mDevID) {
			InputDevice dev = InputDevice.getDevice(id);
			if (dev != null) {
				if (!mInputManagerListner.isDevExist(id, mDevName)) {
					result = false;
					break;
				}
			} else {
				result = false;
				break;
			}

		}
		return result;
	}

	private void onChanged() {
		// Called by the listener on any input-device change; it closes the screen once a paired
		// device is gone.
		if (!isDevExist()) {
			XuPairActivity.this.finish();
		}
	}

	private void init() {
		// The listener is created before anything else, because onResume and isDevExist use it.
		initInputListener();

		parserIntent();

		DisplayMetrics dm = new DisplayMetrics();
		// Scale example: a 1280x800 display gives scaleW 0.667. Assuming getRealHeight returns
		// 800, scaleH is 0.741, and the smaller value, 0.667, is kept so the 1920x1080 design fits
		// on both axes.
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		float scaleW = dm.widthPixels / 1920.0f;
		int realHeight = XuUtil.getRealHeight(this, this.getWindow(), dm.heightPixels);
		float scaleH = realHeight / 1080.0f;
		if (scaleW > scaleH) {
			mScale = scaleH;
		} else {
			mScale = scaleW;
		}

		// The script must be parsed before preInit, because isAutoSelect and mBtnCount decide
		// which tiles the selection screen shows.
		if (parserScript()) {
			// Two of the script lines cover select and start. For example, 8 lines give mBtnCount
			// 6 and a layout of 8 slots.
			if ((mScripts != null) && ((mScripts.size() == 6) || (mScripts.size() == 8) || (mScripts.size() == 10))) {
				isAutoSelect = true;
				mBtnCount = mScripts.size() - 2;
			}
		}

		preInit();

	}

	private void preInit() {
		// Shows the selection screen. The pairing layouts later replace this content view, and
		// FocusView is used only here.
		setContentView(XuResUtil.getLayoutID(this, "xu_controler_select"));
		mPairPrompt = new XuPairPrompt(this, (RelativeLayout) findViewById(XuResUtil.getID(this, "XuControlerSelectPrompt")), mScale, mDevName, isAutoSelect);
		mPairPrompt.setSelectTitle();
		mFocusView = (FocusView) findViewById(XuResUtil.getID(this, "XuControlerSelectFocus"));
		RelativeLayout layout = (RelativeLayout) findViewById(XuResUtil.getID(this, "XuControlerSelect"));

		// All three dimensions go through getSize, so tile size and spacing follow the screen
		// scale.
		int gap = getSize(XuResUtil.getDimID(this, "xu_controller_type_gap"));
		int w = getSize(XuResUtil.getDimID(this, "xu_controller_type_w"));
		int h = getSize(XuResUtil.getDimID(this, "xu_controller_type_h"));

		// Without a script, four tiles are shown: tile 0 gamepad and tiles 1–3 joysticks with 4, 6
		// or 8 buttons. Each tile's tag is its index, which onClick switches on.
		if (mBtnCount == -1) {
			mImvCnt = new RoundImageView[4];

			for (int i = 0; i < mImvCnt.length; i++) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
				// Tiles sit side by side. For example, with w 300 and gap 40, tile 2 starts at
				// (300 + 40) * 2 = 680.
				lp.leftMargin = (w + gap) * i;
				lp.topMargin = 0;
				mImvCnt[i] = new RoundImageView(this);
				mImvCnt[i].setImageResource(XuResUtil.getDrawableID(this, "xu_contoler_type_" + i));
				mImvCnt[i].setScaleType(ImageView.ScaleType.FIT_XY);
				layout.addView(mImvCnt[i], lp);

				mImvCnt[i].setFocusable(true);
				mImvCnt[i].setFocusableInTouchMode(true);
				mImvCnt[i].setOnFocusChangeListener(this);
				mImvCnt[i].setOnClickListener(this);
				// onClick reads this tag to choose the layout.
				mImvCnt[i].setTag(i);
			}
		} else {
			// With a script, only two tiles are shown: gamepad, and a joystick whose button count
			// is already fixed by the script.
			mImvCnt = new RoundImageView[2];
			for (int i = 0; i < mImvCnt.length; i++) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
				lp.leftMargin = (w + gap) * i;
				lp.topMargin = 0;
				mImvCnt[i] = new RoundImageView(this);
				// The joystick image number follows the no-script tile numbering: 4 buttons → 1, 6
				// → 2, anything else (8) → 3.
				if (i != 0) {
					if (mBtnCount == 4) {
						mImvCnt[i].setImageResource(XuResUtil.getDrawableID(this, "xu_contoler_type_" + 1));
					} else if (mBtnCount == 6) {
						mImvCnt[i].setImageResource(XuResUtil.getDrawableID(this, "xu_contoler_type_" + 2));
					} else {
						mImvCnt[i].setImageResource(XuResUtil.getDrawableID(this, "xu_contoler_type_" + 3));
					}
				} else {
					mImvCnt[i].setImageResource(XuResUtil.getDrawableID(this, "xu_contoler_type_" + i));
				}

				mImvCnt[i].setScaleType(ImageView.ScaleType.FIT_XY);
				layout.addView(mImvCnt[i], lp);

				mImvCnt[i].setFocusable(true);
				mImvCnt[i].setFocusableInTouchMode(true);
				mImvCnt[i].setOnFocusChangeListener(this);
				mImvCnt[i].setOnClickListener(this);
				mImvCnt[i].setTag(i);
			}
		}
	}

	private void initJoyStickMap() {
		// Replaces the selection screen with the pairing layout. mPairPrompt is rebuilt on that
		// layout's own prompt area.
		setContentView(XuResUtil.getLayoutID(this, "xu_pair"));

		mPairPrompt = new XuPairPrompt(this, (RelativeLayout) findViewById(XuResUtil.getID(this, "XuPairPrompt")), mScale, mDevName, isAutoSelect);
		mRelativeLayout = (RelativeLayout) findViewById(XuResUtil.getID(this, "XuPairMain"));

		int w = getSize(XuResUtil.getDimID(this, "xu_pair_handle_w"));
		int h = getSize(XuResUtil.getDimID(this, "xu_pair_handle_h"));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		mImvHandle = new ImageView(this);
		mImvHandle.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_pair_joystick"));
		mImvHandle.setFocusable(false);
		mRelativeLayout.addView(mImvHandle, lp);

		// Precondition: mBtnCount must be 4, 6 or 8 here. For example, 6 gives 8 slots, and slots
		// 8 and 9 are never created.
		mImageBtns = new ImageView[mBtnCount + 2];

		ImageView imvBtn = new ImageView(this);
		w = getSize(XuResUtil.getDimID(this, "xu_joystick_btn_w"));
		h = getSize(XuResUtil.getDimID(this, "xu_joystick_btn_h"));
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(w, h);
		lp1.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_btn_x"));
		lp1.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_btn_y"));
		// The button picture is picked by count, for example joystick_btn_6 for six buttons.
		imvBtn.setBackgroundResource(XuResUtil.getDrawableID(this, "joystick_btn_" + mBtnCount));
		imvBtn.setFocusable(false);
		imvBtn.setFocusableInTouchMode(false);
		mRelativeLayout.addView(imvBtn, lp1);

		mImvA = new ImageView(this);
		w = getSize(XuResUtil.getDimID(this, "xu_pair_button_w"));
		h = getSize(XuResUtil.getDimID(this, "xu_pair_button_h"));
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(w, h);

		// On 8-button joysticks each slot uses the position named for itself. With fewer buttons,
		// the slots are placed at positions named for other buttons.
		if (mBtnCount == 8) {
			lp2.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_a_x"));
			lp2.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_a_y"));
		} else {
			lp2.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_b_x"));
			lp2.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_b_y"));
		}
		// Under auto-select, a key-label image is added with the same layout params before the
		// overlay, so the overlay is drawn on top of it.
		if (isAutoSelect) {
			ImageView keyA = new ImageView(this);

			keyA.setFocusable(false);
			keyA.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_a"));
			mRelativeLayout.addView(keyA, lp2);
		}
		// Slot 0 starts in its waiting drawable; every other slot stays transparent until setKey
		// reaches it.
		mImvA.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_button_anim"));
		mRelativeLayout.addView(mImvA, lp2);
		mImageBtns[0] = mImvA;
		mAnimIds[0] = XuResUtil.getDrawableID(this, "xu_button_anim");
		mEnableIds[0] = XuResUtil.getDrawableID(this, "xu_button_e");

		mImvB = new ImageView(this);
		w = getSize(XuResUtil.getDimID(this, "xu_pair_button_w"));
		h = getSize(XuResUtil.getDimID(this, "xu_pair_button_h"));
		lp2 = new RelativeLayout.LayoutParams(w, h);
		if (mBtnCount == 8) {
			lp2.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_b_x"));
			lp2.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_b_y"));
		} else {
			lp2.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_l2_x"));
			lp2.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_l2_y"));
		}

		mImvB.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
		mImvB.setFocusable(false);

		if (isAutoSelect) {
			ImageView keyB = new ImageView(this);
			keyB.setFocusable(false);
			// The label letter depends on the button count: more than 4 buttons use a different
			// label set from the 4-button layout.
			if (mBtnCount > 4) {
				keyB.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_s"));
			} else {
				keyB.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_b"));
			}

			mRelativeLayout.addView(keyB, lp2);

		}

		mRelativeLayout.addView(mImvB, lp2);
		mImageBtns[1] = mImvB;
		mAnimIds[1] = XuResUtil.getDrawableID(this, "xu_button_anim");
		mEnableIds[1] = XuResUtil.getDrawableID(this, "xu_button_e");

		mImvX = new ImageView(this);
		w = getSize(XuResUtil.getDimID(this, "xu_pair_button_w"));
		h = getSize(XuResUtil.getDimID(this, "xu_pair_button_h"));
		lp2 = new RelativeLayout.LayoutParams(w, h);

		if (mBtnCount == 8) {
			lp2.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_x_x"));
			lp2.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_x_y"));
		} else {
			lp2.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_y_x"));
			lp2.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_y_y"));
		}

		if (isAutoSelect) {
			ImageView keyC = new ImageView(this);
			keyC.setFocusable(false);
			if (mBtnCount > 4) {
				keyC.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_d"));
			} else {
				keyC.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_c"));
			}

			mRelativeLayout.addView(keyC, lp2);
		}

		mImvX.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
		mImvX.setFocusable(false);
		mRelativeLayout.addView(mImvX, lp2);
		mImageBtns[2] = mImvX;
		mAnimIds[2] = XuResUtil.getDrawableID(this, "xu_button_anim");
		mEnableIds[2] = XuResUtil.getDrawableID(this, "xu_button_e");

		mImvY = new ImageView(this);
		w = getSize(XuResUtil.getDimID(this, "xu_pair_button_w"));
		h = getSize(XuResUtil.getDimID(this, "xu_pair_button_h"));
		lp2 = new RelativeLayout.LayoutParams(w, h);
		if (mBtnCount == 8) {
			lp2.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_y_x"));
			lp2.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_y_y"));
		} else {
			lp2.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_l1_x"));
			lp2.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_l1_y"));
		}

		if (isAutoSelect) {
			ImageView keyD = new ImageView(this);
			keyD.setFocusable(false);
			if (mBtnCount > 4) {
				keyD.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_z"));
			} else {
				keyD.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_d"));
			}

			mRelativeLayout.addView(keyD, lp2);
		}

		mImvY.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
		mImvY.setFocusable(false);
		mRelativeLayout.addView(mImvY, lp2);
		mImageBtns[3] = mImvY;
		mAnimIds[3] = XuResUtil.getDrawableID(this, "xu_button_anim");
		mEnableIds[3] = XuResUtil.getDrawableID(this, "xu_button_e");

		mImvSelect = new ImageView(this);
		w = getSize(XuResUtil.getDimID(this, "xu_pair_button_select_w"));
		h = getSize(XuResUtil.getDimID(this, "xu_pair_button_select_h"));
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(w, h);
		lp3.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_select_x"));
		lp3.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_select_y"));
		mImvSelect.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
		mImvSelect.setFocusable(false);
		mRelativeLayout.addView(mImvSelect, lp3);
		mImageBtns[4] = mImvSelect;
		mAnimIds[4] = XuResUtil.getDrawableID(this, "xu_pair_anim_start");
		mEnableIds[4] = XuResUtil.getDrawableID(this, "xu_pair_select_e");

		mImvStart = new ImageView(this);
		w = getSize(XuResUtil.getDimID(this, "xu_pair_button_start_w"));
		h = getSize(XuResUtil.getDimID(this, "xu_pair_button_start_h"));
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(w, h);
		lp4.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_start_x"));
		lp4.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_start_y"));
		mImvStart.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
		mImvStart.setFocusable(false);
		mRelativeLayout.addView(mImvStart, lp4);
		mImageBtns[5] = mImvStart;
		mAnimIds[5] = XuResUtil.getDrawableID(this, "xu_pair_anim_start");
		mEnableIds[5] = XuResUtil.getDrawableID(this, "xu_pair_start_e");

		// Slots 6 and 7 exist only for 6- and 8-button joysticks.
		if (mBtnCount > 4) {
			mImvL1 = new ImageView(this);
			w = getSize(XuResUtil.getDimID(this, "xu_pair_button_w"));
			h = getSize(XuResUtil.getDimID(this, "xu_pair_button_h"));
			lp2 = new RelativeLayout.LayoutParams(w, h);
			if (mBtnCount == 8) {
				lp2.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_l1_x"));
				lp2.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_l1_y"));
			} else {
				lp2.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_r1_x"));
				lp2.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_r1_y"));
			}
			if (isAutoSelect) {
				ImageView keyX = new ImageView(this);
				keyX.setFocusable(false);
				keyX.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_x"));
				mRelativeLayout.addView(keyX, lp2);
			}
			mImvL1.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
			mImvL1.setFocusable(false);
			mRelativeLayout.addView(mImvL1, lp2);
			mImageBtns[6] = mImvL1;
			mAnimIds[6] = XuResUtil.getDrawableID(this, "xu_button_anim");
			mEnableIds[6] = XuResUtil.getDrawableID(this, "xu_button_e");

			mImvR1 = new ImageView(this);
			w = getSize(XuResUtil.getDimID(this, "xu_pair_button_w"));
			h = getSize(XuResUtil.getDimID(this, "xu_pair_button_h"));
			lp2 = new RelativeLayout.LayoutParams(w, h);
			// Slot 7 sits at the r2 position on 6-button joysticks and at the l2 position on
			// 8-button ones.
			if (mBtnCount == 6) {
				lp2.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_r2_x"));
				lp2.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_r2_y"));
			} else {
				lp2.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_l2_x"));
				lp2.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_l2_y"));
			}
			if (isAutoSelect) {
				ImageView keyC = new ImageView(this);
				keyC.setFocusable(false);
				keyC.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_c"));
				mRelativeLayout.addView(keyC, lp2);
			}
			mImvR1.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
			mImvR1.setFocusable(false);
			mRelativeLayout.addView(mImvR1, lp2);
			mImageBtns[7] = mImvR1;
			mAnimIds[7] = XuResUtil.getDrawableID(this, "xu_button_anim");
			mEnableIds[7] = XuResUtil.getDrawableID(this, "xu_button_e");
		}

		// Slots 8 and 9 exist only for 8-button joysticks. Unlike the other slots, they get no key
		// labels even under auto-select.
		if (mBtnCount > 6) {
			mImvL2 = new ImageView(this);
			w = getSize(XuResUtil.getDimID(this, "xu_pair_button_w"));
			h = getSize(XuResUtil.getDimID(this, "xu_pair_button_h"));
			lp2 = new RelativeLayout.LayoutParams(w, h);
			lp2.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_r1_x"));
			lp2.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_r1_y"));
			mImvL2.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
			mImvL2.setFocusable(false);
			mRelativeLayout.addView(mImvL2, lp2);
			mImageBtns[8] = mImvL2;
			mAnimIds[8] = XuResUtil.getDrawableID(this, "xu_button_anim");
			mEnableIds[8] = XuResUtil.getDrawableID(this, "xu_button_e");

			mImvR2 = new ImageView(this);
			w = getSize(XuResUtil.getDimID(this, "xu_pair_button_w"));
			h = getSize(XuResUtil.getDimID(this, "xu_pair_button_h"));
			lp2 = new RelativeLayout.LayoutParams(w, h);
			lp2.leftMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_r2_x"));
			lp2.topMargin = getSize(XuResUtil.getDimID(this, "xu_joystick_button_r2_y"));
			mImvR2.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
			mImvR2.setFocusable(false);
			mRelativeLayout.addView(mImvR2, lp2);
			mImageBtns[9] = mImvR2;
			mAnimIds[9] = XuResUtil.getDrawableID(this, "xu_button_anim");
			mEnableIds[9] = XuResUtil.getDrawableID(this, "xu_button_e");
		}

		// Every slot gets an Animation attached, but only slot 0's is started. setKey later
		// cancels and starts them as it moves along.
		for (int i = 0; i < mImageBtns.length; i++) {
			mImageBtns[i].setAnimation(getAnimation());
		}

		mImageBtns[0].getAnimation().start();
		// Shows the script line for slot 0, since mReviewIndex is still 0 at this point.
		if (isAutoSelect && (mReviewIndex < mScripts.size())) {
			mPairPrompt.setPromptText(mScripts.get(mReviewIndex));
		}

		// From here on, key and motion events are captured for binding instead of tile navigation.
		isSelect = false;
	}

	private void initHandleMap() {
		// Gamepad variant of the pairing layout. Unlike the joystick one, it uses fixed positions
		// and dedicated drawables for the shoulder buttons.
		setContentView(XuResUtil.getLayoutID(this, "xu_pair"));

		mPairPrompt = new XuPairPrompt(this, (RelativeLayout) findViewById(XuResUtil.getID(this, "XuPairPrompt")), mScale, mDevName, isAutoSelect);
		mRelativeLayout = (RelativeLayout) findViewById(XuResUtil.getID(this, "XuPairMain"));

		int w = getSize(XuResUtil.getDimID(this, "xu_pair_handle_w"));
		int h = getSize(XuResUtil.getDimID(this, "xu_pair_handle_h"));
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		mImvHandle = new ImageView(this);
		mImvHandle.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_pair_handle"));
		mImvHandle.setFocusable(false);
		mRelativeLayout.addView(mImvHandle, lp);

		// Without a script, all 12 slots are built, including the thumbs. With one, mBtnCount + 2
		// slots are built; for example, a 10-line script gives 10 slots and no thumbs.
		if (!isAutoSelect) {
			mImageBtns = new ImageView[12];
		} else {
			mImageBtns = new ImageView[mBtnCount + 2];
		}

		mImvA = new ImageView(this);
		w = getSize(XuResUtil.getDimID(this, "xu_pair_button_w"));
		h = getSize(XuResUtil.getDimID(this, "xu_pair_button_h"));
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(w, h);
		lp1.leftMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_a_x"));
		lp1.topMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_a_y"));
		// The key label sits under the slot's overlay, added first so the overlay draws over it.
		if (isAutoSelect) {
			ImageView keyA = new ImageView(this);
			keyA.setFocusable(false);
			keyA.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_a"));
			mRelativeLayout.addView(keyA, lp1);
		}
		mImvA.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_button_anim"));
		mRelativeLayout.addView(mImvA, lp1);
		mImageBtns[0] = mImvA;
		mAnimIds[0] = XuResUtil.getDrawableID(this, "xu_button_anim");
		mEnableIds[0] = XuResUtil.getDrawableID(this, "xu_button_e");

		mImvB = new ImageView(this);
		w = getSize(XuResUtil.getDimID(this, "xu_pair_button_w"));
		h = getSize(XuResUtil.getDimID(this, "xu_pair_button_h"));
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(w, h);
		lp2.leftMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_b_x"));
		lp2.topMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_b_y"));
		if (isAutoSelect) {
			ImageView keyB = new ImageView(this);
			keyB.setFocusable(false);
			if (mBtnCount > 4) {
				keyB.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_s"));
			} else {
				keyB.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_b"));
			}

			mRelativeLayout.addView(keyB, lp2);
		}
		mImvB.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
		mImvB.setFocusable(false);
		mRelativeLayout.addView(mImvB, lp2);
		mImageBtns[1] = mImvB;
		mAnimIds[1] = XuResUtil.getDrawableID(this, "xu_button_anim");
		mEnableIds[1] = XuResUtil.getDrawableID(this, "xu_button_e");

		mImvX = new ImageView(this);
		w = getSize(XuResUtil.getDimID(this, "xu_pair_button_w"));
		h = getSize(XuResUtil.getDimID(this, "xu_pair_button_h"));
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(w, h);
		lp3.leftMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_x_x"));
		lp3.topMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_x_y"));

		if (isAutoSelect) {
			ImageView keyC = new ImageView(this);
			keyC.setFocusable(false);
			if (mBtnCount > 4) {
				keyC.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_d"));
			} else {
				keyC.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_c"));
			}

			mRelativeLayout.addView(keyC, lp3);
		}
		mImvX.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
		mImvX.setFocusable(false);
		mRelativeLayout.addView(mImvX, lp3);
		mImageBtns[2] = mImvX;
		mAnimIds[2] = XuResUtil.getDrawableID(this, "xu_button_anim");
		mEnableIds[2] = XuResUtil.getDrawableID(this, "xu_button_e");

		mImvY = new ImageView(this);
		w = getSize(XuResUtil.getDimID(this, "xu_pair_button_w"));
		h = getSize(XuResUtil.getDimID(this, "xu_pair_button_h"));
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(w, h);
		lp4.leftMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_y_x"));
		lp4.topMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_y_y"));

		if (isAutoSelect) {
			ImageView keyD = new ImageView(this);
			keyD.setFocusable(false);
			if (mBtnCount > 4) {
				keyD.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_z"));
			} else {
				keyD.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_key_d"));
			}

			mRelativeLayout.addView(keyD, lp4);
		}
		mImvY.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
		mImvY.setFocusable(false);
		mRelativeLayout.addView(mImvY, lp4);
		mImageBtns[3] = mImvY;
		mAnimIds[3] = XuResUtil.getDrawableID(this, "xu_button_anim");
		mEnableIds[3] = XuResUtil.getDrawableID(this, "xu_button_e");

		mImvSelect = new ImageView(this);
		w = getSize(XuResUtil.getDimID(this, "xu_pair_button_select_w"));
		h = getSize(XuResUtil.getDimID(this, "xu_pair_button_select_h"));
		RelativeLayout.LayoutParams lp5 = new RelativeLayout.LayoutParams(w, h);
		lp5.leftMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_select_x"));
		lp5.topMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_select_y"));
		mImvSelect.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
		mImvSelect.setFocusable(false);
		mRelativeLayout.addView(mImvSelect, lp5);
		mImageBtns[4] = mImvSelect;
		mAnimIds[4] = XuResUtil.getDrawableID(this, "xu_pair_anim_start");
		mEnableIds[4] = XuResUtil.getDrawableID(this, "xu_pair_select_e");

		mImvStart = new ImageView(this);
		w = getSize(XuResUtil.getDimID(this, "xu_pair_button_start_w"));
		h = getSize(XuResUtil.getDimID(this, "xu_pair_button_start_h"));
		RelativeLayout.LayoutParams lp6 = new RelativeLayout.LayoutParams(w, h);
		lp6.leftMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_start_x"));
		lp6.topMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_start_y"));
		mImvStart.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
		mImvStart.setFocusable(false);
		mRelativeLayout.addView(mImvStart, lp6);
		mImageBtns[5] = mImvStart;
		mAnimIds[5] = XuResUtil.getDrawableID(this, "xu_pair_anim_start");
		mEnableIds[5] = XuResUtil.getDrawableID(this, "xu_pair_start_e");

		// Tests the array length rather than mBtnCount, because mBtnCount is still -1 when no
		// script was loaded and the array then has 12 slots.
		if (mImageBtns.length > 6) {
			mImvL1 = new ImageView(this);
			w = getSize(XuResUtil.getDimID(this, "xu_pair_button_l1_w"));
			h = getSize(XuResUtil.getDimID(this, "xu_pair_button_l1_h"));
			RelativeLayout.LayoutParams lp7 = new RelativeLayout.LayoutParams(w, h);
			lp7.leftMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_l1_x"));
			lp7.topMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_l1_y"));
			mImvL1.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
			mImvL1.setFocusable(false);
			mRelativeLayout.addView(mImvL1, lp7);
			mImageBtns[6] = mImvL1;
			mAnimIds[6] = XuResUtil.getDrawableID(this, "xu_pair_anim_l1");
			mEnableIds[6] = XuResUtil.getDrawableID(this, "xu_pair_l1_e");

			mImvR1 = new ImageView(this);
			w = getSize(XuResUtil.getDimID(this, "xu_pair_button_r1_w"));
			h = getSize(XuResUtil.getDimID(this, "xu_pair_button_r1_h"));
			RelativeLayout.LayoutParams lp8 = new RelativeLayout.LayoutParams(w, h);
			lp8.leftMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_r1_x"));
			lp8.topMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_r1_y"));
			mImvR1.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
			mImvR1.setFocusable(false);
			mRelativeLayout.addView(mImvR1, lp8);
			mImageBtns[7] = mImvR1;
			mAnimIds[7] = XuResUtil.getDrawableID(this, "xu_pair_anim_r1");
			mEnableIds[7] = XuResUtil.getDrawableID(this, "xu_pair_r1_e");

			// l2 and r2 need at least 10 slots, which happens with a 10-line script or with no
			// script at all.
			if (mImageBtns.length > 8) {
				mImvL2 = new ImageView(this);
				w = getSize(XuResUtil.getDimID(this, "xu_pair_button_l2_w"));
				h = getSize(XuResUtil.getDimID(this, "xu_pair_button_l2_h"));
				RelativeLayout.LayoutParams lp9 = new RelativeLayout.LayoutParams(w, h);
				lp9.leftMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_l2_x"));
				lp9.topMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_l2_y"));
				mImvL2.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
				mImvL2.setFocusable(false);
				mRelativeLayout.addView(mImvL2, lp9);
				mImageBtns[8] = mImvL2;
				mAnimIds[8] = XuResUtil.getDrawableID(this, "xu_pair_anim_l2");
				mEnableIds[8] = XuResUtil.getDrawableID(this, "xu_pair_l2_e");

				mImvR2 = new ImageView(this);
				w = getSize(XuResUtil.getDimID(this, "xu_pair_button_r2_w"));
				h = getSize(XuResUtil.getDimID(this, "xu_pair_button_r2_h"));
				RelativeLayout.LayoutParams lp10 = new RelativeLayout.LayoutParams(w, h);
				lp10.leftMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_r2_x"));
				lp10.topMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_r2_y"));
				mImvR2.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
				mImvR2.setFocusable(false);
				mRelativeLayout.addView(mImvR2, lp10);
				mImageBtns[9] = mImvR2;
				mAnimIds[9] = XuResUtil.getDrawableID(this, "xu_pair_anim_r2");
				mEnableIds[9] = XuResUtil.getDrawableID(this, "xu_pair_r2_e");
			}

			// Thumb slots 10 and 11 exist only without a script. Reaching them makes setKey call
			// leftThumb or rightThumb on the prompt.
			if (!isAutoSelect && (mImageBtns.length > 10)) {
				mImvLthumb = new ImageView(this);
				w = getSize(XuResUtil.getDimID(this, "xu_pair_button_thumb_w"));
				h = getSize(XuResUtil.getDimID(this, "xu_pair_button_thumb_h"));
				RelativeLayout.LayoutParams lp9 = new RelativeLayout.LayoutParams(w, h);
				lp9.leftMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_lthumb_x"));
				lp9.topMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_lthumb_y"));
				mImvLthumb.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
				mImvLthumb.setFocusable(false);
				mRelativeLayout.addView(mImvLthumb, lp9);
				mImageBtns[10] = mImvLthumb;
				mAnimIds[10] = XuResUtil.getDrawableID(this, "xu_pair_anim_thumb");
				mEnableIds[10] = XuResUtil.getDrawableID(this, "xu_pair_thumb_e");

				mImvRthumb = new ImageView(this);
				w = getSize(XuResUtil.getDimID(this, "xu_pair_button_thumb_w"));
				h = getSize(XuResUtil.getDimID(this, "xu_pair_button_thumb_h"));
				RelativeLayout.LayoutParams lp10 = new RelativeLayout.LayoutParams(w, h);
				lp10.leftMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_rthumb_x"));
				lp10.topMargin = getSize(XuResUtil.getDimID(this, "xu_pair_button_rthumb_y"));
				mImvRthumb.setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
				mImvRthumb.setFocusable(false);
				mRelativeLayout.addView(mImvRthumb, lp10);
				mImageBtns[11] = mImvRthumb;
				mAnimIds[11] = XuResUtil.getDrawableID(this, "xu_pair_anim_thumb");
				mEnableIds[11] = XuResUtil.getDrawableID(this, "xu_pair_thumb_e");
			}
		}

		// Gives each built slot its own animation; only slot 0 starts now.
		for (int i = 0; i < mImageBtns.length; i++) {
			mImageBtns[i].setAnimation(getAnimation());
		}

		mImageBtns[0].getAnimation().start();
		// Prompt text for slot 0 when a script drives the pairing.
		if (isAutoSelect && (mReviewIndex < mScripts.size())) {
			mPairPrompt.setPromptText(mScripts.get(mReviewIndex));
		}

		// Switches key and motion dispatch over to binding mode.
		isSelect = false;
	}

	/**
	 * 
	 * 功能描述:将尺寸资源按屏幕缩放比例换算为px值
	 * @param id 尺寸资源id
	 * @return 对应的px值
	 *
	 */
	public int getSize(int id) {
		// The result is truncated toward zero. For example, a 100 px dimension at scale 0.667
		// becomes 66.
		return (int) (mScale * getResources().getDimension(id));
	}

	private boolean findNextKey(int index) {
		// Returns true and moves mReviewIndex to the first slot from index onward whose key entry
		// is -1. For example, with slots 0–1 bound and 2 unbound, searching from 0 selects 2.
		for (int i = index; i < mImageBtns.length; i++) {
			if (mGamePad.pXuKeyMap[i] == -1) {
				// Slots 7 and 8 are never selected here. If one is unbound and the other is bound,
				// it is skipped. If both are unbound, the scan stops and returns false.
				if (i == 7) {
					if (mGamePad.pXuKeyMap[8] == -1) {
						break;
					}
				} else if (i == 8) {
					if (mGamePad.pXuKeyMap[7] == -1) {
						break;
					}
				} else {
					mReviewIndex = i;
					return true;
				}

			}
		}
		return false;
	}

	private void saveKey(KeyEvent event, int index) {
		// Binds the key to the slot, then clears the first other slot holding the same code and
		// blanks its overlay, so one key ends up on one slot.
		mGamePad.pXuKeyMap[index] = event.getKeyCode();
		for (int i = 0; i < mImageBtns.length; i++) {
			if ((i != index) && (mGamePad.pXuKeyMap[i] == event.getKeyCode())) {
				mGamePad.pXuKeyMap[i] = -1;
				mImageBtns[i].setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
				break;
			}
		}

	}

	private void saveKey(int value, int index) {
		// Same rule as the KeyEvent overload, for raw values such as a negated axis constant
		// written on trigger release.
		mGamePad.pXuKeyMap[index] = value;
		for (int i = 0; i < mImageBtns.length; i++) {
			if ((i != index) && (mGamePad.pXuKeyMap[i] == value)) {
				mGamePad.pXuKeyMap[i] = -1;
				mImageBtns[i].setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
				break;
			}
		}

	}

	private void saveMotion(int motion, int index) {
		// Same one-slot-per-value rule, applied to pXuM2KMap; the loop stops after the first
		// duplicate it clears.
		mGamePad.pXuM2KMap[index] = motion;
		for (int i = 0; i < mImageBtns.length; i++) {
			if ((i != index) && (mGamePad.pXuM2KMap[i] == motion)) {
				mGamePad.pXuM2KMap[i] = -1;
				mImageBtns[i].setBackgroundResource(XuResUtil.getDrawableID(this, "xu_trans"));
				break;
			}
		}

	}

	private void pairDone() {
		// Reached once no unbound slot remains; the prompt is cleared before the save question is
		// shown.
		mPairPrompt.clear();
		showDialog();
	}

	private boolean isAvailID(int eventID) {
		// Linear search over the intent's device ids; events from unlisted devices return false.
		for (Integer id : mDevID) {
			if (id == eventID) {
				return true;
			}
		}

		return false;
	}

	private boolean hasMotion() {
		// True when any paired device reports a gas or brake axis. Each id must resolve to a
		// device, which onResume checks before calling this.
		for (int i = 0; i < mDevID.size(); i++) {
			InputDevice dev = InputDevice.getDevice(mDevID.get(i));
			if (dev.getMotionRange(MotionEvent.AXIS_GAS) != null) {
				return true;
			}

			if (dev.getMotionRange(MotionEvent.AXIS_BRAKE) != null) {
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While binding, every key except back is consumed here. Key handling for binding is done
		// in dispatchKeyEvent instead.
		if (isSelect) {
			return super.onKeyDown(keyCode, event);
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Back keeps its default handling, which lets the user leave the pairing screen.
				return super.onKeyDown(keyCode, event);
			}

			return true;
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Mirrors onKeyDown: only back is passed on during binding, so default key-up actions do
		// not fire.
		if (isSelect) {
			return super.onKeyUp(keyCode, event);
		} else {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return super.onKeyUp(keyCode, event);
			}

			return true;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent ev) {
		// On the selection screen, motion events go through normal dispatch.
		if (isSelect) {
			return super.dispatchGenericMotionEvent(ev);
		}
		synchronized (mMotionSync) {
			// Triggers act as buttons. Only an axis value of exactly 1.0 counts as a press, and
			// exactly 0.0 as a release. For example, GAS going 0 → 0.5 → 1.0 → 0 gives one press
			// at 1.0 and one release at 0. GAS is checked before BRAKE, and only one trigger is
			// tracked at a time.
			if ((mMotionValue == -1) && (ev.getAxisValue(MotionEvent.AXIS_GAS) == 1.0f) && isAvailID(ev.getDeviceId())) {
				mMotionValue = MotionEvent.AXIS_GAS;
				setKey(null, ev, KeyEvent.ACTION_DOWN);
			} else if ((mMotionValue == MotionEvent.AXIS_GAS) && (ev.getAxisValue(MotionEvent.AXIS_GAS) == 0.0f) && isAvailID(ev.getDeviceId())) {
				// setKey runs before mMotionValue is reset, because the release path in
				// saveKeyAndMotion reads the held axis from mMotionValue.
				setKey(null, ev, KeyEvent.ACTION_UP);
				mMotionValue = -1;
			} else if ((mMotionValue == -1) && (ev.getAxisValue(MotionEvent.AXIS_BRAKE) == 1.0f) && isAvailID(ev.getDeviceId())) {
				mMotionValue = MotionEvent.AXIS_BRAKE;
				setKey(null, ev, KeyEvent.ACTION_DOWN);
			} else if ((mMotionValue == MotionEvent.AXIS_BRAKE) && (ev.getAxisValue(MotionEvent.AXIS_BRAKE) == 0.0f) && isAvailID(ev.getDeviceId())) {
				setKey(null, ev, KeyEvent.ACTION_UP);
				mMotionValue = -1;
			}

		}
		// The event is still passed on after being tracked.
		return super.dispatchGenericMotionEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (isSelect) {
			return super.dispatchKeyEvent(event);
		}
		// Only keys from the devices passed in the intent whose name matches mDevName are bound;
		// keys without a device (injected, or from a pad just removed) pass through.
		if (event.getDevice() != null && isAvailID(event.getDevice().getId()) && event.getDevice().getName().equals(mDevName)) {
			// Back, D-pad and menu keys are never bound; they keep their normal dispatch.
			if (KeyEvent.KEYCODE_BACK == event.getKeyCode() || KeyEvent.KEYCODE_DPAD_DOWN == event.getKeyCode() || KeyEvent.KEYCODE_DPAD_LEFT == event.getKeyCode()
					|| KeyEvent.KEYCODE_DPAD_RIGHT == event.getKeyCode() || KeyEvent.KEYCODE_DPAD_UP == event.getKeyCode() || KeyEvent.KEYCODE_MENU == event.getKeyCode()) {
				return super.dispatchKeyEvent(event);
			}
			// On devices with trigger axes, keys are ignored while a trigger is held and when the
			// code equals the last released key. Devices without trigger axes bind every key.
			if (((mMotionValue == -1) && (mPreKeyCode != event.getKeyCode())) || !hasMotion) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					setKey(event, null, event.getAction());
				} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Only the first down event of a held key is handled, so auto-repeat does not
					// re-enter setKey.
					if (event.getRepeatCount() == 0) {
						setKey(event, null, event.getAction());
					}
				}
			}

		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Stores the pressed key or trigger for the current button.
	 * Returns true on press, so that only the release moves on to the next button.
	 */
	private boolean saveKeyAndMotion(KeyEvent event, MotionEvent motion, int action) {
		if (event != null) {
			if (action == KeyEvent.ACTION_DOWN) {
				// Slots 7 and 8 are stored swapped. For example, a press while slot 7 waits writes
				// pXuKeyMap[8].
				if (mReviewIndex == 7) {
					saveKey(event, 8);
					return true;

				} else if (mReviewIndex == 8) {
					saveKey(event, 7);
					return true;

				}
				saveKey(event, mReviewIndex);
				return true;

			} else {
				// A key release stores the held trigger axis, if any, for the current slot, with
				// the same 7/8 swap. It then returns false, so setKey advances.
				if (mMotionValue != -1) {
					if (mReviewIndex == 7) {
						saveMotion(mMotionValue, 8);
					} else if (mReviewIndex == 8) {
						saveMotion(mMotionValue, 7);
					} else {
						saveMotion(mMotionValue, mReviewIndex);
					}

				}
			}

		} else {
			// The trigger press writes the axis straight into the motion map without the duplicate
			// clearing that saveMotion does. ACTION_DOWN has the same value, 0, in KeyEvent and
			// MotionEvent.
			if (action == MotionEvent.ACTION_DOWN) {
				if (mReviewIndex == 7) {
					mGamePad.pXuM2KMap[8] = mMotionValue;
					return true;
				} else if (mReviewIndex == 8) {
					mGamePad.pXuM2KMap[7] = mMotionValue;
					return true;
				} else {
					mGamePad.pXuM2KMap[mReviewIndex] = mMotionValue;
					return true;
				}

			} else {
				// The index is swapped for 7/8 to match the slot the press wrote to, so the check
				// below looks at the right key entry.
				int index = mReviewIndex;
				if (mReviewIndex == 7) {
					index = 8;
				} else if (mReviewIndex == 8) {
					index = 7;
				}
				// no key bound: store the negated axis as the key value
				if (mGamePad.pXuKeyMap[index] == -1) {
					// Example: AXIS_GAS is 22, so the key entry becomes -22. A negative value
					// cannot equal any key code.
					if (mReviewIndex == 7) {
						saveKey(-mMotionValue, 8);
					} else if (mReviewIndex == 8) {
						saveKey(-mMotionValue, 7);
					} else {
						saveKey(-mMotionValue, mReviewIndex);
					}

				}
			}
		}
		return false;
	}

	private void setKey(KeyEvent event, MotionEvent motion, int action) {
		synchronized (mSync) {
			if (event != null) {
				if (action == KeyEvent.ACTION_UP) {
					// Key releases update mPreKeyCode, which dispatchKeyEvent compares against
					// later events.
					mPreKeyCode = event.getKeyCode();
				}
			}
			if (!isReview) {
				// In the first pass, mReviewIndex can already be past the last slot, in which case
				// nothing happens.
				if (mReviewIndex < mImageBtns.length) {
					// The slot is shown as bound and stops blinking already on press. A press then
					// returns early, so only the release moves on to another slot.
					mImageBtns[mReviewIndex].setBackgroundResource(mEnableIds[mReviewIndex]);
					mImageBtns[mReviewIndex].getAnimation().cancel();
					if (saveKeyAndMotion(event, motion, action)) {
						return;
					}

					// Auto-select with more than 4 buttons jumps from slot 3 to 6, skipping select
					// and start. For example, with mBtnCount 6 the order is 0, 1, 2, 3, 6, 7.
					if ((mReviewIndex == 3) && isAutoSelect && (mBtnCount > 4)) {
						mReviewIndex = 6;
					} else {
						mReviewIndex++;
					}

					if (mReviewIndex < mImageBtns.length) {
						mImageBtns[mReviewIndex].setBackgroundResource(mAnimIds[mReviewIndex]);
						mImageBtns[mReviewIndex].getAnimation().start();
						if (isAutoSelect && (mReviewIndex < mScripts.size())) {
							mPairPrompt.setPromptText(mScripts.get(mReviewIndex));
						}
						// XuKeyType ordinals match slot numbers; on the thumb slots the prompt
						// switches to its thumb hint.
						if (XuKeyType.values()[mReviewIndex] == XuKeyType.LTHUMB) {
							mPairPrompt.leftThumb();
						} else if (XuKeyType.values()[mReviewIndex] == XuKeyType.RTHUMB) {
							mPairPrompt.rightThumb();
						}
						return;
					} else {
						// After the last slot, unbound slots are looked for from the current index
						// and then from 0. If one is found, review mode starts on it.
						if (findNextKey(mReviewIndex)) {
							isReview = true;
							mImageBtns[mReviewIndex].setBackgroundResource(mAnimIds[mReviewIndex]);
							mImageBtns[mReviewIndex].getAnimation().start();
							if (isAutoSelect && (mReviewIndex < mScripts.size())) {
								mPairPrompt.setPromptText(mScripts.get(mReviewIndex));
							}
							if (XuKeyType.values()[mReviewIndex] == XuKeyType.LTHUMB) {
								mPairPrompt.leftThumb();
							} else if (XuKeyType.values()[mReviewIndex] == XuKeyType.RTHUMB) {
								mPairPrompt.rightThumb();
							}
							return;
						}

						if (findNextKey(0)) {
							isReview = true;
							mImageBtns[mReviewIndex].setBackgroundResource(mAnimIds[mReviewIndex]);
							mImageBtns[mReviewIndex].getAnimation().start();
							if (isAutoSelect && (mReviewIndex < mScripts.size())) {
								mPairPrompt.setPromptText(mScripts.get(mReviewIndex));
							}
							if (XuKeyType.values()[mReviewIndex] == XuKeyType.LTHUMB) {
								mPairPrompt.leftThumb();
							} else if (XuKeyType.values()[mReviewIndex] == XuKeyType.RTHUMB) {
								mPairPrompt.rightThumb();
							}
							return;
						}

						// No unbound slot is left, so the save dialog is shown.
						pairDone();
					}

				}
			} else {
				// In review mode, mReviewIndex always comes from findNextKey, so it is a valid
				// slot and no bounds check is made.
				mImageBtns[mReviewIndex].setBackgroundResource(mEnableIds[mReviewIndex]);
				mImageBtns[mReviewIndex].getAnimation().cancel();
				if (saveKeyAndMotion(event, motion, action)) {
					return;
				}

				// After the release, the search continues past the just-bound slot and wraps to 0.
				// When nothing is left, pairing ends.
				if (findNextKey(mReviewIndex)) {
					mImageBtns[mReviewIndex].setBackgroundResource(mAnimIds[mReviewIndex]);
					mImageBtns[mReviewIndex].getAnimation().start();
					if (isAutoSelect && (mReviewIndex < mScripts.size())) {
						mPairPrompt.setPromptText(mScripts.get(mReviewIndex));
					}
					if (XuKeyType.values()[mReviewIndex] == XuKeyType.LTHUMB) {
						mPairPrompt.leftThumb();
					} else if (XuKeyType.values()[mReviewIndex] == XuKeyType.RTHUMB) {
						mPairPrompt.rightThumb();
					}
				} else {
					if (findNextKey(0)) {
						mImageBtns[mReviewIndex].setBackgroundResource(mAnimIds[mReviewIndex]);
						mImageBtns[mReviewIndex].getAnimation().start();
						if (isAutoSelect && (mReviewIndex < mScripts.size())) {
							mPairPrompt.setPromptText(mScripts.get(mReviewIndex));
						}
						if (XuKeyType.values()[mReviewIndex] == XuKeyType.LTHUMB) {
							mPairPrompt.leftThumb();
						} else if (XuKeyType.values()[mReviewIndex] == XuKeyType.RTHUMB) {
							mPairPrompt.rightThumb();
						}
					} else {
						pairDone();
					}
				}
			}
		}
	}

	private void savePair(boolean save) {
		// Only a confirmed dialog serialises the bindings through XuSaxGamePadParser; the screen
		// closes in both cases.
		if (save) {
			XuSaxGamePadParser parser = new XuSaxGamePadParser(this);
			parser.serialize(mGamePad);
		}
		this.finish();
	}

	private void moveCursor(View v) {
		Rect rect = new Rect();
		// Grows the tile's on-screen rect by 5% plus 15 px on each side. For example, a 200x100
		// tile at (100, 50) gives 75, 30, 250, 140.
		v.getGlobalVisibleRect(rect);
		mFocusView.bringToFront();
		mFocusView.move(rect.left - rect.width() * 0.05f - 15.0f, rect.top - rect.height() * 0.05f - 15.0f, rect.width() * 1.1f + 30.0f, rect.height() * 1.1f + 30.0f);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only gaining focus moves the frame, so it follows D-pad navigation across the tiles.
		if (hasFocus) {
			moveCursor(v);
		}
	}

	private void showDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be cancelled, so the user must pick save or discard, and both choices
		// close the activity.
		builder.setMessage(XuResUtil.getStringID(this, "xu_save_gamepad_config")).setCancelable(false).setPositiveButton(XuResUtil.getStringID(this, "xu_confirm"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				savePair(true);
			}
		}).setNegativeButton(XuResUtil.getStringID(this, "xu_cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				savePair(false);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onClick(View v) {

		// Tags come from preInit. With a script, tile 1 keeps the script's button count. Without
		// one, tiles 1–3 set 4, 6 or 8 before building.
		if (isAutoSelect) {
			switch ((Integer) v.getTag()) {
				case 0:
					mType = ControlerType.GAMEPAD;
					initHandleMap();
					break;
				case 1:
					mType = ControlerType.JOYSTICK;
					initJoyStickMap();
					break;
			}
		} else {
			switch ((Integer) v.getTag()) {
				case 0:
					mType = ControlerType.GAMEPAD;
					initHandleMap();
					break;
				case 1:
					mType = ControlerType.JOYSTICK;
					mBtnCount = 4;
					initJoyStickMap();
					break;
				case 2:
					mType = ControlerType.JOYSTICK;
					mBtnCount = 6;
					initJoyStickMap();
					break;
				case 3:
					mType = ControlerType.JOYSTICK;
					mBtnCount = 8;
					initJoyStickMap();
					break;
			}

		}
	}

	private String getLang() {
		Locale loc = Locale.getDefault();
		// Joins language and country, for example "zh_CN" or "en_US". Only "zh_CN" selects the
		// default script first.
		return loc.getLanguage() + "_" + loc.getCountry();
	}

	private boolean parserScript() {
		AssetManager assets = this.getAssets();
		try {

			String[] files = assets.list("");
			int index = -1;
			for (int i = 0; i < files.length; i++) {
				// For zh_CN the asset xu_pair_script.xml is looked for; every other locale looks
				// for xu_pair_script_en.xml.
				if (getLang().equals("zh_CN")) {
					if (files[i].equals("xu_pair_script.xml")) {
						index = i;
						break;
					}
				} else {
					if (files[i].equals("xu_pair_script_en.xml")) {
						index = i;
						break;
					}
				}

			}

			// Non-Chinese locales without an English script fall back to xu_pair_script.xml.
			if (!getLang().equals("zh_CN") && (index == -1)) {
				files = assets.list("");
				for (int i = 0; i < files.length; i++) {
					if (files[i].equals("xu_pair_script.xml")) {
						index = i;
						break;
					}
				}
			}

			// Returns false only when no script asset exists. Parse errors are printed and still
			// return true, leaving mScripts as it was, which init checks for null.
			if (index == -1) {
				return false;
			}

			// The asset stream is closed by try-with-resources even if parsing throws.
			try (InputStream assetFile = assets.open(files[index])) {
				XuScriptHandler handler = new XuScriptHandler();
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xreader = sp.getXMLReader();
				xreader.setContentHandler(handler);
				xreader.parse(new InputSource(assetFile));

				// The handler's list becomes the per-slot prompt lines, and its size decides
				// auto-select in init.
				mScripts = handler.getResult();
			}

		} catch (IOException e) {

			e.printStackTrace();
		} catch (SAXException e) {

			e.printStackTrace();
		} catch (ParserConfigurationException e) {

			e.printStackTrace();
		}

		return true;

	}
}
