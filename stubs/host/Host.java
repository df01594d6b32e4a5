/*
 * The Android host's part that Robolectric leaves out: a small activity stack that launches what
 * the app starts and closes what it finishes, and input as a TV box delivers it (keys from the
 * stand-in pad, axis motion, a tap), with the screen's texts and a screenshot. The start and the
 * tests drive the app through it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Top first; resumed holds the one activity that is resumed. */
    private final LinkedList<ActivityController<? extends Activity>> stack = new LinkedList<>();
    private ActivityController<? extends Activity> resumed;

    /** A TV box has no touch screen: its windows start out of touch mode. */
    public Host() {
        ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode",
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
    }

    /** Starts an activity as the launcher would, and runs what it starts. */
    public Activity start(Intent intent) {
        launch(intent);
        pump();
        return top();
    }

    public Activity start(Class<? extends Activity> activity) {
        return start(new Intent(app, activity));
    }

    /** The manifest meta-data that the package manager hands the app; a flag set here is read as if declared. */
    public Bundle metaData() {
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.getFirst().get();
    }

    /** The showing dialog of the activity on top, or null. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && owner(shown.get(i)) == top()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static Context owner(Dialog dialog) {
        Context context = dialog.getContext();
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) {
        String name;
        if (intent.getComponent() != null) {
            name = intent.getComponent().getClassName();
        } else {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null) {
                System.out.println("[host] nothing answers " + intent);
                return;
            }
            name = info.activityInfo.name;
        }
        ActivityController<? extends Activity> below = resumed;
        if (below != null) {
            below.pause();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
            resumed = null;
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.addFirst(controller);
            controller.setup();
            resumed = controller;
            surfaces(controller.get().getWindow().getDecorView(), true);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (below != null) {
            below.stop();
        }
    }

    /** The window manager creates each SurfaceView's surface with its window, and destroys it. */
    private static void surfaces(View view, boolean created) {
        if (view instanceof SurfaceView && Shadow.extract(view) instanceof ShadowSurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder =
                    ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                if (created) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
                } else {
                    callback.surfaceDestroyed(holder);
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                surfaces(((ViewGroup) view).getChildAt(i), created);
            }
        }
    }

    /** Runs the main looper, launches started activities and closes finished ones until quiet. */
    public void pump() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                launch(next);
                changed = true;
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
                if (!controller.get().isFinishing()) {
                    continue;
                }
                if (controller == resumed) {
                    controller.pause().stop();
                    resumed = null;
                }
                surfaces(controller.get().getWindow().getDecorView(), false);
                controller.destroy();
                stack.remove(controller);
                changed = true;
            }
            if (resumed == null && !stack.isEmpty()) {
                resumed = stack.getFirst();
                resumed.restart().start().resume();
            }
            if (!changed) {
                focusWindowOnTop();
                return;
            }
        }
    }

    /** The window on top has input focus, as the window manager gives it; the one below loses it. */
    private void focusWindowOnTop() {
        if (top() == null) {
            return;
        }
        View activityRoot = top().getWindow().getDecorView();
        View root = rootOnTop();
        if (root != activityRoot) {
            setWindowFocus(activityRoot, false);
        }
        setWindowFocus(root, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setWindowFocus(View root, boolean focus) {
        if (root.hasWindowFocus() == focus) {
            return;
        }
        Object impl = viewRootImpl(root);
        if (impl != null) {
            invoke(impl, "windowFocusChanged", boolean.class, focus);
        }
    }

    /** The window's ViewRootImpl, a hidden framework class reached by reflection. */
    private static Object viewRootImpl(View root) {
        return invoke(root, "getViewRootImpl", null, null);
    }

    /** Calls a public hidden method, with no argument when type is null. */
    private static Object invoke(Object target, String method, Class<?> type, Object argument) {
        try {
            return type == null ? target.getClass().getMethod(method).invoke(target)
                    : target.getClass().getMethod(method, type).invoke(target, argument);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Advances the clock, letting network threads answer in between. */
    public void waitSeconds(double seconds) {
        for (int step = 0; step < Math.round(seconds * 10); step++) {
            step(100);
        }
    }

    /** Lets 25 ms of real time pass for other threads, then moves the clock and runs what is due. */
    private void step(long clockMillis) {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(clockMillis));
        pump();
    }

    /**
     * Lets real time pass, at most ten seconds, until the condition holds, with the clock moving
     * 10 ms each 25 ms: for what other threads (the network, injected keys) hand to the main
     * thread, whatever the machine's speed.
     */
    public boolean waitFor(BooleanSupplier condition) {
        for (int step = 0; step < 400 && !condition.getAsBoolean(); step++) {
            step(10);
        }
        return condition.getAsBoolean();
    }

    /** Presses and releases a key on the stand-in pad. */
    public void press(int keyCode) {
        keyDown(keyCode);
        keyUp(keyCode);
    }

    private long downTime;

    /**
     * The system's fallback keys for pad buttons that the window leaves unhandled (the generic key
     * character map): A, X and START act as DPAD_CENTER, B and Y as BACK, SELECT as MENU.
     */
    private static int fallback(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_START:
                return KeyEvent.KEYCODE_DPAD_CENTER;
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_Y:
                return KeyEvent.KEYCODE_BACK;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return KeyEvent.KEYCODE_MENU;
            default:
                return KeyEvent.KEYCODE_UNKNOWN;
        }
    }

    private int fallenBack = KeyEvent.KEYCODE_UNKNOWN;

    public void keyDown(int keyCode) {
        downTime = SystemClock.uptimeMillis();
        KeyEvent down = StandInGamepad.key(KeyEvent.ACTION_DOWN, keyCode, downTime);
        fallenBack = KeyEvent.KEYCODE_UNKNOWN;
        if (fallback(keyCode) == KeyEvent.KEYCODE_UNKNOWN) {
            deliver(down);
        } else if (!rootOnTop().dispatchKeyEvent(down)) {
            pump();
            fallenBack = keyCode;
            deliver(StandInGamepad.key(KeyEvent.ACTION_DOWN, fallback(keyCode), downTime));
        } else {
            pump();
        }
    }

    public void keyUp(int keyCode) {
        if (fallenBack == keyCode) {
            deliver(StandInGamepad.key(KeyEvent.ACTION_UP, fallback(keyCode), downTime));
        } else if (fallback(keyCode) != KeyEvent.KEYCODE_UNKNOWN) {
            rootOnTop().dispatchKeyEvent(StandInGamepad.key(KeyEvent.ACTION_UP, keyCode, downTime));
            pump();
        } else {
            deliver(StandInGamepad.key(KeyEvent.ACTION_UP, keyCode, downTime));
        }
        fallenBack = KeyEvent.KEYCODE_UNKNOWN;
    }

    /** Sends one joystick motion with the axis at value. */
    public void axis(int axis, float value) {
        deliver(StandInGamepad.axis(axis, value));
    }

    /** Taps the centre of the screen. */
    public void touch() {
        View root = rootOnTop();
        float x = root.getWidth() / 2f;
        float y = root.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        deliver(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        deliver(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private View rootOnTop() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /**
     * Hands the event to the input pipeline of the window on top, as the system does: it leaves
     * touch mode for keys, moves focus with the D-pad and reaches the window's callback.
     */
    private void deliver(InputEvent event) {
        invoke(viewRootImpl(rootOnTop()), "dispatchInputEvent", InputEvent.class, event);
        pump();
    }

    /** The texts shown by the activity on top and any dialog over it. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), texts);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void animations(View view, Map<View, Animation> found) {
        if (view.getAnimation() != null) {
            found.put(view, view.getAnimation());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                animations(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Animations are drawn at the clock's time, as a frame would be. */
    private static void setDrawingTime(View root) {
        try {
            Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            Object info = attachInfo.get(root);
            Field time = info.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(info, SystemClock.uptimeMillis());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Draws the activity on top, and a dialog over it centred, into a PNG. A software draw ends
     * and drops finished view animations, which a device's screen capture does not: they are put
     * back, so that taking a screenshot changes nothing in the app.
     */
    public void screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Map<View, Animation> animations = new HashMap<>();
        animations(root, animations);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        setDrawingTime(root);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View view = dialog.getWindow().getDecorView();
            setDrawingTime(view);
            canvas.save();
            canvas.translate((root.getWidth() - view.getWidth()) / 2f, (root.getHeight() - view.getHeight()) / 2f);
            view.draw(canvas);
            canvas.restore();
        }
        for (Map.Entry<View, Animation> entry : animations.entrySet()) {
            if (entry.getKey().getAnimation() == null) {
                ReflectionHelpers.setField(entry.getKey(), "mCurrentAnimation", entry.getValue());
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
