package ralvelia.androidemu.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import host.AdServer;
import host.Host;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import ralvelia.androidemu.gba.GoldenSun.R;

@RunWith(RobolectricTestRunner.class)
public class StartupAdTest {
    private Host host;
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new AdServer(new File("stubs/ads"));
        server.point();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void adImageShowsForItsTimeThenGame() {
        Activity ad = host.start(ADActivity.class);
        ImageView image = ad.findViewById(R.id.ad_image);
        assertTrue(host.waitFor(() -> image.getDrawable() != null));
        ImageView loading = ad.findViewById(R.id.loading);
        int progress = shadowOf(loading.getDrawable()).getCreatedFromResId();
        host.waitSeconds(2);
        assertTrue(shadowOf(loading.getDrawable()).getCreatedFromResId() != progress);
        assertEquals(ad, host.top());
        host.waitSeconds(3);
        assertEquals(EmulatorActivity.class, host.top().getClass());
        assertEquals(3, host.app.getSharedPreferences("adinfo", Context.MODE_PRIVATE).getInt("lastADID", 0));
    }

    @Test
    public void unreachableServerGoesToGameOnNextTick() {
        server.stop();
        Activity ad = host.start(ADActivity.class);
        // The failed request sets the wait to zero ticks.
        assertTrue(host.waitFor(() -> (int) ReflectionHelpers.getField(ad, "mWaitTime") == 0));
        host.waitSeconds(1);
        assertTrue(ad.isFinishing());
        assertEquals(EmulatorActivity.class, host.top().getClass());
        assertNull(((ImageView) ad.findViewById(R.id.ad_image)).getDrawable());
    }
}
