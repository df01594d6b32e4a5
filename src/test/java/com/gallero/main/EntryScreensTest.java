package com.gallero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gallero.util.XuUtil;
import com.gallero.view.RoundImageView;

import host.Host;
import host.StandInGamepad;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralvelia.androidemu.gba.EmulatorActivity;

@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        StandInGamepad.register(host.app);
        // Without a network the startup-ad screen hands on to the game at once.
        for (NetworkInfo info : host.app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
    }

    private static int icons(View view) {
        int count = view instanceof RoundImageView && view.isFocusable() ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += icons(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    @Test
    public void launcherShowsHelpAfterSplashAndStartOpensGame() {
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity entry = host.start(launcher);
        assertEquals(XuMainEntryActivity.class, entry.getClass());
        host.press(KeyEvent.KEYCODE_BACK);
        assertTrue(host.texts().isEmpty());
        assertEquals(entry, host.top());
        host.waitSeconds(3);
        assertTrue(host.texts().contains("Confirm / talk"));
        assertEquals(2, icons(entry.getWindow().getDecorView()));
        host.press(KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(entry.isFinishing());
        assertEquals(EmulatorActivity.class, host.top().getClass());
    }

    @Test
    public void fromMenuSkipsSplashHasNoIconsAndMenuCloses() {
        Activity faq = host.start(new Intent(host.app, XuMainEntryActivity.class).putExtra("from_menu", true));
        assertTrue(host.texts().contains("Confirm / talk"));
        assertEquals(0, icons(faq.getWindow().getDecorView()));
        host.press(KeyEvent.KEYCODE_MENU);
        assertTrue(faq.isFinishing());
    }

    @Test
    public void justQuitStartOnlyCloses() {
        Activity game = host.start(EmulatorActivity.class);
        XuUtil.startXuMain(game);
        host.pump();
        assertEquals(XuMainEntryActivity.class, host.top().getClass());
        host.waitSeconds(3);
        host.press(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(game, host.top());
    }

    @Test
    public void remoteVariantStartsGameOnTouchAfterSplash() {
        Activity remote = host.start(XuRemoteMainEntryActivity.class);
        host.touch();
        assertFalse(remote.isFinishing());
        host.waitSeconds(3);
        assertTrue(host.texts().contains("Game menu"));
        host.touch();
        assertTrue(remote.isFinishing());
        assertEquals(EmulatorActivity.class, host.top().getClass());
    }
}
