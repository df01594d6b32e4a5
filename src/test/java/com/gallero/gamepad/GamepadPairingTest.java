/*
 * Drives the gamepad list and pairing screens through Host with a registered StandInGamepad, then
 * checks the resulting key map two ways: as the XML text XuSaxGamePadParser writes, and as the
 * GAMEPAD_* bits the emulator core receives in game. setUp gives each test a fresh Host and a
 * registered pad. openPairing brings a pairing screen past its type choice, and savedPad builds a
 * pad with A bound to BUTTON_1 and L1 bound to the GAS axis. Key maps are arrays indexed by
 * XuKeyType ordinal.
 */
package com.gallero.gamepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.input.InputManager;
import android.os.Environment;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import host.Host;
import host.StandInGamepad;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ralvelia.androidemu.Emulator;
import ralvelia.androidemu.ShadowEmulator;
import ralvelia.androidemu.gba.EmulatorActivity;

@RunWith(RobolectricTestRunner.class)
public class GamepadPairingTest {
    /**
     * Rebuilt in setUp for every test, so no activity stack carries over from one test to the
     * next.
     */
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        // The pad is registered before any screen starts; listWithoutPadShowsWarning unregisters
        // it to get the empty list.
        StandInGamepad.register(host.app);
    }

    /**
     * Each code becomes a full down and up through Host, which pumps the app until quiet after
     * each event, so the keys take effect in order.
     */
    private void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            host.press(keyCode);
        }
    }

    /** From the list: A on the pad's row, then the gamepad type. */
    private XuPairActivity openPairing() {
        host.start(XuGamepadListActivity.class);
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        // Taken from the top before the type keys are pressed, so the caller gets the screen those
        // keys went to.
        XuPairActivity pair = (XuPairActivity) host.top();
        // LEFT then CENTER picks the gamepad type; after that, listToPairingToSavedMap expects the
        // first key prompt.
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        return pair;
    }

    private XuGamepad savedPad() {
        Vector<InputDevice> devices = new Vector<>(Arrays.asList(InputDevice.getDevice(StandInGamepad.ID)));
        XuGamepad pad = new XuGamepad(devices);
        pad.pXuKeyMap[XuKeyType.A.ordinal()] = KeyEvent.KEYCODE_BUTTON_1;
        // An axis binding: pXuKeyMap holds the negated axis and pXuM2KMap the axis itself.
        // monitorAppliesSavedMapInGame expects a full GAS trigger to act as L1.
        pad.pXuKeyMap[XuKeyType.L1.ordinal()] = -MotionEvent.AXIS_GAS;
        pad.pXuM2KMap[XuKeyType.L1.ordinal()] = MotionEvent.AXIS_GAS;
        return pad;
    }

    @Test
    public void listToPairingToSavedMap() throws Exception {
        Activity list = host.start(XuGamepadListActivity.class);
        assertTrue(host.texts().containsAll(Arrays.asList("1P", StandInGamepad.NAME, "Not paired")));
        host.press(KeyEvent.KEYCODE_BUTTON_1);
        // Reflection reaches the list adapter's rows to check that a key from the pad makes the
        // first row's point marker visible.
        List<?> rows = ReflectionHelpers.getField(ReflectionHelpers.getField(list, "mAdpter"), "mHandleItems");
        View point = ReflectionHelpers.getField(rows.get(0), "mImvPoint");
        assertEquals(View.VISIBLE, point.getVisibility());

        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(host.texts().contains("Choose your controller type"));
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.texts().contains("Press the button for: A (confirm)"));
        // Eight distinct keys answer the eight prompts in order, so the save question follows the
        // last one.
        press(KeyEvent.KEYCODE_BUTTON_1, KeyEvent.KEYCODE_BUTTON_2, KeyEvent.KEYCODE_BUTTON_3,
                KeyEvent.KEYCODE_BUTTON_4, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1,
                KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START);
        assertTrue(host.texts().contains("Save this button mapping?"));
        press(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_CENTER);

        // Confirming the save ends pairing and returns to the same list instance, which now shows
        // the pad as Paired.
        assertEquals(list, host.top());
        assertTrue(host.texts().contains("Paired"));
        // The saved file is read as plain text: each key type is an attribute holding a key code,
        // A from the first press and START from the eighth.
        String saved = new String(Files.readAllBytes(new XuSaxGamePadParser(host.app).getFile().toPath()));
        assertTrue(saved.contains(" A=\"" + KeyEvent.KEYCODE_BUTTON_1 + "\""));
        assertTrue(saved.contains(" START=\"" + KeyEvent.KEYCODE_BUTTON_START + "\""));
    }

    @Test
    public void listWithoutPadShowsWarning() {
        // Unregistered before the list starts, so the list is built with no pad present.
        StandInGamepad.unregister(host.app);
        host.start(XuGamepadListActivity.class);
        assertEquals(Arrays.asList("No gamepad is connected. Connect one to pair it."), host.texts());
    }

    @Test
    public void monitorAppliesSavedMapInGame() {
        new XuSaxGamePadParser(host.app).serialize(savedPad());
        host.start(EmulatorActivity.class);
        ShadowEmulator core = ShadowEmulator.core();
        // BUTTON_1 is not handled by EmulatorActivity.getKeyBit, so GAMEPAD_A can only come from
        // the saved map turning it into BUTTON_A.
        host.keyDown(KeyEvent.KEYCODE_BUTTON_1);
        assertEquals(Emulator.GAMEPAD_A, core.keyStates);
        host.keyUp(KeyEvent.KEYCODE_BUTTON_1);
        // A full GAS trigger bound to L1 arrives as an L1 press and release.
        host.axis(MotionEvent.AXIS_GAS, 1f);
        // The trigger's key reaches the main thread later, not within deliver, so the state is
        // polled with waitFor.
        assertTrue(host.waitFor(() -> core.keyStates == Emulator.GAMEPAD_TL));
        host.axis(MotionEvent.AXIS_GAS, 0f);
        assertTrue(host.waitFor(() -> core.keyStates == 0));
    }

    @Test
    public void parserRoundTripAndLocalConfig() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        XuGamepad pad = savedPad();
        new XuSaxGamePadParser(host.app).serialize(pad);
        ArrayList<XuGamepad> read = new XuSaxGamePadParser(host.app).parser();
        assertEquals(1, read.size());
        XuGamepad back = read.get(0);
        // The entry read back must be paired and must match the written pad, with both maps equal
        // slot for slot.
        assertTrue(back.isPaired() && back.equalsM(pad));
        assertEquals(Arrays.toString(pad.pXuKeyMap), Arrays.toString(back.pXuKeyMap));
        assertEquals(Arrays.toString(pad.pXuM2KMap), Arrays.toString(back.pXuM2KMap));

        // Local-config mode writes the files dir copy, which also takes the external entries.
        host.metaData().putBoolean("XU_USE_LOCAL_CONFIG", true);
        // Built after the flag is set, so this parser is the one in local-config mode.
        XuSaxGamePadParser local = new XuSaxGamePadParser(host.app);
        assertNotEquals(local.getFile(), local.getLocalFile());
        XuGamepad second = savedPad();
        // Serial 1 makes this a second entry beside the first rather than a replacement for it.
        second.setSerial(1);
        local.serialize(second);
        assertTrue(local.getLocalFile().exists());
        assertEquals(2, new XuSaxGamePadParser(host.app).parser().size());
    }

    @Test
    public void savingOverADamagedMapsFileKeepsTheEntriesItCanRead() throws Exception {
        XuSaxGamePadParser parser = new XuSaxGamePadParser(host.app);
        parser.serialize(savedPad());
        File file = parser.getFile();
        // A key name from another version, then the file cut short after the first entry.
        String saved = new String(Files.readAllBytes(file.toPath()));
        // TURBO is put in front of A, and the closing tag becomes an unfinished element, so the
        // file no longer parses to its end.
        Files.write(file.toPath(), saved.replace(" A=\"", " TURBO=\"3\" A=\"")
                .replace("</gamepads>", "<gamepad name=\"cut").getBytes());
        XuGamepad second = savedPad();
        second.setSerial(1);
        new XuSaxGamePadParser(host.app).serialize(second);
        ArrayList<XuGamepad> read = new XuSaxGamePadParser(host.app).parser();
        // The save keeps the readable first entry and adds the new one; the cut entry is not
        // counted.
        assertEquals(2, read.size());
        assertEquals(0, read.get(0).getSerial());
        // The unknown TURBO attribute does not cost the first entry its A binding.
        assertEquals(KeyEvent.KEYCODE_BUTTON_1, read.get(0).pXuKeyMap[XuKeyType.A.ordinal()]);
    }

    @Test
    public void duplicateKeyLeavesItsSlotAndUnboundSlotsAreRevisited() {
        XuPairActivity pair = openPairing();
        XuGamepad pad = ReflectionHelpers.getField(pair, "mGamePad");
        press(KeyEvent.KEYCODE_BUTTON_1, KeyEvent.KEYCODE_BUTTON_2, KeyEvent.KEYCODE_BUTTON_1);
        // The third prompt takes BUTTON_1 away from A, leaving -1 in A's slot.
        assertEquals(-1, pad.pXuKeyMap[XuKeyType.A.ordinal()]);
        assertEquals(KeyEvent.KEYCODE_BUTTON_1, pad.pXuKeyMap[XuKeyType.X.ordinal()]);
        // D-pad and MENU keys are never bound.
        press(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_MENU);
        assertTrue(host.texts().contains("Press the button for: Y (party menu)"));
        // With the 8-prompt script the first pass skips select and start.
        press(KeyEvent.KEYCODE_BUTTON_4, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1);
        // After the sixth prompt the pass goes back to the unbound A slot instead of going on to
        // Select.
        assertTrue(host.texts().contains("Press the button for: A (confirm)"));
        press(KeyEvent.KEYCODE_BUTTON_3);
        assertTrue(host.texts().contains("Press the button for: Select (map)"));
        // Binding A moves on to Select; the save question is not asked while slots are still open.
        assertFalse(host.texts().contains("Save this button mapping?"));
    }

    @Test
    public void scriptOfEightPromptsOffersGamepadAndSixKeyJoystick() {
        host.start(XuGamepadListActivity.class);
        press(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        XuPairActivity pair = (XuPairActivity) host.top();
        // The type chooser shows two type images.
        assertEquals(2, ((Object[]) ReflectionHelpers.getField(pair, "mImvCnt")).length);
        // RIGHT picks the second type, which still gives eight key images and starts at the A
        // prompt.
        press(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(8, ((Object[]) ReflectionHelpers.getField(pair, "mImageBtns")).length);
        assertTrue(host.texts().contains("Press the button for: A (confirm)"));
    }

    @Test
    public void padGoingAwayClosesPairing() {
        XuPairActivity pair = openPairing();
        // The device is removed before the listener is called, so the screen sees no pad when it
        // checks.
        StandInGamepad.unregister(host.app);
        InputManager.InputDeviceListener listener = ReflectionHelpers.getField(pair, "mInputManagerListner");
        // The screen's own device listener is called directly with the pad's id; the pump that
        // follows runs what it posts.
        listener.onInputDeviceRemoved(StandInGamepad.ID);
        host.pump();
        assertTrue(pair.isFinishing());
    }
}
