/*
 * The host's input injection (part of the Android host that Robolectric leaves out):
 * Instrumentation.sendKeySync reaches InputManagerGlobal.injectInputEvent, which on a device hands
 * the event to the system's input dispatcher. Here it is posted to the main thread and delivered to
 * the window on top there; the caller waits for that, as INJECT_INPUT_EVENT_MODE_WAIT_FOR_FINISH
 * asks. Listed in robolectric.properties.
 */
package host;

import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;

@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class HostInputInjection extends ShadowInputManagerGlobal {
    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) throws InterruptedException {
        AtomicBoolean delivered = new AtomicBoolean();
        CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            delivered.set(ShadowUiAutomation.injectInputEvent(event));
            done.countDown();
        });
        return done.await(5, TimeUnit.SECONDS) && delivered.get();
    }
}
