/*
 * Checks EmulatorActivity against the core state that ShadowEmulator records. The tests cover the
 * ROM name and surface after start, the key bits sent for held keys, the in-game menu's three
 * entries and what each opens, and the path taken when the ROM fails to load.
 */
package ralvelia.androidemu.gba;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.gallero.gamepad.XuGamepadListActivity;
import com.gallero.main.XuMainEntryActivity;

import host.Host;
import host.StandInGamepad;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ralvelia.androidemu.ShadowEmulator;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        StandInGamepad.register(host.app);
    }

    @Test
    public void gameLoadsRomAndPassesHeldKeysAsCoreBits() {
        host.start(EmulatorActivity.class);
        ShadowEmulator core = ShadowEmulator.core();
        assertEquals("game.gba", core.romName);
        // Host calls surfaceCreated when the window is set up, so the core already has a surface.
        assertTrue(core.surface != null);
        host.keyDown(KeyEvent.KEYCODE_BUTTON_A);
        host.keyDown(KeyEvent.KEYCODE_DPAD_UP);
        // A and UP held together give one combined value, which must come back unchanged after the
        // X press.
        assertEquals(0x0041, core.keyStates);
        // X shares A's bit: releasing X keeps it while A is held.
        host.press(KeyEvent.KEYCODE_BUTTON_X);
        assertEquals(0x0041, core.keyStates);
        host.keyUp(KeyEvent.KEYCODE_BUTTON_A);
        host.keyUp(KeyEvent.KEYCODE_DPAD_UP);
        // With both keys up the held set is empty, so the OR is 0.
        assertEquals(0, core.keyStates);
    }

    @Test
    public void menuClosesOnPadBAndQuitUnloadsRomAndEndsGame() {
        host.start(EmulatorActivity.class);
        host.press(KeyEvent.KEYCODE_MENU);
        assertTrue(host.texts().containsAll(java.util.Arrays.asList("Help", "Pair gamepad", "Quit game")));
        // B closes the menu dialog.
        host.press(KeyEvent.KEYCODE_BUTTON_B);
        assertNull(host.dialog());
        host.press(KeyEvent.KEYCODE_MENU);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        // Two DOWNs then CENTER pick Quit game. quitGame unloads the ROM and finishes, leaving no
        // activity and no ROM name.
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertNull(host.top());
        assertNull(ShadowEmulator.core().romName);
    }

    @Test
    public void menuHelpOpensEntryHelpAndPairOpensGamepadList() {
        host.start(EmulatorActivity.class);
        host.press(KeyEvent.KEYCODE_MENU);
        host.press(KeyEvent.KEYCODE_DPAD_UP);
        host.press(KeyEvent.KEYCODE_DPAD_UP);
        // Two UPs then CENTER pick Help, which opens the entry screen with from_menu set.
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(XuMainEntryActivity.class, host.top().getClass());
        assertTrue(host.top().getIntent().getBooleanExtra("from_menu", false));
        host.press(KeyEvent.KEYCODE_BACK);
        host.press(KeyEvent.KEYCODE_DPAD_DOWN);
        // After BACK closes help, DOWN then CENTER pick Pair gamepad.
        host.press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(XuGamepadListActivity.class, host.top().getClass());
    }

    @Test
    public void romThatFailsToLoadShowsMessageAndEndsScreen() throws Exception {
        // An empty ROM file is kept in place of the asset, and the core refuses it.
        assertTrue(new File(host.app.getFilesDir(), "game.gba").createNewFile());
        // onCreate shows the load_rom_failed toast and finishes before the menu is built, and Host
        // then closes the screen.
        host.start(EmulatorActivity.class);
        assertEquals(host.app.getString(ralvelia.androidemu.gba.GoldenSun.R.string.load_rom_failed),
                ShadowToast.getTextOfLatestToast());
        assertNull(host.top());
    }
}
