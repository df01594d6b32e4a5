package com.gallero.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import host.Host;
import host.StandInGamepad;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EntryScreensTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        StandInGamepad.register(host.app);
    }

    @Test
    public void launcherFromManifestShowsHelpCaptionsAfterSplash() {
        Intent launcher = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Activity entry = host.start(launcher);
        assertEquals(XuMainEntryActivity.class, entry.getClass());
        assertTrue(host.texts().isEmpty());
        host.waitSeconds(3.5);
        assertTrue(host.texts().contains("Confirm / talk"));
    }
}
