/*
 * Builds and runs an in-game menu dialog driven by gamepad keys or clicks. show creates an
 * AlertDialog, routes its key events through parserKeyEvent, then lays out the window in init: a
 * background, a title and a column of items for the guide, an optional pair entry and quit. Focus
 * changes move one FocusView frame onto the focused item and play focus animations. Activating an
 * item starts an activity or, for quit, dismisses the dialog and calls the subclass's quitGame.
 * Every pixel size is a dimension resource multiplied by mScale.
 */
package com.gallero.menu;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallero.gamepad.XuGamePadsMonitor;
import com.gallero.gamepad.XuPlayerKeyEvent;
import com.gallero.main.XuMainEntryActivity;
import com.gallero.util.XuDebug;
import com.gallero.util.XuResUtil;
import com.gallero.util.XuUtil;
import com.gallero.view.FocusView;

import java.util.Collections;

public abstract class XuMenu implements OnFocusChangeListener, OnClickListener {
	private final String TAG = "XuMenu";
	private Context mContext;
	private XuGamePadsMonitor mGamePadsMonitor;
	private AlertDialog mAlertDialog;
	private FocusView mFocusView;
	private View mGuide;
	/**
	 * Stays null when XuUtil.needPair returns false, so no pair item is built; key and click
	 * handling allow for that.
	 */
	private View mPair;
	private View mQuit;
	private float mScale;
	
	public XuMenu(Context context, XuGamePadsMonitor monitor, float scale) {
		mContext = context;
		mGamePadsMonitor = monitor;
		mScale = scale;
	}
	
	/**
	 * Needs the dialog's window, so it runs only from show after the dialog is displayed.
	 */
	private void init () {
		int w = getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_w"));
		int h = getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_h"));
		Window window = mAlertDialog.getWindow();
		window.setContentView(XuResUtil.getLayoutID(mContext, "xu_menu"));
		android.view.WindowManager.LayoutParams p = window.getAttributes();
		p.width = w;
		p.height = h;
		window.setAttributes(p);
		mFocusView = (FocusView) window.findViewById(XuResUtil.getID(mContext, "XuMenuFocus"));
		RelativeLayout rLayout = (RelativeLayout) window.findViewById(XuResUtil.getID(mContext, "XuMenuMain"));
		// The background fills the whole dialog size from the top-left corner.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
		lp.leftMargin = 0;
		lp.topMargin = 0;
		ImageView imv = new ImageView(mContext);
		imv.setImageResource(XuResUtil.getDrawableID(mContext, "xu_menu_bg"));
		imv.setFocusable(false);
		rLayout.addView(imv, lp);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.topMargin = getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_title_y"));
		lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
		TextView txv = new TextView(mContext);
		txv.setGravity(Gravity.CENTER);
		txv.setTextColor(Color.BLACK);
		txv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_title_text_size")));
		txv.setTypeface(Typeface.SERIF);
		txv.setText(XuResUtil.getStringID(mContext, "xu_menu_title"));
		txv.setFocusable(false);
		rLayout.addView(txv, lp1);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		int x = getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_item_x"));
		int y = getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_item_y"));
		lp2.leftMargin = x;
		lp2.topMargin = y;
		mGuide = 
				new XuMenuItem(
						mContext, 
						mScale, 
						XuResUtil.getStringID(mContext, "xu_menu_guid"), 
						getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_item_w")), 
						getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_item_h"))
				).getView();
		mGuide.setFocusable(true);
		mGuide.setFocusableInTouchMode(true);
		mGuide.setOnFocusChangeListener(this);
		mGuide.setOnClickListener(this);
		rLayout.addView(mGuide, lp2);
		
		// Items stack downward from y by one gap each: with y 100 and gap 60 the guide sits at
		// 100, pair at 160 and quit at 220, or quit at 160 when no pair item is added.
		if (XuUtil.needPair(mContext)) {
			y += getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_item_gap"));
			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp3.leftMargin = x;
			lp3.topMargin = y;
			mPair =
					new XuMenuItem(
							mContext, 
							mScale, 
							XuResUtil.getStringID(mContext, "xu_menu_pair"), 
							getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_item_w")), 
							getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_item_h"))
					).getView();
			mPair.setFocusable(true);
			mPair.setFocusableInTouchMode(true);
			mPair.setOnFocusChangeListener(this);
			mPair.setOnClickListener(this);
			rLayout.addView(mPair, lp3);
		}
		
		y += getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_item_gap"));
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp3.leftMargin = x;
		lp3.topMargin = y;
		mQuit =
				new XuMenuItem(
						mContext, 
						mScale, 
						XuResUtil.getStringID(mContext, "xu_menu_quit"), 
						getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_item_w")), 
						getSize(XuResUtil.getDimID(mContext, "xu_menu_dialog_item_h"))
				).getView();
		mQuit.setFocusable(true);
		mQuit.setFocusableInTouchMode(true);
		mQuit.setOnFocusChangeListener(this);
		mQuit.setOnClickListener(this);
		rLayout.addView(mQuit, lp3);
	}
	
	// compute the size
	private int getSize(int id) {
		// The dimension in pixels is scaled, then truncated: a 40px dimension gives 60 at scale
		// 1.5 and 52 at scale 1.3.
		return (int) (mScale * mContext.getResources().getDimension(id));
	}
	
	private void moveCursor(View v) {
		Rect rect = new Rect();
		v.getGlobalVisibleRect(rect);
		// Raised so the frame draws above the item views, which onFocusChange also raises.
		mFocusView.bringToFront();
		// The frame is the item's on-screen rect grown by 5% of its size plus 15px on each side: a
		// rect at 100,200 sized 300x80 gives 70,181 sized 360x118.
		mFocusView.move(rect.left - rect.width() * 0.05f - 15, rect.top - rect.height() * 0.05f - 15, rect.width() * 1.1f + 30, rect.height() * 1.1f + 30);
	}
	
	private Animation getFocusAnimation() {
		return AnimationUtils.loadAnimation(mContext, XuResUtil.getAnimID(mContext, "anim_item_focus"));
	}
	
	private Animation getUnFocusAnimation() {
		return AnimationUtils.loadAnimation(mContext, XuResUtil.getAnimID(mContext, "anim_item_unfocus"));
	}
	
	public void show() {
		// A new dialog on each call; init rebuilds the items and the fields point at the newest
		// ones.
		mAlertDialog = new AlertDialog.Builder(mContext).create();
		mAlertDialog.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return parserKeyEvent(event);
			}
			
		});
		mAlertDialog.show();
		// Content is set only after show, because AlertDialog installs its own content when first
		// shown and would overwrite it.
		init();
	}
	
	/**
	 * Returns false only when the monitor rejects the event, leaving it to the dialog's normal
	 * handling; accepted events are consumed on both press and release but acted on only at
	 * release.
	 */
	public boolean parserKeyEvent(KeyEvent event) {
		boolean ret = true;
		XuPlayerKeyEvent pKey = new XuPlayerKeyEvent(event);
		if (mGamePadsMonitor.getPlayerKeyEvent(pKey)) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				// Switches on the key code held in pKey after the monitor call, not on the raw
				// event's code.
				switch (pKey.pKeyCode) {
				case KeyEvent.KEYCODE_BUTTON_A:
				case KeyEvent.KEYCODE_BUTTON_X:
				case KeyEvent.KEYCODE_BUTTON_START:
				case KeyEvent.KEYCODE_BUTTON_SELECT:
					XuDebug.debug(TAG, "call enter");
					// Items are checked in the order guide, pair, quit; if none has focus the
					// confirm keys do nothing.
					if (mGuide != null && mGuide.hasFocus()) {
						startFaq();
					} else if (mPair != null && mPair.hasFocus()) {
						startPair();
					} else if (mQuit != null && mQuit.hasFocus()) {
						// As with a click, the dialog closes before quitGame runs.
						mAlertDialog.dismiss();
						quitGame();
					}
					break;
				case KeyEvent.KEYCODE_BUTTON_B:
				case KeyEvent.KEYCODE_BUTTON_Y:
					XuDebug.debug(TAG, "call back");
					mAlertDialog.dismiss();
					break;
				default:
					break;
				}
			}
		} else {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Called after the dialog is dismissed when quit is chosen, by key or by click.
	 */
	public abstract void quitGame();
	
	/**
	 * Starts XuMainEntryActivity with from_menu set to true; the menu stays open behind it.
	 */
	private void startFaq() {
		Intent in = new Intent(mContext, XuMainEntryActivity.class);
		in.putExtra("from_menu", true);
		mContext.startActivity(in);
	}
	
	private void startPair() {
		PackageManager pm = mContext.getPackageManager();
		Intent mainIntent = new Intent("gallero.action.origin.gamepad.LIST", null);
		mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Finds activities handling this action with the default category, sorted by display name
		// so matches start in that order.
		java.util.List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
		Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(pm));
		Intent launchIntent;
		for (ResolveInfo reInfo : resolveInfos) {
			// Only matches from this app's own package are launched, each by explicit component;
			// with no match nothing starts.
			if (reInfo.activityInfo.packageName.equals(mContext.getPackageName())) {
				launchIntent = new Intent();
				launchIntent.setComponent(new ComponentName(mContext.getPackageName(), reInfo.activityInfo.name));
				mContext.startActivity(launchIntent);
			}
		}
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// On gaining focus the item is raised, animated and framed; on losing focus it only plays
		// the unfocus animation.
		if (hasFocus) {
			v.bringToFront();
			v.startAnimation(getFocusAnimation());
			moveCursor(v);
		} else {
			v.startAnimation(getUnFocusAnimation());
		}
	}

	@Override
	public void onClick(View v) {
		// Only the three item views register this listener, so any view that is neither guide nor
		// pair is quit.
		if (v == mGuide) {
			startFaq();
		} else if (v == mPair) {
			startPair();
		} else {
			mAlertDialog.dismiss();
			quitGame();
		}
	}
}
