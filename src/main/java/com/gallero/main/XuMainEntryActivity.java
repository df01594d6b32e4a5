/*
 * Runs an Android start screen that optionally copies bundled assets, shows a timed splash, and
 * then draws a controller help panel built from an XML asset. From there the user either launches
 * the game with any key or touch, or uses focusable icons for start, pairing and a second app.
 * preInit computes one scale factor that getSize and getSmallTextSize apply to every dimension,
 * and then init builds the main panel. parserGameInfo feeds the XML to a SAX handler built with
 * this activity as its XuGameControlCallback, whose on* methods each add one button image and
 * label. The flags isMenu and isLogoDone decide how dispatchKeyEvent, onKeyUp and
 * dispatchTouchEvent treat input, after gamepad keys are remapped to BACK or DPAD_CENTER.
 */
package com.gallero.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.gallero.gamepad.XuGamePadsMonitor;
import com.gallero.gamepad.XuPlayerKeyEvent;
import com.gallero.util.XuDebug;
import com.gallero.util.XuResUtil;
import com.gallero.util.XuUtil;
import com.gallero.view.FocusView;
import com.gallero.view.RoundImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Serves three roles: it is the XuGameControlCallback given to the XML handler, the focus listener
 * for the start-screen icons, and their click listener. onClick tells the icons apart by comparing
 * view references.
 */
public class XuMainEntryActivity extends Activity implements
		XuGameControlCallback, View.OnFocusChangeListener, View.OnClickListener {
	private final String TAG = "XuMainEntryActivity";
	/**
	 * Main panel that every image, label and icon is added to. It is assigned in init, so
	 * showMouse and every on* callback must run after init has returned from its first
	 * findViewById.
	 */
	private RelativeLayout mRelativeLayout;
	/**
	 * Focus frame moved by moveCursor. It is assigned only in the initStartIcon branches that
	 * create focusable icons, and those icons are the only views registered with onFocusChange, so
	 * moveCursor never sees it unset.
	 */
	private FocusView mFocusView;
	/**
	 * Each icon field stays null in branches that do not create it; onClick compares against these
	 * by reference, so a null field simply never matches a clicked view.
	 */
	private RoundImageView mImvStart;
	private RoundImageView mImvSetting;
	private RoundImageView mImvMore;
	/**
	 * Created in preInit, which runs from onCreate, so it exists before onResume and onPause
	 * forward to it and before dispatchKeyEvent hands it key events.
	 */
	private XuGamePadsMonitor mGamePadsMonitor;
	/**
	 * Serves both as the asset name and as the destination file name inside the app's files
	 * directory, because copyAsset opens the asset by the destination's name.
	 */
	private final String mApkName = "XuTvGame.apk";
	/**
	 * Set when the launching intent carries from_menu. It skips the splash and the start icons,
	 * lets MENU close the screen, and turns off launch on any key or touch.
	 */
	private boolean isMenu = false;
	/**
	 * Set from the just_quit extra; with it, startGame closes this screen without resolving or
	 * launching any activity.
	 */
	private boolean mJustQuit = false;
	/**
	 * Stays false while the splash is shown. Until it flips, dispatchKeyEvent consumes every key
	 * and dispatchTouchEvent never launches the game, so early presses are dropped.
	 */
	private boolean isLogoDone = false;
	/**
	 * Created only on the splash path; it counts 3000 ms and then reveals the main panel.
	 */
	private CountDownTimer mDownTimer;
	/**
	 * Smaller of the width and height ratios against a 1920 x 1080 design, so layouts scaled by it
	 * fit on both axes.
	 */
	private float mScale;
	/**
	 * 分享的数据
	 */
	private boolean mNeedCopyShare = false;
	/**
	 * Passed to XuUtil.copyFileToShare as its recopy argument for each entry of mAssetsFilesShare.
	 */
	private boolean mNeedRecopyShare = false;
	private String mAssetsFilesShare[] = { "xapk.xml" };
	/**
	 * SD卡文件信息
	 */
	private boolean mNeedCopySD = false;
	/**
	 * Recopy argument for XuUtil.copyFileToExternal; mAssetsFilesSD names the assets and mToDirSD
	 * the target folder.
	 */
	private boolean mNeedRecopySD = false;
	private String mAssetsFilesSD[] = { "gta3.set" };
	private String mToDirSD = "GTA3";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup runs from onCreate, so mGamePadsMonitor and the views exist before the first
		// onResume.
		preInit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause, which stops the monitor before super.onPause, so the monitor's
		// active period sits inside the activity's resumed period.
		mGamePadsMonitor.onResume();
	}

	@Override
	protected void onPause() {
		mGamePadsMonitor.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	};

	/**
	 * Order matters: the asset copies run before any UI, the monitor is created before lifecycle
	 * callbacks use it, mScale is set before any getSize call, and setContentView must precede
	 * every findViewById.
	 */
	private void preInit() {
		// Each of the three copy helpers is a no-op while its mNeedCopy flag is false, which is
		// how all three flags are initialized.
		copyFile();
		copy2ExternalFile();
		copy2ShareFile();
		mGamePadsMonitor = new XuGamePadsMonitor(this, null);
		// Missing extras default to false, so a plain launch gets neither menu mode nor just-quit
		// behaviour.
		if (getIntent().getBooleanExtra("from_menu", false)) {
			isMenu = true;
		}
		if (getIntent().getBooleanExtra("just_quit", false)) {
			mJustQuit = true;
		}
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		XuDebug.debug(TAG, "width: " + dm.widthPixels + " height: "
				+ dm.heightPixels);
		// Example: a 1280 x 720 screen gives 1280 / 1920 = 0.667 and 720 / 1080 = 0.667, so mScale
		// is 0.667. A 1920 x 1200 screen, if getRealHeight returns 1200, gives 1.0 and 1.111, so
		// mScale is 1.0 and the design keeps its full width.
		float scale1 = dm.widthPixels / 1920.0f;
		// Height comes from XuUtil.getRealHeight rather than dm.heightPixels; it is computed a
		// second time only for the log line below.
		float scale2 = XuUtil.getRealHeight(this, getWindow(), dm.heightPixels)
				/ 1080.0f;
		XuDebug.debug(TAG, "real: "
				+ XuUtil.getRealHeight(this, getWindow(), dm.heightPixels));
		// On a tie scale1 is chosen; either way the smaller ratio wins.
		mScale = scale1 > scale2 ? scale2 : scale1;
		setContentView(XuResUtil.getLayoutID(this, "xu_script_main"));
		FrameLayout mainFl = (FrameLayout) findViewById(XuResUtil.getID(this,
				"XuScriptBg"));
		// A background too large for memory throws OutOfMemoryError, which is an Error rather than
		// an Exception, so it is caught by that type and a plain white fill is used instead.
		try {
			mainFl.setBackgroundResource(XuResUtil.getDrawableID(this,
					"xu_background"));
		} catch (OutOfMemoryError th) {
			mainFl.setBackgroundColor(Color.WHITE);
		}
		// Splash container; it is hidden either immediately or by the timer, and nothing here
		// shows it again afterwards.
		final RelativeLayout logoLayout = (RelativeLayout) findViewById(XuResUtil
				.getID(this, "XuScriptMainLogo"));
		// From the menu or with noLogo set, the splash is skipped entirely and isLogoDone is true
		// at once, so keys and touches are handled from the first event.
		if (isMenu || XuUtil.noLogo(this)) {
			XuDebug.debug(TAG, "isMenu");
			isLogoDone = true;
			logoLayout.setVisibility(View.INVISIBLE);
			init();
			mRelativeLayout.setVisibility(View.VISIBLE);
		} else {
			// Alternate splash with two images that share the same width and height dimensions but
			// are placed at different positions.
			if (XuUtil.isTopWay(this)) {
				int width = getSize(XuResUtil.getDimID(this,
						"xu_script_topway_big_logo_w"));
				int height = getSize(XuResUtil.getDimID(this,
						"xu_script_topway_big_logo_h"));
				LayoutParams params = new LayoutParams(width, height);
				params.leftMargin = getSize(XuResUtil.getDimID(this,
						"xu_script_topway_big_logo_x"));
				params.topMargin = getSize(XuResUtil.getDimID(this,
						"xu_script_topway_big_logo_y"));
				ImageView imLogo = new ImageView(this);
				imLogo.setImageResource(XuResUtil.getDrawableID(this,
						"xu_topway_big_logo"));
				imLogo.setFocusable(false);
				logoLayout.addView(imLogo, params);
				int width1 = getSize(XuResUtil.getDimID(this,
						"xu_script_topway_big_logo_w"));
				int height1 = getSize(XuResUtil.getDimID(this,
						"xu_script_topway_big_logo_h"));
				LayoutParams params1 = new LayoutParams(width1, height1);
				params1.leftMargin = getSize(XuResUtil.getDimID(this,
						"xu_script_topway_big_xu_logo_x"));
				params1.topMargin = getSize(XuResUtil.getDimID(this,
						"xu_script_topway_big_xu_logo_y"));
				ImageView imLogo1 = new ImageView(this);
				imLogo1.setImageResource(XuResUtil.getDrawableID(this,
						"xu_topway_xu_big_logo"));
				imLogo1.setFocusable(false);
				logoLayout.addView(imLogo1, params1);
			} else {
				// Default splash with a single large logo image.
				int width = getSize(XuResUtil.getDimID(this,
						"xu_script_big_logo_w"));
				int height = getSize(XuResUtil.getDimID(this,
						"xu_script_big_logo_h"));
				LayoutParams params = new LayoutParams(width, height);
				params.leftMargin = getSize(XuResUtil.getDimID(this,
						"xu_script_big_logo_x"));
				params.topMargin = getSize(XuResUtil.getDimID(this,
						"xu_script_big_logo_y"));
				ImageView imLogo = new ImageView(this);
				imLogo.setImageResource(XuResUtil.getDrawableID(this,
						"xu_big_logo"));
				imLogo.setFocusable(false);
				logoLayout.addView(imLogo, params);
			}
			// The main panel is fully built while the splash is still up, so the timer only has to
			// change visibility when it finishes.
			init();
			// 3000 ms total with a 1000 ms tick interval; onTick is empty, so only onFinish has an
			// effect.
			mDownTimer = new CountDownTimer(3000, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					// The timer delivers onFinish on the thread that created it, here the main
					// thread, so changing view visibility directly is allowed.
					logoLayout.setVisibility(View.INVISIBLE);
					mRelativeLayout.setVisibility(View.VISIBLE);
					isLogoDone = true;
				}
			};
			mDownTimer.start();

		}

	}

	/**
	 * Builds the main panel in order: controller picture, variant logos, start icons, the
	 * XML-driven button labels, then the mouse and prompt hints. In a RelativeLayout, later
	 * addView calls draw above earlier ones.
	 */
	private void init() {
		mRelativeLayout = (RelativeLayout) findViewById(XuResUtil.getID(this,
				"XuScriptMain"));
		// Every size and margin goes through getSize, so the dimension resources describe the 1920
		// x 1080 design and are scaled to the screen here.
		int width = getSize(XuResUtil.getDimID(this, "xu_script_handle_w"));
		int height = getSize(XuResUtil.getDimID(this, "xu_script_handle_h"));
		LayoutParams params = new LayoutParams(width, height);
		params.leftMargin = getSize(XuResUtil.getDimID(this,
				"xu_script_handle_x"));
		params.topMargin = getSize(XuResUtil.getDimID(this,
				"xu_script_handle_y"));
		ImageView imHandle = new ImageView(this);
		imHandle.setImageResource(XuResUtil.getDrawableID(this, "xu_handle"));
		imHandle.setFocusable(false);
		mRelativeLayout.addView(imHandle, params);
		// Alternate variant: three images, all sized by the same logo width and height dimensions
		// and differing only in their x and y positions.
		if (XuUtil.isTopWay(this)) {
			int width3 = getSize(XuResUtil.getDimID(this,
					"xu_script_topway_logo_w"));
			int height3 = getSize(XuResUtil.getDimID(this,
					"xu_script_topway_logo_h"));
			LayoutParams params3 = new LayoutParams(width3, height3);
			params3.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_topway_logo_x"));
			params3.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_topway_logo_y"));
			ImageView imTopway = new ImageView(this);
			imTopway.setImageResource(XuResUtil.getDrawableID(this,
					"xu_topway_logo"));
			imTopway.setFocusable(false);
			mRelativeLayout.addView(imTopway, params3);
			int width4 = getSize(XuResUtil.getDimID(this,
					"xu_script_topway_logo_w"));
			int height4 = getSize(XuResUtil.getDimID(this,
					"xu_script_topway_logo_h"));
			LayoutParams params4 = new LayoutParams(width4, height4);
			params4.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_topway_xu_logo_x"));
			params4.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_topway_xu_logo_y"));
			ImageView imXu = new ImageView(this);
			imXu.setImageResource(XuResUtil.getDrawableID(this, "xu_logo"));
			imXu.setFocusable(false);
			mRelativeLayout.addView(imXu, params4);
			int width5 = getSize(XuResUtil.getDimID(this,
					"xu_script_topway_logo_w"));
			int height5 = getSize(XuResUtil.getDimID(this,
					"xu_script_topway_logo_h"));
			LayoutParams params5 = new LayoutParams(width5, height5);
			params5.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_topway_code_x"));
			params5.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_topway_code_y"));
			ImageView imCode = new ImageView(this);
			imCode.setImageResource(XuResUtil.getDrawableID(this,
					"xu_topway_code"));
			imCode.setFocusable(false);
			mRelativeLayout.addView(imCode, params5);

		} else {
			// The small logo is omitted when noLogo is set, matching the skipped splash in
			// preInit.
			if (!XuUtil.noLogo(this)) {
				width = getSize(XuResUtil.getDimID(this, "xu_script_logo_w"));
				height = getSize(XuResUtil.getDimID(this, "xu_script_logo_h"));
				LayoutParams params1 = new LayoutParams(width, height);
				params1.leftMargin = getSize(XuResUtil.getDimID(this,
						"xu_script_logo_x"));
				params1.topMargin = getSize(XuResUtil.getDimID(this,
						"xu_script_logo_y"));
				ImageView imLogo = new ImageView(this);
				imLogo.setImageResource(XuResUtil.getDrawableID(this,
						"xu_logo"));
				imLogo.setFocusable(false);
				mRelativeLayout.addView(imLogo, params1);
			}

			// This image is always added in the default variant, unlike the conditional images
			// before and after it.
			width = getSize(XuResUtil.getDimID(this, "xu_script_qq_w"));
			height = getSize(XuResUtil.getDimID(this, "xu_script_qq_h"));
			LayoutParams params2 = new LayoutParams(width, height);
			params2.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_qq_x"));
			params2.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_qq_y"));
			ImageView imQQ = new ImageView(this);
			imQQ.setImageResource(XuResUtil.getDrawableID(this, "xu_qq"));
			imQQ.setFocusable(false);
			mRelativeLayout.addView(imQQ, params2);
			// The extra image is added only when this XuUtil check is false and the default locale
			// string is exactly zh_CN. A locale like zh_TW, or a language-only locale that yields
			// zh_, skips it.
			if (!XuUtil.isCIBN(this)) {
				if (getLang().equals("zh_CN")) {
					width = getSize(XuResUtil.getDimID(this,
							"xu_script_taobao_w"));
					height = getSize(XuResUtil.getDimID(this,
							"xu_script_taobao_h"));
					LayoutParams params3 = new LayoutParams(width, height);
					params3.leftMargin = getSize(XuResUtil.getDimID(this,
							"xu_script_taobao_x"));
					params3.topMargin = getSize(XuResUtil.getDimID(this,
							"xu_script_taobao_y"));
					ImageView imTaobao = new ImageView(this);
					imTaobao.setImageResource(XuResUtil.getDrawableID(this,
							"xu_taobao"));
					imTaobao.setFocusable(false);
					mRelativeLayout.addView(imTaobao, params3);
				}
			}
		}

		// parserGameInfo runs after initStartIcon and before showMouse: views added during parsing
		// sit above the icons, and showMouse then draws the shared images that onL1 and onRthumb
		// leave out.
		initStartIcon();
		parserGameInfo();
		showMouse();
	}

	/**
	 * Under the same condition that makes onL1 and onRthumb add only their text, this adds the L1
	 * and right-stick images, the pointer and mouse images, and two fixed labels. Those two
	 * callbacks rely on this method for their icons.
	 */
	private void showMouse() {
		if (XuUtil.isCIBN(this) || !XuUtil.isOriginal(this)) {
			int mouseWidth = getSize(XuResUtil.getDimID(this,
					"xu_script_l1_w"));
			int mouseHeight = getSize(XuResUtil.getDimID(this,
					"xu_script_l1_h"));
			LayoutParams mouseParams = new LayoutParams(mouseWidth, mouseHeight);
			mouseParams.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_l1_x"));
			mouseParams.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_l1_y"));
			ImageView imMouse = new ImageView(this);
			imMouse.setImageResource(XuResUtil.getDrawableID(this, "xu_l1"));
			imMouse.setScaleType(ScaleType.FIT_XY);
			imMouse.setFocusable(false);
			mRelativeLayout.addView(imMouse, mouseParams);

			int mousePw = getSize(XuResUtil.getDimID(this,
					"xu_script_mousep_w"));
			int mousePh = getSize(XuResUtil.getDimID(this,
					"xu_script_mousep_h"));
			LayoutParams mousePp = new LayoutParams(mousePw, mousePh);
			mousePp.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_mousep_x"));
			mousePp.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_mousep_y"));
			ImageView imPoint = new ImageView(this);
			imPoint.setImageResource(XuResUtil.getDrawableID(this,
					"xu_mouse_point"));
			imPoint.setScaleType(ScaleType.FIT_XY);
			imPoint.setFocusable(false);
			mRelativeLayout.addView(imPoint, mousePp);

			// WRAP_CONTENT lets the label size itself to its text; only its margins and font size
			// are scaled.
			LayoutParams textParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_mousep_text_x"));
			textParams.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_mousep_text_y"));
			TextView textView = new TextView(this);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
			textView.setTypeface(Typeface.SERIF);
			textView.setText(XuResUtil.getStringID(this, "xu_mouse_confirm"));
			mRelativeLayout.addView(textView, textParams);

			int mouseWidth1 = getSize(XuResUtil.getDimID(this,
					"xu_script_rthumb_w"));
			int mouseHeight1 = getSize(XuResUtil.getDimID(this,
					"xu_script_rthumb_h"));
			LayoutParams mouseParams1 = new LayoutParams(mouseWidth1,
					mouseHeight1);
			mouseParams1.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_rthumb_x"));
			mouseParams1.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_rthumb_y"));
			ImageView imMouse1 = new ImageView(this);
			imMouse1.setImageResource(XuResUtil.getDrawableID(this,
					"xu_rthumb"));
			imMouse1.setScaleType(ScaleType.FIT_XY);
			imMouse1.setFocusable(false);
			mRelativeLayout.addView(imMouse1, mouseParams1);

			int mouseWidth3 = getSize(XuResUtil.getDimID(this,
					"xu_script_mouse_w"));
			int mouseHeight3 = getSize(XuResUtil.getDimID(this,
					"xu_script_mouse_h"));
			LayoutParams mouseParams3 = new LayoutParams(mouseWidth3,
					mouseHeight3);
			mouseParams3.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_mouse_x"));
			mouseParams3.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_mouse_y"));
			ImageView imMouse3 = new ImageView(this);
			imMouse3.setImageResource(XuResUtil.getDrawableID(this, "xu_mouse"));
			imMouse3.setScaleType(ScaleType.FIT_XY);
			imMouse3.setFocusable(false);
			mRelativeLayout.addView(imMouse3, mouseParams3);

			LayoutParams textParams2 = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams2.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_mouse_text_x"));
			textParams2.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_mouse_text_y"));
			TextView textView2 = new TextView(this);
			textView2.setTextColor(Color.BLACK);
			textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
			textView2.setTypeface(Typeface.SERIF);
			textView2.setText(XuResUtil.getStringID(this, "xu_open_mouse"));
			mRelativeLayout.addView(textView2, textParams2);
		}
		// Independent of the block above; the prompt image is added whenever XuUtil.showTitalMenu
		// is true, in either variant.
		if (XuUtil.showTitalMenu(this)) {
			int promptWidth = getSize(XuResUtil.getDimID(this,
					"xu_script_prompt_w"));
			int promptHeight = getSize(XuResUtil.getDimID(this,
					"xu_script_prompt_h"));
			LayoutParams promptParams = new LayoutParams(promptWidth,
					promptHeight);
			promptParams.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_prompt_x"));
			promptParams.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_prompt_y"));
			ImageView imPrompt = new ImageView(this);
			imPrompt.setImageResource(XuResUtil.getDrawableID(this,
					"xu_prompt"));
			imPrompt.setScaleType(ScaleType.FIT_XY);
			imPrompt.setFocusable(false);
			mRelativeLayout.addView(imPrompt, promptParams);
		}
	}

	/**
	 * Chooses among four arrangements. Extension without pairing shows start and more; extension
	 * with pairing shows start, more and setting. Otherwise, pairing shows start and setting, and
	 * no pairing shows a non-focusable image, leaving launch to any key or touch. From the menu no
	 * icon is added.
	 */
	private void initStartIcon() {
		// isMenu was already set from the same extra in preInit; this repeat only routes to the
		// branch that adds no icons.
		if (getIntent().getBooleanExtra("from_menu", false)) {
			isMenu = true;
		} else {
			if (XuUtil.isExtension(this)) {
				if (!XuUtil.needPair(this)) {
					mFocusView = (FocusView) findViewById(XuResUtil.getID(this,
							"XuScriptMainFocus"));
					int startIconWidth = getSize(XuResUtil.getDimID(this,
							"xu_main_icon_w"));
					int startIconHeight = getSize(XuResUtil.getDimID(this,
							"xu_main_icon_h"));
					LayoutParams startIconParams = new LayoutParams(
							startIconWidth, startIconHeight);
					startIconParams.leftMargin = getSize(XuResUtil.getDimID(
							this, "xu_main_icon_start_x"));
					startIconParams.topMargin = getSize(XuResUtil.getDimID(
							this, "xu_main_icon_start_y"));
					mImvStart = new RoundImageView(this);
					mImvStart.setImageResource(XuResUtil.getDrawableID(this,
							"xu_main_icon_start"));
					mImvStart.setScaleType(ScaleType.FIT_XY);
					// Also focusable in touch mode, so touching an icon gives it focus, which runs
					// the focus animation and moves the frame.
					mImvStart.setFocusable(true);
					mImvStart.setFocusableInTouchMode(true);
					mRelativeLayout.addView(mImvStart, startIconParams);
					int startIconWidth1 = getSize(XuResUtil.getDimID(this,
							"xu_main_icon_w"));
					int startIconHeight1 = getSize(XuResUtil.getDimID(this,
							"xu_main_icon_h"));
					LayoutParams startIconParams1 = new LayoutParams(
							startIconWidth1, startIconHeight1);
					startIconParams1.leftMargin = getSize(XuResUtil.getDimID(
							this, "xu_main_icon_setting_x"));
					// The second icon reuses the start icon's top margin, so both sit on one row.
					startIconParams1.topMargin = getSize(XuResUtil.getDimID(
							this, "xu_main_icon_start_y"));
					mImvMore = new RoundImageView(this);
					mImvMore.setImageResource(XuResUtil.getDrawableID(this,
							"xu_main_icon_more"));
					mImvMore.setScaleType(ScaleType.FIT_XY);
					mImvMore.setFocusable(true);
					mImvMore.setFocusableInTouchMode(true);
					mRelativeLayout.addView(mImvMore, startIconParams1);
					// The activity itself is the click and focus listener; onClick then routes by
					// comparing the clicked view with the icon fields.
					mImvStart.setOnClickListener(this);
					mImvStart.setOnFocusChangeListener(this);
					mImvMore.setOnClickListener(this);
					mImvMore.setOnFocusChangeListener(this);
				} else {
					mFocusView = (FocusView) findViewById(XuResUtil.getID(this,
							"XuScriptMainFocus"));
					int startIconWidth = getSize(XuResUtil.getDimID(this,
							"xu_main_icon_w"));
					int startIconHeight = getSize(XuResUtil.getDimID(this,
							"xu_main_icon_h"));
					LayoutParams startIconParams = new LayoutParams(
							startIconWidth, startIconHeight);
					// The three-icon row uses its own x positions, named with more_, rather than
					// the two-icon ones.
					startIconParams.leftMargin = getSize(XuResUtil.getDimID(
							this, "xu_main_icon_more_start_x"));
					startIconParams.topMargin = getSize(XuResUtil.getDimID(
							this, "xu_main_icon_start_y"));
					mImvStart = new RoundImageView(this);
					mImvStart.setImageResource(XuResUtil.getDrawableID(this,
							"xu_main_icon_start"));
					mImvStart.setScaleType(ScaleType.FIT_XY);
					mImvStart.setFocusable(true);
					mImvStart.setFocusableInTouchMode(true);
					mRelativeLayout.addView(mImvStart, startIconParams);
					int startIconWidth1 = getSize(XuResUtil.getDimID(this,
							"xu_main_icon_w"));
					int startIconHeight1 = getSize(XuResUtil.getDimID(this,
							"xu_main_icon_h"));
					LayoutParams startIconParams1 = new LayoutParams(
							startIconWidth1, startIconHeight1);
					startIconParams1.leftMargin = getSize(XuResUtil.getDimID(
							this, "xu_main_icon_more_more_x"));
					startIconParams1.topMargin = getSize(XuResUtil.getDimID(
							this, "xu_main_icon_start_y"));
					mImvMore = new RoundImageView(this);
					mImvMore.setImageResource(XuResUtil.getDrawableID(this,
							"xu_main_icon_more"));
					mImvMore.setScaleType(ScaleType.FIT_XY);
					mImvMore.setFocusable(true);
					mImvMore.setFocusableInTouchMode(true);
					mRelativeLayout.addView(mImvMore, startIconParams1);
					int startIconWidth2 = getSize(XuResUtil.getDimID(this,
							"xu_main_icon_w"));
					int startIconHeight2 = getSize(XuResUtil.getDimID(this,
							"xu_main_icon_h"));
					LayoutParams startIconParams2 = new LayoutParams(
							startIconWidth2, startIconHeight2);
					startIconParams2.leftMargin = getSize(XuResUtil.getDimID(
							this, "xu_main_icon_more_setting_x"));
					startIconParams2.topMargin = getSize(XuResUtil.getDimID(
							this, "xu_main_icon_start_y"));
					mImvSetting = new RoundImageView(this);
					mImvSetting.setImageResource(XuResUtil.getDrawableID(this,
							"xu_main_icon_setting"));
					mImvSetting.setScaleType(ScaleType.FIT_XY);
					mImvSetting.setFocusable(true);
					mImvSetting.setFocusableInTouchMode(true);
					mRelativeLayout.addView(mImvSetting, startIconParams2);
					mImvStart.setOnClickListener(this);
					mImvStart.setOnFocusChangeListener(this);
					mImvMore.setOnClickListener(this);
					mImvMore.setOnFocusChangeListener(this);
					mImvSetting.setOnClickListener(this);
					mImvSetting.setOnFocusChangeListener(this);
				}

			} else {
				if (!XuUtil.needPair(this)) {
					int goWidth = getSize(XuResUtil.getDimID(this,
							"xu_script_go_w"));
					int goHeight = getSize(XuResUtil.getDimID(this,
							"xu_script_go_h"));
					LayoutParams goParams = new LayoutParams(goWidth, goHeight);
					goParams.leftMargin = getSize(XuResUtil.getDimID(this,
							"xu_script_go_x"));
					goParams.topMargin = getSize(XuResUtil.getDimID(this,
							"xu_script_go_y"));
					// Not focusable: in this mode onKeyUp and dispatchTouchEvent start the game on
					// any input once isLogoDone is true.
					ImageView imGo = new ImageView(this);
					imGo.setImageResource(XuResUtil.getDrawableID(this, "xu_go"));
					imGo.setFocusable(false);
					mRelativeLayout.addView(imGo, goParams);
				} else {
					mFocusView = (FocusView) findViewById(XuResUtil.getID(this,
							"XuScriptMainFocus"));
					int startIconWidth = getSize(XuResUtil.getDimID(this,
							"xu_main_icon_w"));
					int startIconHeight = getSize(XuResUtil.getDimID(this,
							"xu_main_icon_h"));
					LayoutParams startIconParams = new LayoutParams(
							startIconWidth, startIconHeight);
					startIconParams.leftMargin = getSize(XuResUtil.getDimID(
							this, "xu_main_icon_start_x"));
					startIconParams.topMargin = getSize(XuResUtil.getDimID(
							this, "xu_main_icon_start_y"));
					mImvStart = new RoundImageView(this);
					mImvStart.setImageResource(XuResUtil.getDrawableID(this,
							"xu_main_icon_start"));
					mImvStart.setScaleType(ScaleType.FIT_XY);
					mImvStart.setFocusable(true);
					mImvStart.setFocusableInTouchMode(true);
					mRelativeLayout.addView(mImvStart, startIconParams);
					int startIconWidth1 = getSize(XuResUtil.getDimID(this,
							"xu_main_icon_w"));
					int startIconHeight1 = getSize(XuResUtil.getDimID(this,
							"xu_main_icon_h"));
					LayoutParams startIconParams1 = new LayoutParams(
							startIconWidth1, startIconHeight1);
					startIconParams1.leftMargin = getSize(XuResUtil.getDimID(
							this, "xu_main_icon_setting_x"));
					startIconParams1.topMargin = getSize(XuResUtil.getDimID(
							this, "xu_main_icon_start_y"));
					mImvSetting = new RoundImageView(this);
					mImvSetting.setImageResource(XuResUtil.getDrawableID(this,
							"xu_main_icon_setting"));
					mImvSetting.setScaleType(ScaleType.FIT_XY);
					mImvSetting.setFocusable(true);
					mImvSetting.setFocusableInTouchMode(true);
					mRelativeLayout.addView(mImvSetting, startIconParams1);
					mImvStart.setOnClickListener(this);
					mImvStart.setOnFocusChangeListener(this);
					mImvSetting.setOnClickListener(this);
					mImvSetting.setOnFocusChangeListener(this);
				}

			}
		}

	}

	/**
	 * getDimension already returns pixels for the device density. Multiplying by mScale and
	 * casting truncates, so a 100 px dimension at mScale 0.667 becomes 66.
	 */
	private int getSize(int id) {
		return (int) (mScale * getResources().getDimension(id));
	}

	/**
	 * Returned in pixels and applied with COMPLEX_UNIT_PX, so the text size is not scaled a second
	 * time by density.
	 */
	private float getSmallTextSize() {
		return mScale
				* getResources()
						.getDimension(
								XuResUtil.getDimID(this, "xu_text_small_font"));
	}

	/**
	 * Adds the button image and a label showing info, both placed by dimensions named after the
	 * button. Each call adds new views, so repeated calls stack duplicates. Unlike the other
	 * buttons, this image keeps the default scale type rather than FIT_XY.
	 */
	@Override
	public void onA(String info) {
		int width = getSize(XuResUtil.getDimID(this, "xu_script_a_w"));
		int height = getSize(XuResUtil.getDimID(this, "xu_script_a_h"));
		LayoutParams params = new LayoutParams(width, height);
		params.leftMargin = getSize(XuResUtil.getDimID(this, "xu_script_a_x"));
		params.topMargin = getSize(XuResUtil.getDimID(this, "xu_script_a_y"));
		ImageView imA = new ImageView(this);
		imA.setImageResource(XuResUtil.getDrawableID(this, "xu_a"));
		imA.setFocusable(false);
		mRelativeLayout.addView(imA, params);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = getSize(XuResUtil.getDimID(this,
				"xu_text_a_x"));
		textParams.topMargin = getSize(XuResUtil.getDimID(this, "xu_text_a_y"));
		TextView textView = new TextView(this);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
		textView.setTypeface(Typeface.SERIF);
		textView.setText(info);
		mRelativeLayout.addView(textView, textParams);
	}

	/**
	 * Same pattern as onA for the B button, but the image is stretched with FIT_XY to fill its
	 * scaled box exactly.
	 */
	@Override
	public void onB(String info) {
		int width = getSize(XuResUtil.getDimID(this, "xu_script_b_w"));
		int height = getSize(XuResUtil.getDimID(this, "xu_script_b_h"));
		LayoutParams params = new LayoutParams(width, height);
		params.leftMargin = getSize(XuResUtil.getDimID(this, "xu_script_b_x"));
		params.topMargin = getSize(XuResUtil.getDimID(this, "xu_script_b_y"));
		ImageView imB = new ImageView(this);
		imB.setImageResource(XuResUtil.getDrawableID(this, "xu_b"));
		imB.setScaleType(ScaleType.FIT_XY);
		imB.setFocusable(false);
		mRelativeLayout.addView(imB, params);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = getSize(XuResUtil.getDimID(this,
				"xu_text_b_x"));
		textParams.topMargin = getSize(XuResUtil.getDimID(this, "xu_text_b_y"));
		TextView textView = new TextView(this);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
		textView.setTypeface(Typeface.SERIF);
		textView.setText(info);
		mRelativeLayout.addView(textView, textParams);
	}

	/**
	 * Same image-plus-label pattern using the X button's dimensions and drawable.
	 */
	@Override
	public void onX(String info) {
		int width = getSize(XuResUtil.getDimID(this, "xu_script_x_w"));
		int height = getSize(XuResUtil.getDimID(this, "xu_script_x_h"));
		LayoutParams params = new LayoutParams(width, height);
		params.leftMargin = getSize(XuResUtil.getDimID(this, "xu_script_x_x"));
		params.topMargin = getSize(XuResUtil.getDimID(this, "xu_script_x_y"));
		ImageView imX = new ImageView(this);
		imX.setImageResource(XuResUtil.getDrawableID(this, "xu_x"));
		imX.setScaleType(ScaleType.FIT_XY);
		imX.setFocusable(false);
		mRelativeLayout.addView(imX, params);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = getSize(XuResUtil.getDimID(this,
				"xu_text_x_x"));
		textParams.topMargin = getSize(XuResUtil.getDimID(this, "xu_text_x_y"));
		TextView textView = new TextView(this);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
		textView.setTypeface(Typeface.SERIF);
		textView.setText(info);
		mRelativeLayout.addView(textView, textParams);
	}

	/**
	 * Same image-plus-label pattern using the Y button's dimensions and drawable.
	 */
	@Override
	public void onY(String info) {
		int width = getSize(XuResUtil.getDimID(this, "xu_script_y_w"));
		int height = getSize(XuResUtil.getDimID(this, "xu_script_y_h"));
		LayoutParams params = new LayoutParams(width, height);
		params.leftMargin = getSize(XuResUtil.getDimID(this, "xu_script_y_x"));
		params.topMargin = getSize(XuResUtil.getDimID(this, "xu_script_y_y"));
		ImageView imY = new ImageView(this);
		imY.setImageResource(XuResUtil.getDrawableID(this, "xu_y"));
		imY.setScaleType(ScaleType.FIT_XY);
		imY.setFocusable(false);
		mRelativeLayout.addView(imY, params);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = getSize(XuResUtil.getDimID(this,
				"xu_text_y_x"));
		textParams.topMargin = getSize(XuResUtil.getDimID(this, "xu_text_y_y"));
		TextView textView = new TextView(this);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
		textView.setTypeface(Typeface.SERIF);
		textView.setText(info);
		mRelativeLayout.addView(textView, textParams);
	}

	/**
	 * When the showMouse condition holds, this adds only the label at the _down position, because
	 * showMouse draws the L1 image afterwards at its own place. Otherwise it adds image and label
	 * like the other callbacks.
	 */
	@Override
	public void onL1(String info) {
		if (XuUtil.isCIBN(this) || !XuUtil.isOriginal(this)) {
			LayoutParams textParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_text_l1_down_x"));
			textParams.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_text_l1_down_y"));
			TextView textView = new TextView(this);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
			textView.setTypeface(Typeface.SERIF);
			textView.setText(info);
			mRelativeLayout.addView(textView, textParams);
		} else {
			int width = getSize(XuResUtil.getDimID(this, "xu_script_l1_w"));
			int height = getSize(XuResUtil.getDimID(this, "xu_script_l1_h"));
			LayoutParams params = new LayoutParams(width, height);
			params.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_l1_x"));
			params.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_l1_y"));
			ImageView imL1 = new ImageView(this);
			imL1.setImageResource(XuResUtil.getDrawableID(this, "xu_l1"));
			imL1.setScaleType(ScaleType.FIT_XY);
			imL1.setFocusable(false);
			mRelativeLayout.addView(imL1, params);
			LayoutParams textParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_text_l1_x"));
			textParams.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_text_l1_y"));
			TextView textView = new TextView(this);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
			textView.setTypeface(Typeface.SERIF);
			textView.setText(info);
			mRelativeLayout.addView(textView, textParams);
		}
	}

	/**
	 * Same image-plus-label pattern for L2, with no variant condition.
	 */
	@Override
	public void onL2(String info) {
		int width = getSize(XuResUtil.getDimID(this, "xu_script_l2_w"));
		int height = getSize(XuResUtil.getDimID(this, "xu_script_l2_h"));
		LayoutParams params = new LayoutParams(width, height);
		params.leftMargin = getSize(XuResUtil.getDimID(this, "xu_script_l2_x"));
		params.topMargin = getSize(XuResUtil.getDimID(this, "xu_script_l2_y"));
		ImageView imL2 = new ImageView(this);
		imL2.setImageResource(XuResUtil.getDrawableID(this, "xu_l2"));
		imL2.setScaleType(ScaleType.FIT_XY);
		imL2.setFocusable(false);
		mRelativeLayout.addView(imL2, params);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = getSize(XuResUtil.getDimID(this,
				"xu_text_l2_x"));
		textParams.topMargin = getSize(XuResUtil.getDimID(this, "xu_text_l2_y"));
		TextView textView = new TextView(this);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
		textView.setTypeface(Typeface.SERIF);
		textView.setText(info);
		mRelativeLayout.addView(textView, textParams);
	}

	/**
	 * Same image-plus-label pattern for R1.
	 */
	@Override
	public void onR1(String info) {
		int width = getSize(XuResUtil.getDimID(this, "xu_script_r1_w"));
		int height = getSize(XuResUtil.getDimID(this, "xu_script_r1_h"));
		LayoutParams params = new LayoutParams(width, height);
		params.leftMargin = getSize(XuResUtil.getDimID(this, "xu_script_r1_x"));
		params.topMargin = getSize(XuResUtil.getDimID(this, "xu_script_r1_y"));
		ImageView imR1 = new ImageView(this);
		imR1.setImageResource(XuResUtil.getDrawableID(this, "xu_r1"));
		imR1.setScaleType(ScaleType.FIT_XY);
		imR1.setFocusable(false);
		mRelativeLayout.addView(imR1, params);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = getSize(XuResUtil.getDimID(this,
				"xu_text_r1_x"));
		textParams.topMargin = getSize(XuResUtil.getDimID(this, "xu_text_r1_y"));
		TextView textView = new TextView(this);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
		textView.setTypeface(Typeface.SERIF);
		textView.setText(info);
		mRelativeLayout.addView(textView, textParams);
	}

	/**
	 * Same image-plus-label pattern for R2.
	 */
	@Override
	public void onR2(String info) {
		int width = getSize(XuResUtil.getDimID(this, "xu_script_r2_w"));
		int height = getSize(XuResUtil.getDimID(this, "xu_script_r2_h"));
		LayoutParams params = new LayoutParams(width, height);
		params.leftMargin = getSize(XuResUtil.getDimID(this, "xu_script_r2_x"));
		params.topMargin = getSize(XuResUtil.getDimID(this, "xu_script_r2_y"));
		ImageView imR2 = new ImageView(this);
		imR2.setImageResource(XuResUtil.getDrawableID(this, "xu_r2"));
		imR2.setScaleType(ScaleType.FIT_XY);
		imR2.setFocusable(false);
		mRelativeLayout.addView(imR2, params);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = getSize(XuResUtil.getDimID(this,
				"xu_text_r2_x"));
		textParams.topMargin = getSize(XuResUtil.getDimID(this, "xu_text_r2_y"));
		TextView textView = new TextView(this);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
		textView.setTypeface(Typeface.SERIF);
		textView.setText(info);
		mRelativeLayout.addView(textView, textParams);
	}

	/**
	 * Same image-plus-label pattern using the four dimensions and drawable.
	 */
	@Override
	public void onFour(String info) {
		int width = getSize(XuResUtil.getDimID(this, "xu_script_four_w"));
		int height = getSize(XuResUtil.getDimID(this, "xu_script_four_h"));
		LayoutParams params = new LayoutParams(width, height);
		params.leftMargin = getSize(XuResUtil.getDimID(this, "xu_script_four_x"));
		params.topMargin = getSize(XuResUtil.getDimID(this, "xu_script_four_y"));
		ImageView imX = new ImageView(this);
		imX.setImageResource(XuResUtil.getDrawableID(this, "xu_four"));
		imX.setScaleType(ScaleType.FIT_XY);
		imX.setFocusable(false);
		mRelativeLayout.addView(imX, params);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = getSize(XuResUtil.getDimID(this,
				"xu_text_four_x"));
		textParams.topMargin = getSize(XuResUtil.getDimID(this, "xu_text_four_y"));
		TextView textView = new TextView(this);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
		textView.setTypeface(Typeface.SERIF);
		textView.setText(info);
		mRelativeLayout.addView(textView, textParams);
	}

	/**
	 * Same image-plus-label pattern for the left stick; unlike onRthumb it has no variant branch.
	 */
	@Override
	public void onLthumb(String info) {
		int width = getSize(XuResUtil.getDimID(this, "xu_script_lthumb_w"));
		int height = getSize(XuResUtil.getDimID(this, "xu_script_lthumb_h"));
		LayoutParams params = new LayoutParams(width, height);
		params.leftMargin = getSize(XuResUtil.getDimID(this,
				"xu_script_lthumb_x"));
		params.topMargin = getSize(XuResUtil.getDimID(this,
				"xu_script_lthumb_y"));
		ImageView imLthumb = new ImageView(this);
		imLthumb.setImageResource(XuResUtil.getDrawableID(this, "xu_lthumb"));
		imLthumb.setScaleType(ScaleType.FIT_XY);
		imLthumb.setFocusable(false);
		mRelativeLayout.addView(imLthumb, params);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = getSize(XuResUtil.getDimID(this,
				"xu_text_lthumb_x"));
		textParams.topMargin = getSize(XuResUtil.getDimID(this,
				"xu_text_lthumb_y"));
		TextView textView = new TextView(this);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
		textView.setTypeface(Typeface.SERIF);
		textView.setText(info);
		mRelativeLayout.addView(textView, textParams);
	}

	/**
	 * Mirrors onL1: under the showMouse condition only the label is added at the _down position,
	 * since showMouse supplies the right-stick image; otherwise image and label are both added.
	 */
	@Override
	public void onRthumb(String info) {
		if (XuUtil.isCIBN(this) || !XuUtil.isOriginal(this)) {
			LayoutParams textParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_text_rthumb_down_x"));
			textParams.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_text_rthumb_down_y"));
			TextView textView = new TextView(this);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
			textView.setTypeface(Typeface.SERIF);
			textView.setText(info);
			mRelativeLayout.addView(textView, textParams);
		} else {
			int width = getSize(XuResUtil.getDimID(this,
					"xu_script_rthumb_w"));
			int height = getSize(XuResUtil.getDimID(this,
					"xu_script_rthumb_h"));
			LayoutParams params = new LayoutParams(width, height);
			params.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_rthumb_x"));
			params.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_script_rthumb_y"));
			ImageView imRthumb = new ImageView(this);
			imRthumb.setImageResource(XuResUtil.getDrawableID(this,
					"xu_rthumb"));
			imRthumb.setScaleType(ScaleType.FIT_XY);
			imRthumb.setFocusable(false);
			mRelativeLayout.addView(imRthumb, params);
			LayoutParams textParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textParams.leftMargin = getSize(XuResUtil.getDimID(this,
					"xu_text_rthumb_x"));
			textParams.topMargin = getSize(XuResUtil.getDimID(this,
					"xu_text_rthumb_y"));
			TextView textView = new TextView(this);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
			textView.setTypeface(Typeface.SERIF);
			textView.setText(info);
			mRelativeLayout.addView(textView, textParams);
		}
	}

	/**
	 * Same image-plus-label pattern for the select button.
	 */
	@Override
	public void onSelect(String info) {
		int width = getSize(XuResUtil.getDimID(this, "xu_script_select_w"));
		int height = getSize(XuResUtil.getDimID(this, "xu_script_select_h"));
		LayoutParams params = new LayoutParams(width, height);
		params.leftMargin = getSize(XuResUtil.getDimID(this,
				"xu_script_select_x"));
		params.topMargin = getSize(XuResUtil.getDimID(this,
				"xu_script_select_y"));
		ImageView imSelect = new ImageView(this);
		imSelect.setImageResource(XuResUtil.getDrawableID(this, "xu_select"));
		imSelect.setScaleType(ScaleType.FIT_XY);
		imSelect.setFocusable(false);
		mRelativeLayout.addView(imSelect, params);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = getSize(XuResUtil.getDimID(this,
				"xu_text_select_x"));
		textParams.topMargin = getSize(XuResUtil.getDimID(this,
				"xu_text_select_y"));
		TextView textView = new TextView(this);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
		textView.setTypeface(Typeface.SERIF);
		textView.setText(info);
		mRelativeLayout.addView(textView, textParams);
	}

	/**
	 * Same image-plus-label pattern for the start button.
	 */
	@Override
	public void onStart(String info) {
		int width = getSize(XuResUtil.getDimID(this, "xu_script_start_w"));
		int height = getSize(XuResUtil.getDimID(this, "xu_script_start_h"));
		LayoutParams params = new LayoutParams(width, height);
		params.leftMargin = getSize(XuResUtil.getDimID(this,
				"xu_script_start_x"));
		params.topMargin = getSize(XuResUtil.getDimID(this,
				"xu_script_start_y"));
		ImageView imStart = new ImageView(this);
		imStart.setImageResource(XuResUtil.getDrawableID(this, "xu_start"));
		imStart.setScaleType(ScaleType.FIT_XY);
		imStart.setFocusable(false);
		mRelativeLayout.addView(imStart, params);
		LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textParams.leftMargin = getSize(XuResUtil.getDimID(this,
				"xu_text_start_x"));
		textParams.topMargin = getSize(XuResUtil.getDimID(this,
				"xu_text_start_y"));
		TextView textView = new TextView(this);
		textView.setTextColor(Color.BLACK);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
		textView.setTypeface(Typeface.SERIF);
		textView.setText(info);
		mRelativeLayout.addView(textView, textParams);
	}

	/**
	 * In launch-on-any-input mode only a finger lift starts the game and closes this screen; down
	 * and move events still dispatch normally. In every other mode all events pass through
	 * unchanged.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (!isMenu && isLogoDone && !XuUtil.needPair(this)
				&& !XuUtil.isExtension(this)) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				startGame();
				finish();
				return true;
			} else {
				return super.dispatchTouchEvent(ev);
			}
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Before isLogoDone, flag stays true and nothing is dispatched, so every key during the
		// splash is consumed. Afterwards the event is wrapped and handed to mGamePadsMonitor, and
		// the wrapper's pKeyCode picks the mapping.
		boolean flag = true;
		if (isLogoDone) {
			XuPlayerKeyEvent keyEvent = new XuPlayerKeyEvent(event);
			mGamePadsMonitor.getPlayerKeyEvent(keyEvent);
			switch (keyEvent.pKeyCode) {
			// B and Y are re-dispatched as BACK, which onKeyUp turns into finish.
			case KeyEvent.KEYCODE_BUTTON_B:
			case KeyEvent.KEYCODE_BUTTON_Y:
				XuDebug.debug(TAG, "call back");
				super.dispatchKeyEvent(getKeyEvent(KeyEvent.KEYCODE_BACK,
						event));
				break;
			// Start, Select, A and X become DPAD_CENTER, which clicks the focused icon. flag stays
			// true whatever super returns.
			case KeyEvent.KEYCODE_BUTTON_START:
			case KeyEvent.KEYCODE_BUTTON_SELECT:
			case KeyEvent.KEYCODE_BUTTON_A:
			case KeyEvent.KEYCODE_BUTTON_X:
				XuDebug.debug(TAG, "call enter");
				super.dispatchKeyEvent(getKeyEvent(KeyEvent.KEYCODE_DPAD_CENTER,
						event));
				break;
			default:
				// Any other code is re-dispatched as pKeyCode, which may differ from the original
				// key code, and super's result is returned.
				flag = super.dispatchKeyEvent(getKeyEvent(keyEvent.pKeyCode, event));
				break;
			}
		}
		return flag;
	}

	private KeyEvent getKeyEvent(final int newKeyCode, final KeyEvent event) {
		// Copies down time, event time, action, repeat count, meta state, device id, scan code and
		// flags; only the key code changes, so a down and its up are remapped alike.
		return new KeyEvent(event.getDownTime(), event.getEventTime(),
				event.getAction(), newKeyCode, event.getRepeatCount(),
				event.getMetaState(), event.getDeviceId(), event.getScanCode(),
				event.getFlags());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Keys arrive here already remapped by dispatchKeyEvent, so gamepad B or Y closes the screen
	 * like BACK. MENU closes only when opened with from_menu. With no pairing required and outside
	 * extension mode, whose icons are chosen by key, any other key release after the splash
	 * launches the game.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				|| (isMenu && keyCode == KeyEvent.KEYCODE_MENU)) {
			finish();
			return true;
		} else if (!isMenu && isLogoDone && !XuUtil.needPair(this)
				&& !XuUtil.isExtension(this)) {
			startGame();
			finish();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * With just_quit set this only finishes. Otherwise it resolves activities for the
	 * gallero.action.origin.MAIN action and sorts them by display name. It starts each one that
	 * belongs to this package, calling finish after each start. If none match, nothing starts and
	 * the screen stays open.
	 */
	private void startGame() {
		if (mJustQuit) {
			finish();
		} else {
			PackageManager pm = getPackageManager();
			Intent mainIntent = new Intent("gallero.action.origin.MAIN", null);
			mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
			List<ResolveInfo> resolveInfos = pm.queryIntentActivities(
					mainIntent, PackageManager.MATCH_DEFAULT_ONLY);
			// Sorting fixes the start order when several activities in this package match the
			// action.
			Collections.sort(resolveInfos,
					new ResolveInfo.DisplayNameComparator(pm));
			for (ResolveInfo reInfo : resolveInfos) {
				if (reInfo.activityInfo.packageName
						.equals(getPackageName())) {
					Intent launchIntent = new Intent();
					launchIntent.setComponent(new ComponentName(
							getPackageName(), reInfo.activityInfo.name));
					XuDebug.debug(TAG, "find and start");
					startActivity(launchIntent);
					finish();
				}
			}
		}
	}

	/**
	 * Same lookup as startGame but for the gamepad list action. This screen is not finished, so it
	 * remains underneath the pairing screen and is shown again on return.
	 */
	private void startPair() {
		PackageManager pm = getPackageManager();
		Intent mainIntent = new Intent("gallero.action.origin.gamepad.LIST", null);
		mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
		List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent,
				PackageManager.MATCH_DEFAULT_ONLY);
		Collections.sort(resolveInfos,
				new ResolveInfo.DisplayNameComparator(pm));
		for (ResolveInfo reInfo : resolveInfos) {
			if (reInfo.activityInfo.packageName.equals(getPackageName())) {
				Intent launchIntent = new Intent();
				launchIntent.setComponent(new ComponentName(
						getPackageName(), reInfo.activityInfo.name));
				startActivity(launchIntent);
			}
		}
	}

	/**
	 * Language and country joined by an underscore, for example zh_CN. A locale without a country
	 * yields zh_, which matches none of the zh_CN comparisons.
	 */
	private String getLang() {
		Locale loc = Locale.getDefault();
		return loc.getLanguage() + "_" + loc.getCountry();
	}

	/**
	 * Picks xu_game_control.xml for zh_CN and xu_game_control_en.xml otherwise, falling back to
	 * the first file when the English one is absent. Returns false only when neither is found. IO,
	 * SAX and parser configuration errors are printed and still return true.
	 */
	private boolean parserGameInfo() {
		int index = -1;
		AssetManager am = getAssets();
		try {
			String[] fileList = am.list("");
			for (int i = 0; i < fileList.length; i++) {
				if (getLang().equals("zh_CN")) {
					if (fileList[i].equals("xu_game_control.xml")) {
						index = i;
						break;
					}
				} else {
					if (fileList[i].equals("xu_game_control_en.xml")) {
						index = i;
						break;
					}
				}
			}
			// The second listing repeats the first; here it is searched only for the zh_CN file
			// name, as the fallback.
			if (!getLang().equals("zh_CN") && index == -1) {
				fileList = am.list("");
				for (int i = 0; i < fileList.length; i++) {
					if (fileList[i].equals("xu_game_control.xml")) {
						index = i;
						break;
					}
				}
			}
			if (index == -1) {
				return false;
			}
			// try-with-resources closes the asset stream even when parsing throws.
			try (InputStream xfs = am.open(fileList[index])) {
				// The handler is built with this activity as its XuGameControlCallback, and every
				// parse goes through a fresh factory and parser.
				XuGameControlHandler xuGameControl = new XuGameControlHandler(this);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				xr.setContentHandler(xuGameControl);
				xr.parse(new InputSource(xfs));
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

	/**
	 * If com.xu.xutvgame is installed, its launcher intent is started; a package without one
	 * starts nothing. If the package is missing, the bundled APK is copied out and handed to the
	 * package installer instead, unless the copy failed.
	 */
	private void startTvGame() {
		PackageManager pm = getPackageManager();
		try {
			// Throws NameNotFoundException when the package is absent, which selects the install
			// branch below.
			pm.getPackageInfo("com.xu.xutvgame", PackageManager.GET_ACTIVITIES);
			Intent intent = pm.getLaunchIntentForPackage("com.xu.xutvgame");
			if (intent == null)
				throw new ActivityNotFoundException();
			// NEW_TASK with RESET_TASK_IF_NEEDED starts the other app in its own task rather than
			// above this screen.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			// An APK copied by an earlier call is reused without copying again.
			String apkPath = copyApk();
			Log.d(TAG, "apk: " + apkPath);
			if (apkPath == null)
				return;
			try {
				// Readable by the installer, writable only by this app.
				Runtime.getRuntime().exec(new String[] { "chmod", "644", apkPath });
				final Intent intent2 = new Intent();
				intent2.setAction(Intent.ACTION_VIEW);
				// The file URI points into this app's files directory, and the package-archive
				// MIME type routes the view intent to the package installer.
				intent2.setDataAndType(Uri.parse("file://" + apkPath),
						"application/vnd.android.package-archive");
				intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent2);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}
	}

	/**
	 * The asset is looked up by the destination file name, so the asset must be named exactly
	 * mApkName. Returns null when copyAsset fails.
	 */
	private String copyApk() {
		// Built as the files directory, a separator and mApkName; copyAsset later uses that last
		// segment as the asset name.
		String path = new StringBuilder().append(
				getApplicationContext().getFilesDir().getAbsolutePath())
				.append(File.separator).append(mApkName).toString();
		File file = new File(path);
		return copyAsset(file) ? path : null;
	}

	/**
	 * An existing file is never replaced; a failed copy deletes its partial file, so a later call
	 * copies again. Returns true when the file existed or the copy completed, and false if any
	 * exception occurred during the copy.
	 */
	private boolean copyAsset(File destFile) {
		boolean ret = true;
		if (destFile.exists()) {
			Log.d(TAG, destFile.getName() + " exist");
		} else {
			Log.d(TAG, "Copy: " + destFile.getName());
			// Opens the asset named like the destination file and writes the whole stream through
			// a 2048-byte buffer; both streams close when the try block exits.
			try (InputStream in = getAssets().open(destFile.getName());
					OutputStream out = new FileOutputStream(destFile)) {
				byte[] buffer = new byte[2048];
				int len = 0;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}

				out.flush();
			} catch (Exception ex) {
				ex.printStackTrace();
				destFile.delete();
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Example: an icon at left 400, top 300, 200 x 100 wide gives 400 - 10 - 15 = 375, 300 - 5 -
	 * 15 = 280, 220 + 30 = 250 and 110 + 30 = 140. Read as left, top, width and height, the frame
	 * grows by 5% plus 15 px on every side.
	 */
	private void moveCursor(View v) {
		Rect bounds = new Rect();
		v.getGlobalVisibleRect(bounds);
		// Bringing the frame to the front keeps it drawn above the icon that onFocusChange has
		// just raised.
		mFocusView.bringToFront();
		mFocusView.move(bounds.left - bounds.width() * 0.05f - 15f, bounds.top
				- bounds.height() * 0.05f - 15f,
				bounds.width() * 1.1f + 30f, bounds.height() * 1.1f + 30f);
	}

	/**
	 * Loaded anew on each focus change, so no two views share one Animation object.
	 */
	private Animation getFocusAnimation() {
		return AnimationUtils.loadAnimation(this,
				XuResUtil.getAnimID(this, "anim_item_focus"));
	}

	private Animation getUnFocusAnimation() {
		return AnimationUtils.loadAnimation(this,
				XuResUtil.getAnimID(this, "anim_item_unfocus"));
	}

	/**
	 * A focused icon is raised, animated and framed. Losing focus only plays the reverse
	 * animation; the frame moves when the next icon gains focus.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus) {
			v.bringToFront();
			v.startAnimation(getFocusAnimation());
			moveCursor(v);
		} else {
			v.startAnimation(getUnFocusAnimation());
		}
	}

	/**
	 * 拷贝文件使用
	 */
	private boolean mNeedCopy = false;
	/**
	 * Declared below the methods, but set like every field initializer when the object is built,
	 * before onCreate calls copyFile.
	 */
	private boolean mNeedRecopy = false;
	/**
	 * Asset names copied by copyFile into mToDir through XuUtil.copyFileToData, each with
	 * mNeedRecopy as its recopy argument.
	 */
	private String mAssetsFiles[] = { "bfg2.dat" };
	private String mToDir = "InterAction studios/CI4HD";

	/**
	 * Loops over every asset name; it does nothing while mNeedCopy is false.
	 */
	private void copyFile() {
		if (mNeedCopy) {
			for (int i = 0; i < mAssetsFiles.length; i++) {
				XuUtil.copyFileToData(this, mAssetsFiles[i], mToDir,
						mNeedRecopy);
			}
		}
	}

	/**
	 * Copies each shared asset through XuUtil.copyFileToShare, which gets no target folder; it
	 * does nothing while mNeedCopyShare is false.
	 */
	private void copy2ShareFile() {
		if (mNeedCopyShare) {
			for (int i = 0; i < mAssetsFilesShare.length; i++) {
				XuUtil.copyFileToShare(this, mAssetsFilesShare[i],
						mNeedRecopyShare);
			}
		}
	}

	/**
	 * Copies each asset in mAssetsFilesSD into mToDirSD through XuUtil.copyFileToExternal; it does
	 * nothing while mNeedCopySD is false.
	 */
	private void copy2ExternalFile() {
		if (mNeedCopySD) {
			for (int i = 0; i < mAssetsFilesSD.length; i++) {
				XuUtil.copyFileToExternal(this, mAssetsFilesSD[i], mToDirSD,
						mNeedRecopySD);
			}
		}
	}

	/**
	 * Start launches the game and setting opens pairing. Only the icons register this listener, so
	 * any other clicked view is the more icon, which starts the other app or its installation.
	 */
	@Override
	public void onClick(View v) {
		if (v == mImvStart) {
			startGame();
		} else if (v == mImvSetting) {
			startPair();
		} else {
			startTvGame();
		}
	}
}
