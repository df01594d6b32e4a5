/*
 * The start's session inside the Robolectric sandbox. Input lines: a key name (BUTTON_A,
 * DPAD_RIGHT, BACK, MENU, ...) is pressed and released on the stand-in pad; "hold KEY" and
 * "release KEY" press or release it alone; "wait N" advances the clock N seconds; "touch" taps the
 * screen centre; "axis NAME VALUE" moves a pad axis (GAS, BRAKE, X, ...). After each line it
 * prints the activity on top, the texts it and any dialog show, the core's state, and saves a
 * screenshot under target/start/.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import ralvelia.androidemu.ShadowEmulator;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSession {
    private int step;
    private String lastToast;

    @Test
    public void run() throws Exception {
        Host host = new Host();
        StandInGamepad.register(host.app);
        String name = System.getProperty("start.activity", "");
        Intent intent = name.isEmpty()
                ? host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName())
                : new Intent().setClassName(host.app, name);
        host.start(intent);
        report(host, "start");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+");
            switch (words[0]) {
                case "wait":
                    host.waitSeconds(Double.parseDouble(words[1]));
                    break;
                case "touch":
                    host.touch();
                    break;
                case "axis":
                    host.axis(MotionEvent.class.getField("AXIS_" + words[1]).getInt(null),
                            Float.parseFloat(words[2]));
                    break;
                case "hold":
                    host.keyDown(keyCode(words[1]));
                    break;
                case "release":
                    host.keyUp(keyCode(words[1]));
                    break;
                default:
                    host.press(keyCode(words[0]));
                    break;
            }
            report(host, line);
            if (host.top() == null) {
                System.out.println("(no activity left)");
                return;
            }
        }
    }

    private static int keyCode(String name) throws ReflectiveOperationException {
        return KeyEvent.class.getField("KEYCODE_" + name).getInt(null);
    }

    private void report(Host host, String line) throws Exception {
        Activity top = host.top();
        System.out.println("== " + line);
        System.out.println("top: " + (top == null ? "(none)" : top.getClass().getName()));
        if (host.dialog() != null) {
            System.out.println("dialog: open");
        }
        System.out.println("texts: " + host.texts());
        View focus = top == null ? null : top.getWindow().getDecorView().findFocus();
        if (focus != null) {
            int[] at = new int[2];
            focus.getLocationOnScreen(at);
            System.out.println("focus: " + focus.getClass().getSimpleName() + " at " + at[0] + "," + at[1]);
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
            lastToast = toast;
        }
        if (ShadowEmulator.core() != null) {
            System.out.println("core: " + ShadowEmulator.core().describe());
        }
        if (top != null) {
            File shot = new File(String.format("target/start/%02d.png", step++));
            host.screenshot(shot);
            System.out.println("screenshot: " + shot);
        }
    }
}
