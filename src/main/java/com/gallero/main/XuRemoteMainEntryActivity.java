/*
 * Builds an entry screen laid out for a 1920x1080 design and scaled to the real display. preInit
 * computes one scale factor that every later size goes through, then either shows the main panel
 * at once or shows a logo layer for three seconds first. init fills the main panel and then parses
 * a localized XML asset with a SAX handler; the key callbacks below each draw one remote-control
 * key with its label. When XuUtil.isExtension is false, releasing any key or touch after the
 * splash starts a game activity in this package; in extension mode two focusable icons choose
 * between that game and a separate package, which is installed from a bundled APK if missing.
 * isLogoDone and isMenu decide how input is handled, and mScale must be set before any view is
 * sized.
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class XuRemoteMainEntryActivity extends Activity implements XuGameRemoteControlCallback,
        View.OnClickListener, View.OnFocusChangeListener {

    private final String TAG = "XuRemoteMainEntryActivity";

    /**
     * Name of the bundled asset and also of the copy in the files directory; copyAsset opens the
     * asset under the target file's name, so the two must stay equal.
     */
    private final String mApkName = "XuTvGame.apk";

    /**
     * Created only when the splash logo is shown, so onDestroy checks it for null.
     */
    private CountDownTimer mDownTimer;

    /**
     * Factor applied to every dimension and text size; it stays 0 until preInit sets it, so no
     * size may be read before that.
     */
    private float mScale;
    private RoundImageView mImvStart;
    private RoundImageView mImvMore;
    private RelativeLayout mRelativeLayout;
    private FocusView mFocusView;

    /**
     * Set when the splash ends, or at once when no logo is shown; until then touch and key
     * releases get default handling and do not start the game.
     */
    private boolean isLogoDone = false;
    /**
     * True when the starting intent carries from_menu; such a screen only closes on Back or Menu
     * and never starts the game from a touch or key.
     */
    private boolean isMenu = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preInit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen left during the splash stops its timer.
        if (mDownTimer != null)
            mDownTimer.cancel();
    }

    /**
     * Runs once from onCreate: computes mScale, sets the layout and background, adds the big logo,
     * then either shows the main panel at once or after a three-second timer. init must run before
     * mRelativeLayout is touched, because init is what assigns it.
     */
    private void preInit() {
        // The extra defaults to false, so an intent without it leaves isMenu false.
        if (getIntent().getBooleanExtra("from_menu", false))
            isMenu = true;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        XuDebug.debug(TAG, "width: " + dm.widthPixels + " height: " + dm.heightPixels);
        // Each axis gives its own ratio to the 1920x1080 design; for example a width of 1280 gives
        // 0.6667.
        float scaleW = dm.widthPixels / 1920.0f;
        // Real Height
        float scaleH = XuUtil.getRealHeight(XuRemoteMainEntryActivity.this, getWindow(),
                dm.heightPixels)
                / 1080.0f;

        // The smaller ratio wins so the whole design fits on screen without stretching. Example:
        // width 1280 and a real height of 800 give 0.6667 and 0.7407, so mScale is 0.6667 and the
        // design takes 720 of the 800 rows.
        if (scaleW > scaleH)
            scaleW = scaleH;
        mScale = scaleW;
        // The layout must be set before the findViewById calls below, or they would find nothing.
        setContentView(XuResUtil.getLayoutID(XuRemoteMainEntryActivity.this, "xu_script_main"));
        // Set Background
        FrameLayout layout = (FrameLayout) findViewById(XuResUtil.getID(
                XuRemoteMainEntryActivity.this,
                "XuScriptBg"));
        // Decoding a large background bitmap can throw OutOfMemoryError; the screen then falls
        // back to a plain white background and keeps going.
        try {
            layout.setBackgroundResource(XuResUtil
                    .getDrawableID(XuRemoteMainEntryActivity.this, "xu_background"));
        } catch (OutOfMemoryError e) {
            layout.setBackgroundColor(Color.WHITE);
        }
        // LOGO
        final RelativeLayout rLayout = (RelativeLayout) findViewById(XuResUtil.getID(
                XuRemoteMainEntryActivity.this, "XuScriptMainLogo"));
        // The TopWay branch draws two big logos of the same size at different positions; every
        // other case draws one.
        if (XuUtil.isTopWay(XuRemoteMainEntryActivity.this)) {
            int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_topway_big_logo_w"));
            int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_topway_big_logo_h"));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
            lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_topway_big_logo_x"));
            lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_topway_big_logo_y"));
            ImageView imv = new ImageView(XuRemoteMainEntryActivity.this);
            imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                    "xu_topway_big_logo"));
            imv.setFocusable(false);
            rLayout.addView(imv, lp);

            // New LayoutParams for the second logo: reusing the first object would move the first
            // image too, since the view keeps a reference to it.
            lp = new RelativeLayout.LayoutParams(w, h);
            lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_topway_big_xu_logo_x"));
            lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_topway_big_xu_logo_y"));
            imv = new ImageView(XuRemoteMainEntryActivity.this);
            imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                    "xu_topway_xu_big_logo"));
            imv.setFocusable(false);
            rLayout.addView(imv, lp);
        } else {
            int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_big_logo_w"));
            int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_big_logo_h"));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
            lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_big_logo_x"));
            lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_big_logo_y"));
            ImageView imv = new ImageView(XuRemoteMainEntryActivity.this);
            imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                    "xu_big_logo"));
            imv.setFocusable(false);
            rLayout.addView(imv, lp);
        }
        // Without a logo the splash is skipped: isLogoDone goes true at once, so input works from
        // the first event, and no timer is created.
        if (XuUtil.noLogo(XuRemoteMainEntryActivity.this)) {
            XuDebug.debug(TAG, "isMenu");
            isLogoDone = true;
            rLayout.setVisibility(View.INVISIBLE);
            init();
            // Shown here only after init, since mRelativeLayout is null before init assigns it.
            mRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            // The main panel is built now, behind the logo, so that it only has to be made visible
            // when the timer ends.
            init();
            // Counts 3000 ms with 1000 ms ticks; the ticks do nothing, and only onFinish has
            // effects.
            mDownTimer = new CountDownTimer(3000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // onFinish runs on the main thread, so the views can be changed here directly.
                    rLayout.setVisibility(View.INVISIBLE);
                    mRelativeLayout.setVisibility(View.VISIBLE);
                    // Set last, so a touch or key release only starts the game once the main panel
                    // is already visible.
                    isLogoDone = true;
                }
            };
            mDownTimer.start();
        }
    }

    /**
     * Fills mRelativeLayout: a remote icon in every case, then brand images chosen by XuUtil
     * checks, then either the two focusable icons or a single go image, and last the XML parse.
     * The parse has to come after mRelativeLayout is assigned, because the key callbacks add their
     * views to it.
     */
    private void init() {
        mRelativeLayout = (RelativeLayout) findViewById(XuResUtil.getID(
                XuRemoteMainEntryActivity.this, "XuScriptMain"));
        // Remote Control
        {
            // This icon is added in every case, before any brand check.
            int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_remote_icon_w"));
            int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_remote_icon_h"));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
            lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_remote_icon_x"));
            lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_remote_icon_y"));
            ImageView imv = new ImageView(XuRemoteMainEntryActivity.this);
            imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                    "xu_remote_icon"));
            imv.setFocusable(false);
            mRelativeLayout.addView(imv, lp);
        }
        // TopWay draws three images that share the TopWay logo width and height and differ only in
        // position.
        if (XuUtil.isTopWay(XuRemoteMainEntryActivity.this)) {
            int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_topway_logo_w"));
            int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_topway_logo_h"));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
            lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_topway_logo_x"));
            lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_topway_logo_y"));
            ImageView imv = new ImageView(XuRemoteMainEntryActivity.this);
            imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                    "xu_topway_logo"));
            imv.setFocusable(false);
            mRelativeLayout.addView(imv, lp);

            lp = new RelativeLayout.LayoutParams(w, h);
            lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_topway_xu_logo_x"));
            lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_topway_xu_logo_y"));
            imv = new ImageView(XuRemoteMainEntryActivity.this);
            imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                    "xu_logo"));
            imv.setFocusable(false);
            mRelativeLayout.addView(imv, lp);
            lp = new RelativeLayout.LayoutParams(w, h);
            lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_topway_code_x"));
            lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_topway_code_y"));
            imv = new ImageView(XuRemoteMainEntryActivity.this);
            imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                    "xu_topway_code"));
            imv.setFocusable(false);
            mRelativeLayout.addView(imv, lp);
        } else {
            // The small logo is left out when the splash is skipped, matching the big logo that
            // preInit hides in that case.
            if (!XuUtil.noLogo(XuRemoteMainEntryActivity.this)) {
                // Logo
                int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_script_logo_w"));
                int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_script_logo_h"));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
                lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_script_logo_x"));
                lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_script_logo_y"));
                ImageView imv = new ImageView(XuRemoteMainEntryActivity.this);
                imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                        "xu_logo"));
                imv.setFocusable(false);
                mRelativeLayout.addView(imv, lp);
            }
            // QQ
            {
                int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_script_qq_w"));
                int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_script_qq_h"));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w,
                        h);
                lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_script_qq_x"));
                lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_script_qq_y"));
                ImageView imv = new ImageView(XuRemoteMainEntryActivity.this);
                imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                        "xu_qq"));
                imv.setFocusable(false);
                mRelativeLayout.addView(imv, lp);
            }
            // Taobao
            if (!XuUtil.isCIBN(XuRemoteMainEntryActivity.this) && getLang().equals("zh_CN")) {
                // Taobao image appears only when XuUtil.isCIBN is false and the locale string is
                // exactly zh_CN.
                int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_script_taobao_w"));
                int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_script_taobao_h"));
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w,
                        h);
                lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_script_taobao_x"));
                lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_script_taobao_y"));
                ImageView imv = new ImageView(XuRemoteMainEntryActivity.this);
                imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                        "xu_taobao"));
                imv.setFocusable(false);
                mRelativeLayout.addView(imv, lp);
            }
        }

        // Extension mode needs the FocusView from the layout, because moveCursor uses it on every
        // focus change; in the other mode it stays null and no focus listener is set.
        if (XuUtil.isExtension(XuRemoteMainEntryActivity.this)) {
            mFocusView = (FocusView) findViewById(XuResUtil.getID(
                    XuRemoteMainEntryActivity.this, "XuScriptMainFocus"));
            int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_main_icon_w"));
            int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_main_icon_h"));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
            lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_main_icon_start_x"));
            lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_main_icon_start_y"));
            // RoundImageView is used as an ImageView here; FIT_XY stretches the drawable to the
            // scaled icon size.
            mImvStart = new RoundImageView(XuRemoteMainEntryActivity.this);
            mImvStart.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                    "xu_main_icon_start"));
            mImvStart.setScaleType(ImageView.ScaleType.FIT_XY);
            // Focusable in touch mode, so a tap on an icon that is not focused gives it focus
            // first and clicks only on the next tap; the D-pad moves focus between the two icons.
            mImvStart.setFocusable(true);
            mImvStart.setFocusableInTouchMode(true);
            mRelativeLayout.addView(mImvStart, lp);
            {
                // The second icon has the same size and vertical position as the first; only its x
                // position comes from a different dimension.
                w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_main_icon_w"));
                h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_main_icon_h"));
                lp = new RelativeLayout.LayoutParams(w, h);
                lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_main_icon_setting_x"));
                lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                        "xu_main_icon_start_y"));
                mImvMore = new RoundImageView(XuRemoteMainEntryActivity.this);
                mImvMore.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                        "xu_main_icon_more"));
                mImvMore.setScaleType(ImageView.ScaleType.FIT_XY);
                mImvMore.setFocusable(true);
                mImvMore.setFocusableInTouchMode(true);
                mRelativeLayout.addView(mImvMore, lp);
            }
            // Only these two views get this activity as their click and focus listener, which
            // onClick and onFocusChange rely on.
            mImvStart.setOnClickListener(this);
            mImvStart.setOnFocusChangeListener(this);
            mImvMore.setOnClickListener(this);
            mImvMore.setOnFocusChangeListener(this);
        } else {
            // GO
            int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this, "xu_script_go_w"));
            int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this, "xu_script_go_h"));
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
            lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_go_x"));
            lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                    "xu_script_go_y"));
            ImageView imv = new ImageView(XuRemoteMainEntryActivity.this);
            imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this, "xu_go"));
            imv.setFocusable(false);
            mRelativeLayout.addView(imv, lp);
        }
        // The boolean result is ignored; with no matching asset no key callback runs and the panel
        // shows no key labels.
        parserGameInfo();
    }

    /**
     * Scales a dimension resource, already in pixels for this density, by mScale and truncates.
     * Example: 100 px at mScale 0.6667 gives 66.67, then 66.
     */
    private int getSize(int id) {
        return (int) (mScale * getResources().getDimension(id));
    }

    /**
     * Returns a float without truncation, since text size is set in pixels with COMPLEX_UNIT_PX
     * and needs no integer.
     */
    private float getSmallTextSize() {
        return mScale
                * getResources().getDimension(
                        XuResUtil.getDimID(XuRemoteMainEntryActivity.this, "xu_text_small_font"));
    }

    /**
     * Joins language and country codes with an underscore: a Simplified Chinese locale in China
     * gives zh_CN. A locale with no country gives a string such as en_ that matches none of the
     * checks.
     */
    private String getLang() {
        Locale loc = Locale.getDefault();
        return loc.getLanguage() + "_" + loc.getCountry();
    }

    /**
     * Picks the control XML from the asset root by locale and parses it with a SAX handler that is
     * given this activity. zh_CN looks only for xu_game_control.xml; every other locale looks for
     * xu_game_control_en.xml and falls back to the Chinese file. It returns false only when
     * neither file exists; an IO, SAX or parser-setup error is printed and still returns true.
     */
    private boolean parserGameInfo() {
        int index = -1;
        AssetManager assets = getAssets();
        try {
            String[] files = assets.list("");
            for (int i = 0; i < files.length; i++) {
                // The locale is read again on every pass of the loop, so a locale change while the
                // loop runs could change which name is matched.
                if (getLang().equals("zh_CN")) {
                    if (files[i].equals("xu_game_control.xml")) {
                        index = i;
                        break;
                    }
                } else {
                    if (files[i].equals("xu_game_control_en.xml")) {
                        index = i;
                        break;
                    }
                }
            }
            // Fallback pass for non-Chinese locales that lack the English file; the directory is
            // listed again and only the Chinese file name is searched.
            if (!getLang().equals("zh_CN") && index == -1) {
                files = assets.list("");
                for (int i = 0; i < files.length; i++) {
                    if (files[i].equals("xu_game_control.xml")) {
                        index = i;
                        break;
                    }
                }
            }
            // index stays -1 only when neither pass found a match.
            if (index == -1)
                return false;
            // try-with-resources closes the asset stream after parsing, even when the parser
            // throws.
            try (InputStream assetFile = assets.open(files[index])) {
                XuGameRemoteControlHandler handler = new XuGameRemoteControlHandler(
                        XuRemoteMainEntryActivity.this);
                // A fresh factory and parser per call; the handler receives the document's events
                // as parse runs.
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xreader = sp.getXMLReader();
                xreader.setContentHandler(handler);
                InputSource is = new InputSource(assetFile);
                xreader.parse(is);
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
     * Each key callback adds a key image and a text label to mRelativeLayout; each call adds two
     * new views and nothing removes earlier ones, so a repeated callback stacks duplicates. Left
     * uses the same image as right, and its label is wrap-content, so the text starts at its x
     * position.
     */
    @Override
    public void onLeft(String text) {
        int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this, "xu_remote_left_w"));
        int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this, "xu_remote_left_h"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_left_x"));
        lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_left_y"));
        ImageView imv = new ImageView(XuRemoteMainEntryActivity.this);
        imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                "xu_remote_l_r"));
        imv.setScaleType(ImageView.ScaleType.FIT_XY);
        imv.setFocusable(false);
        mRelativeLayout.addView(imv, lp);
        // WRAP_CONTENT label: the text grows to the right from leftMargin.
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_left_text_x"));
        lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_left_text_y"));
        // Black serif text at the scaled small size, the same style that every key label uses.
        TextView txv = new TextView(XuRemoteMainEntryActivity.this);
        txv.setTextColor(Color.BLACK);
        txv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
        txv.setTypeface(Typeface.SERIF);
        txv.setText(text);
        mRelativeLayout.addView(txv, lp);
    }

    /**
     * Right shares the left image. Its label box is a fixed width taken from the back label
     * dimension, with right gravity, so text of any length ends at the same right edge.
     */
    @Override
    public void onRight(String text) {
        int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this, "xu_remote_right_w"));
        int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this, "xu_remote_right_h"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_right_x"));
        lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_right_y"));
        ImageView imv = new ImageView(XuRemoteMainEntryActivity.this);
        imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                "xu_remote_l_r"));
        imv.setScaleType(ImageView.ScaleType.FIT_XY);
        imv.setFocusable(false);
        mRelativeLayout.addView(imv, lp);
        // Width from xu_remote_back_text_w, shared by the right, down, enter and back labels, so
        // their right-aligned text lines up on one edge when their x positions match.
        lp = new RelativeLayout.LayoutParams(getSize(XuResUtil.getDimID(
                XuRemoteMainEntryActivity.this,
                "xu_remote_back_text_w")), RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_right_text_x"));
        lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_right_text_y"));
        TextView txv = new TextView(XuRemoteMainEntryActivity.this);
        txv.setTextColor(Color.BLACK);
        txv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
        txv.setTypeface(Typeface.SERIF);
        txv.setText(text);
        txv.setGravity(Gravity.RIGHT);
        mRelativeLayout.addView(txv, lp);
    }

    /**
     * Up uses a wrap-content label that starts at its x position, like left and menu.
     */
    @Override
    public void onUp(String text) {
        int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this, "xu_remote_up_w"));
        int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this, "xu_remote_up_h"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_up_x"));
        lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_up_y"));
        ImageView imv = new ImageView(XuRemoteMainEntryActivity.this);
        imv.setImageResource(XuResUtil
                .getDrawableID(XuRemoteMainEntryActivity.this, "xu_remote_up"));
        imv.setScaleType(ImageView.ScaleType.FIT_XY);
        imv.setFocusable(false);
        mRelativeLayout.addView(imv, lp);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_up_text_x"));
        lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_up_text_y"));
        TextView txv = new TextView(XuRemoteMainEntryActivity.this);
        txv.setTextColor(Color.BLACK);
        txv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
        txv.setTypeface(Typeface.SERIF);
        txv.setText(text);
        mRelativeLayout.addView(txv, lp);
    }

    /**
     * Down uses the fixed-width, right-aligned label box, like right, enter and back.
     */
    @Override
    public void onDown(String text) {
        int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this, "xu_remote_down_w"));
        int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this, "xu_remote_down_h"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_down_x"));
        lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_down_y"));
        ImageView imv = new ImageView(XuRemoteMainEntryActivity.this);
        imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                "xu_remote_down"));
        imv.setScaleType(ImageView.ScaleType.FIT_XY);
        imv.setFocusable(false);
        mRelativeLayout.addView(imv, lp);
        lp = new RelativeLayout.LayoutParams(getSize(XuResUtil.getDimID(
                XuRemoteMainEntryActivity.this,
                "xu_remote_back_text_w")), RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_down_text_x"));
        lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_down_text_y"));
        TextView txv = new TextView(XuRemoteMainEntryActivity.this);
        txv.setTextColor(Color.BLACK);
        txv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
        txv.setTypeface(Typeface.SERIF);
        txv.setText(text);
        txv.setGravity(Gravity.RIGHT);
        mRelativeLayout.addView(txv, lp);
    }

    /**
     * Enter uses the fixed-width, right-aligned label box.
     */
    @Override
    public void onEnter(String text) {
        int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_enter_w"));
        int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_enter_h"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_enter_x"));
        lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_enter_y"));
        ImageView imv = new ImageView(XuRemoteMainEntryActivity.this);
        imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                "xu_remote_enter"));
        imv.setScaleType(ImageView.ScaleType.FIT_XY);
        imv.setFocusable(false);
        mRelativeLayout.addView(imv, lp);
        lp = new RelativeLayout.LayoutParams(getSize(XuResUtil.getDimID(
                XuRemoteMainEntryActivity.this,
                "xu_remote_back_text_w")), RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_enter_text_x"));
        lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_enter_text_y"));
        TextView txv = new TextView(XuRemoteMainEntryActivity.this);
        txv.setTextColor(Color.BLACK);
        txv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
        txv.setTypeface(Typeface.SERIF);
        txv.setText(text);
        txv.setGravity(Gravity.RIGHT);
        mRelativeLayout.addView(txv, lp);
    }

    /**
     * Menu uses a wrap-content label, left-aligned at its x position.
     */
    @Override
    public void onMenu(String text) {
        int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_menu_w"));
        int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_menu_h"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_menu_x"));
        lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_menu_y"));
        ImageView imv = new ImageView(XuRemoteMainEntryActivity.this);
        imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                "xu_remote_menu"));
        imv.setScaleType(ImageView.ScaleType.FIT_XY);
        imv.setFocusable(false);
        mRelativeLayout.addView(imv, lp);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_menu_text_x"));
        lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_menu_text_y"));
        TextView txv = new TextView(XuRemoteMainEntryActivity.this);
        txv.setTextColor(Color.BLACK);
        txv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
        txv.setTypeface(Typeface.SERIF);
        txv.setText(text);
        mRelativeLayout.addView(txv, lp);
    }

    /**
     * Back uses the fixed-width, right-aligned label box whose width dimension the right, down and
     * enter labels share.
     */
    @Override
    public void onBack(String text) {
        int w = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this, "xu_remote_back_w"));
        int h = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this, "xu_remote_back_h"));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(w, h);
        lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_back_x"));
        lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_back_y"));
        ImageView imv = new ImageView(XuRemoteMainEntryActivity.this);
        imv.setImageResource(XuResUtil.getDrawableID(XuRemoteMainEntryActivity.this,
                "xu_remote_back"));
        imv.setScaleType(ImageView.ScaleType.FIT_XY);
        imv.setFocusable(false);
        mRelativeLayout.addView(imv, lp);
        lp = new RelativeLayout.LayoutParams(getSize(XuResUtil.getDimID(
                XuRemoteMainEntryActivity.this,
                "xu_remote_back_text_w")), RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_back_text_x"));
        lp.topMargin = getSize(XuResUtil.getDimID(XuRemoteMainEntryActivity.this,
                "xu_remote_back_text_y"));
        TextView txv = new TextView(XuRemoteMainEntryActivity.this);
        txv.setTextColor(Color.BLACK);
        txv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getSmallTextSize());
        txv.setTypeface(Typeface.SERIF);
        txv.setText(text);
        txv.setGravity(Gravity.RIGHT);
        mRelativeLayout.addView(txv, lp);
    }

    /**
     * Looks for activities in this package that handle the action gallero.action.origin.MAIN with
     * the default category. Each match is started and this activity finishes. If nothing matches,
     * nothing starts and this screen stays open.
     */
    private void startGame() {
        // With MATCH_DEFAULT_ONLY, only activities whose filter lists the default category are
        // returned, which is why the intent adds it.
        PackageManager pm = getPackageManager();
        Intent mainIntent = new Intent("gallero.action.origin.MAIN", null);
        mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // Sorting by display label fixes the order in which matches start when several exist.
        Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(pm));
        for (ResolveInfo reInfo : resolveInfos) {
            // Activities from other packages that answer the same action are skipped.
            if (reInfo.activityInfo.packageName.equals(getPackageName())) {
                Intent launchIntent = new Intent();
                launchIntent.setComponent(new ComponentName(getPackageName(), reInfo.activityInfo.name));
                startActivity(launchIntent);
                finish();
            }
        }
    }

    /**
     * When the splash is over, the screen was not opened from the menu, and extension mode (whose
     * icons take the touches) does not apply, any finger lift starts the game. The event is then
     * consumed and not passed to child views. Down and move events are still dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Defaults to true, so an ACTION_UP that starts the game reports the event as handled.
        boolean result = true;
        if (!isMenu && isLogoDone && !XuUtil.isExtension(XuRemoteMainEntryActivity.this)) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_UP:
                    startGame();
                    finish();
                    break;
                default:
                    result = super.dispatchTouchEvent(ev);
                    break;
            }
        } else
            result = super.dispatchTouchEvent(ev);
        return result;
    }

    /**
     * Key presses only pass through; all of this screen's key handling happens on release in
     * onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back always closes the screen. Menu closes it only when opened from the menu. Any other key
     * released after the splash starts the game unless opened from the menu or in extension mode,
     * whose icons are chosen by key. Before the splash ends, keys go to the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back and Menu are handled before the splash check, so Back closes the screen even while
        // the logo is still showing.
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK || (isMenu && keyCode == KeyEvent.KEYCODE_MENU)) {
            finish();
        } else {
            if (!isMenu && isLogoDone && !XuUtil.isExtension(XuRemoteMainEntryActivity.this)) {
                startGame();
                finish();
            } else
                result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * Moves the focus frame around the given view using its on-screen rectangle; only called in
     * extension mode, where mFocusView is set.
     */
    private void moveCursor(View v) {
        final Rect rect = new Rect();
        v.getGlobalVisibleRect(rect);
        // Brought to the front so the frame is drawn above the icon that onFocusChange just
        // raised.
        mFocusView.bringToFront();
        // The frame is 10% larger plus 30 px, centered on the view. Example: a 200x100 rect at
        // (100,50) gives left 75, top 30, width 250, height 140, a margin of 25 px left and right
        // and 20 px top and bottom.
        mFocusView.move(rect.left - rect.width() * 0.05f - 15, rect.top - rect.height() * 0.05f
                - 15, rect.width() * 1.1f + 30, rect.height() * 1.1f + 30);
    }

    /**
     * A new Animation is loaded each time, so views never share one running instance.
     */
    private Animation getFocusAnimation() {
        return AnimationUtils.loadAnimation(XuRemoteMainEntryActivity.this,
                XuResUtil.getAnimID(XuRemoteMainEntryActivity.this, "anim_item_focus"));
    }

    private Animation getUnFocusAnimation() {
        return AnimationUtils.loadAnimation(XuRemoteMainEntryActivity.this,
                XuResUtil.getAnimID(XuRemoteMainEntryActivity.this, "anim_item_unfocus"));
    }

    /**
     * Only mImvStart and mImvMore have this listener, so v is always one of the two icons.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // Raised first so the enlarging focus animation is not covered by the neighbour icon.
            v.bringToFront();
            v.startAnimation(getFocusAnimation());
            moveCursor(v);
        } else
            v.startAnimation(getUnFocusAnimation());
    }

    /**
     * The asset name must equal the target file name. An existing file is never overwritten and
     * counts as success; a failed copy deletes its partial file.
     */
    private boolean copyAsset(File file) {
        // Returns true for an existing file or a finished copy, false only when opening, reading
        // or writing threw.
        boolean result = true;
        if (file.exists())
            Log.d(TAG, file.getName() + " exist");
        else {
            Log.d(TAG, "Copy: " + file.getName());
            // Both streams are closed by try-with-resources before the catch block runs, so the
            // partial file is no longer open when it is deleted.
            try (InputStream in = getAssets().open(file.getName());
                    OutputStream out = new FileOutputStream(file)) {
                // Copies in 2048-byte chunks; the loop ends when read returns -1 at end of stream.
                byte[] buf = new byte[2048];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
            } catch (Exception e) {
                file.delete();
                result = false;
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns null when the copy failed.
     */
    private String copyApk() {
        // Target is <filesDir>/XuTvGame.apk; because copyAsset keeps any existing file, an older
        // copy at this path is reused as is.
        String apkPath = getApplicationContext().getFilesDir().getAbsolutePath() + File.separator
                + mApkName;
        return copyAsset(new File(apkPath)) ? apkPath : null;
    }

    /**
     * Launches the separate TV game package if it is installed. Otherwise, copies the APK bundled
     * in assets into the files directory and hands it to the package installer, unless the copy
     * failed.
     */
    private void startTvGame() {
        PackageManager pm = getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // sends control to the install branch below.
            pm.getPackageInfo("com.xu.xutvgame", PackageManager.GET_ACTIVITIES);
            Intent in = pm.getLaunchIntentForPackage("com.xu.xutvgame");
            // A package with no launchable activity raises ActivityNotFoundException, and
            // nothing starts.
            if (in == null) {
                throw new ActivityNotFoundException();
            }
            // NEW_TASK with RESET_TASK_IF_NEEDED starts the package in its own task, the way a
            // home launcher would.
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(in);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only when the package is missing; a failed copy returns null and the method
            // ends with nothing started.
            String apk = copyApk();
            Log.d(TAG, "apk: " + apk);
            if (apk == null)
                return;
            try {
                // The installer runs as another process and must be able to read the file from
                // this app's private directory; only this app may write it.
                Runtime.getRuntime().exec(new String[] { "chmod", "644", apk });
                // ACTION_VIEW with the package-archive MIME type asks the system to open the APK
                // in the package installer.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + apk),
                        "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Any view other than mImvStart, which in practice is mImvMore, goes to the separate game
        // package.
        if (v == mImvStart) {
            startGame();
        } else {
            startTvGame();
        }
    }

}
