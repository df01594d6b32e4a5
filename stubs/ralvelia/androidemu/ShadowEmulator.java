/*
 * STAND-IN for the native emulator core (a whole engine, not rebuilt here). A Robolectric shadow
 * of Emulator, listed in robolectric.properties: it takes every native call, loads a readable ROM
 * file, keeps the key bits, pause state and surface, and reports each call on stdout. Nothing is
 * emulated.
 */
package ralvelia.androidemu;

import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@Implements(Emulator.class)
public class ShadowEmulator {
    public String romName;
    public int keyStates;
    public boolean paused;
    public SurfaceHolder surface;
    public int[] surfaceRegion;

    /** The shadow of the one Emulator, or null before createInstance. */
    public static ShadowEmulator core() {
        Emulator emulator = Emulator.getInstance();
        return emulator == null ? null : (ShadowEmulator) Shadow.extract(emulator);
    }

    @Resetter
    public static void clearInstance() {
        ReflectionHelpers.setStaticField(Emulator.class, "emulator", null);
        ReflectionHelpers.setStaticField(Emulator.class, "engineLib", null);
    }

    private static void report(String call) {
        System.out.println("[core] " + call);
    }

    @Implementation
    protected static boolean loadEngine(String libdir, String libname, String savedir) {
        report("loadEngine " + libname + " saves=" + savedir);
        return true;
    }

    @Implementation
    protected boolean initialize(String libdir, int androidVersion) {
        report("initialize api=" + androidVersion);
        return true;
    }

    @Implementation
    protected void nativeRun() {
        report("run");
    }

    @Implementation
    protected boolean nativeLoadROM(String fileName) {
        File rom = new File(fileName);
        boolean loaded = rom.canRead() && rom.length() > 0;
        if (loaded) {
            romName = rom.getName();
        }
        report("loadROM " + fileName + " -> " + loaded);
        return loaded;
    }

    @Implementation
    protected void nativeUnloadROM() {
        report("unloadROM " + romName);
        romName = null;
    }

    @Implementation
    protected void setKeyStates(int keys) {
        keyStates = keys;
        report(String.format("setKeyStates 0x%04x", keys));
    }

    @Implementation
    protected void pause() {
        paused = true;
        report("pause");
    }

    @Implementation
    protected void resume() {
        paused = false;
        report("resume");
    }

    @Implementation
    protected void reset() {
        keyStates = 0;
        report("reset");
    }

    @Implementation
    protected void setSurface(SurfaceHolder holder) {
        surface = holder;
        report("setSurface " + (holder != null));
    }

    @Implementation
    protected void setSurfaceRegion(int x, int y, int width, int height) {
        surfaceRegion = new int[] {x, y, width, height};
        report("setSurfaceRegion " + x + "," + y + " " + width + "x" + height);
    }

    @Implementation
    protected int getVideoWidth() {
        return 240;
    }

    @Implementation
    protected int getVideoHeight() {
        return 160;
    }

    @Implementation
    protected boolean saveState(String fileName) {
        String state = "rom=" + romName + "\nkeys=" + keyStates + "\npaused=" + paused + "\n";
        try {
            Files.write(new File(fileName).toPath(), state.getBytes(StandardCharsets.UTF_8));
            report("saveState " + fileName);
            return true;
        } catch (IOException e) {
            report("saveState " + fileName + " failed: " + e);
            return false;
        }
    }

    @Implementation
    protected boolean loadState(String fileName) {
        try {
            for (String line : Files.readAllLines(new File(fileName).toPath(), StandardCharsets.UTF_8)) {
                String value = line.substring(line.indexOf('=') + 1);
                if (line.startsWith("rom=")) {
                    romName = value.equals("null") ? null : value;
                } else if (line.startsWith("keys=")) {
                    keyStates = Integer.parseInt(value);
                } else if (line.startsWith("paused=")) {
                    paused = Boolean.parseBoolean(value);
                }
            }
            report("loadState " + fileName);
            return true;
        } catch (IOException | RuntimeException e) {
            report("loadState " + fileName + " failed: " + e);
            return false;
        }
    }

    /** One line for the start: what the core holds now. */
    public String describe() {
        return String.format("rom=%s keys=0x%04x paused=%s surface=%s", romName, keyStates, paused,
                surface != null);
    }
}
