/*
 * Runs ADActivity against AdServer, a loopback HTTP server that answers ad requests from
 * stubs/ads/ads.txt. The app reaches it through the JVM proxy properties, which setUp sets and
 * tearDown clears. The tests cover an ad image shown for its time before the game, a server that
 * cannot be reached, and a screen closed before its timer ends.
 */
package ralvelia.androidemu.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.widget.ImageView;

import host.AdServer;
import host.Host;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralvelia.androidemu.gba.GoldenSun.R;

@RunWith(RobolectricTestRunner.class)
public class StartupAdTest {
    private Host host;
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = new AdServer(new File("stubs/ads"));
        // The app's ad address is left as it is; requests reach this server through the proxy
        // properties.
        server.point();
    }

    @After
    public void tearDown() {
        server.stop();
        // Cleared so that later tests in the same JVM do not go through a stopped proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void adImageShowsForItsTimeThenGame() {
        Activity ad = host.start(ADActivity.class);
        ImageView image = ad.findViewById(R.id.ad_image);
        // The image arrives over a network thread, so it is polled for.
        assertTrue(host.waitFor(() -> image.getDrawable() != null));
        ImageView loading = ad.findViewById(R.id.loading);
        // Records which resource the loading image was made from, and expects a different one
        // after two seconds.
        int progress = shadowOf(loading.getDrawable()).getCreatedFromResId();
        host.waitSeconds(2);
        assertTrue(shadowOf(loading.getDrawable()).getCreatedFromResId() != progress);
        assertEquals(ad, host.top());
        host.waitSeconds(3);
        assertEquals(EmulatorActivity.class, host.top().getClass());
        // The ad id is stored in the adinfo preferences once the game is on.
        assertEquals(3, host.app.getSharedPreferences("adinfo", Context.MODE_PRIVATE).getInt("lastADID", 0));
    }

    @Test
    public void unreachableServerGoesToGameOnNextTick() {
        // Stopped before the screen starts, so the ad request fails.
        server.stop();
        long start = SystemClock.uptimeMillis();
        host.start(ADActivity.class);
        // The failed request sets the wait to zero ticks: the game comes on the tick after it
        // (at once when it fails before the first tick), before the default four ticks are up.
        assertTrue(host.waitFor(() -> host.top() instanceof EmulatorActivity));
        // The limit is in clock time, which is under the default four ticks.
        assertTrue(SystemClock.uptimeMillis() - start < 3000);
    }

    @Test
    public void screenClosedBeforeItsTimerEndsStopsTheTimer() {
        Activity ad = host.start(ADActivity.class);
        // Closed from outside, as the system may do, while the ad is still loading.
        ad.finish();
        host.pump();
        host.waitSeconds(5);
        assertNull(host.top());
    }
}
