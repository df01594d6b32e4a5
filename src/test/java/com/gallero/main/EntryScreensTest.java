/*
 * Drives the entry and help screens, XuMainEntryActivity and XuRemoteMainEntryActivity, through
 * Host. The tests cover splash timing, the help texts, and the focusable RoundImageView icons that
 * icons() counts. They also cover extension mode, where the "more" icon either starts the
 * companion game or hands its APK to the installer. Every network is marked disconnected in setUp,
 * so no test waits on the startup-ad screen. The install path is checked through the POSIX
 * permissions of the APK in the files dir.
 */
package com.gallero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.gallero.util.XuUtil;
import com.gallero.view.RoundImageView;

import host.Host;
import host.StandInGamepad;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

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

    /** Extension mode: a start and a "more" icon, chosen by key, instead of the plain help page. */
    private void extensionMode() {
        // Written into the meta-data the package manager hands the app, so both flags must be set
        // before a screen starts.
        host.metaData().putBoolean("XU_EXTENSION", true);
        host.metaData().putBoolean("XU_GAMEPAD_PAIR", false);
    }

    /** The companion game's APK, as an earlier copy left it in the files dir: private. */
    private File companionApk() throws Exception {
        File apk = new File(host.app.getFilesDir(), "XuTvGame.apk");
        Files.write(apk.toPath(), new byte[] { 'P', 'K' });
        // Owner-only permissions, so OTHERS_READ can only appear if the app widens them.
        Files.setPosixFilePermissions(apk.toPath(), PosixFilePermissions.fromString("rw-------"));
        return apk;
    }

    /** Presses "more" and waits for the chmod that readies the APK for the installer. */
    private Set<PosixFilePermission> moreHandsToInstaller(File apk) throws Exception {
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // CENTER acts on the focused icon. The permission change need not happen within the press,
        // so it is polled for up to ten seconds of real time.
        assertTrue(host.waitFor(() -> perms(apk).contains(PosixFilePermission.OTHERS_READ)));
        return perms(apk);
    }

    private static Set<PosixFilePermission> perms(File file) {
        try {
            // The checked IOException is wrapped because the BooleanSupplier lambda in
            // moreHandsToInstaller cannot throw it.
            return Files.getPosixFilePermissions(file.toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int icons(View view) {
        // Only focusable RoundImageViews count as icons; the walk goes down through every
        // ViewGroup.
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
        // BACK during the splash is ignored: the entry stays on top and shows no text yet.
        host.press(KeyEvent.KEYCODE_BACK);
        assertTrue(host.texts().isEmpty());
        assertEquals(entry, host.top());
        // Three seconds of clock end the splash, and the help page then shows its texts and two
        // icons.
        host.waitSeconds(3);
        assertTrue(host.texts().contains("Confirm / talk"));
        assertEquals(2, icons(entry.getWindow().getDecorView()));
        host.press(KeyEvent.KEYCODE_BUTTON_A);
        // A closes the entry and opens the game.
        assertTrue(entry.isFinishing());
        assertEquals(EmulatorActivity.class, host.top().getClass());
    }

    @Test
    public void fromMenuSkipsSplashHasNoIconsAndMenuCloses() {
        // Opened from the menu, the help page skips the splash and shows its texts at once,
        // without icons.
        Activity faq = host.start(new Intent(host.app, XuMainEntryActivity.class).putExtra("from_menu", true));
        assertTrue(host.texts().contains("Confirm / talk"));
        assertEquals(0, icons(faq.getWindow().getDecorView()));
        host.press(KeyEvent.KEYCODE_MENU);
        assertTrue(faq.isFinishing());
    }

    @Test
    public void justQuitStartOnlyCloses() {
        Activity game = host.start(EmulatorActivity.class);
        // Opens the entry screen over a running game.
        XuUtil.startXuMain(game);
        host.pump();
        assertEquals(XuMainEntryActivity.class, host.top().getClass());
        host.waitSeconds(3);
        host.press(KeyEvent.KEYCODE_BUTTON_A);
        // A after the splash only closes the entry, so the same game instance is on top again and
        // no new game starts.
        assertEquals(game, host.top());
    }

    @Test
    public void remoteVariantStartsGameOnTouchAfterSplash() {
        Activity remote = host.start(XuRemoteMainEntryActivity.class);
        // A tap during the splash does nothing.
        host.touch();
        assertFalse(remote.isFinishing());
        host.waitSeconds(3);
        assertTrue(host.texts().contains("Game menu"));
        host.touch();
        // A tap after the splash closes the remote entry and opens the game.
        assertTrue(remote.isFinishing());
        assertEquals(EmulatorActivity.class, host.top().getClass());
    }

    @Test
    public void extensionMoreIconStartsNothingForUnlaunchableCompanionElseInstallsItReadOnly() throws Exception {
        extensionMode();
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.xu.xutvgame";
        // Installed with no launch intent, so "more" has nothing to start.
        shadowOf(host.app.getPackageManager()).installPackage(companion);
        Activity entry = host.start(XuMainEntryActivity.class);
        host.waitSeconds(3);
        assertEquals(2, icons(entry.getWindow().getDecorView()));
        // D-pad keys move between the icons instead of starting the game.
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(entry.isFinishing());
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        // CENTER on the "more" icon that RIGHT focused neither closes the entry nor opens another
        // screen.
        assertEquals(entry, host.top());

        // With the companion removed and its APK in the files dir, "more" takes the install path.
        shadowOf(host.app.getPackageManager()).deletePackage("com.xu.xutvgame");
        File apk = companionApk();
        // The APK becomes world-readable but not world-writable.
        assertFalse(moreHandsToInstaller(apk).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void remoteExtensionKeysChooseIconsAndMoreInstallsCompanionReadOnly() throws Exception {
        extensionMode();
        File apk = companionApk();
        Activity remote = host.start(XuRemoteMainEntryActivity.class);
        host.waitSeconds(3);
        host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(remote.isFinishing());
        // With no companion installed, the remote variant's "more" takes the install path too, and
        // the remote screen stays on top.
        assertFalse(moreHandsToInstaller(apk).contains(PosixFilePermission.OTHERS_WRITE));
        assertEquals(remote, host.top());
    }

    @Test
    public void iconKeepsABitmapSetTwice() {
        RoundImageView icon = new RoundImageView(host.app);
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        icon.setImageBitmap(bitmap);
        icon.setImageBitmap(bitmap);
        // Setting the same bitmap a second time must not recycle it.
        assertFalse(bitmap.isRecycled());
    }
}
