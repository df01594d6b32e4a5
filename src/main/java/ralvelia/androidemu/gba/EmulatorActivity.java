package ralvelia.androidemu.gba;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.gallero.gamepad.XuBaseGamepadActivity;
import com.gallero.menu.XuMenu;
import com.gallero.util.XuUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import ralvelia.androidemu.Emulator;
import ralvelia.androidemu.gba.GoldenSun.R;

/**
 * Game screen: runs the ROM on the emulator core, draws it on the SurfaceView and passes the held
 * keys to the core as its GAMEPAD_* bits. MENU opens the in-game menu.
 */
public class EmulatorActivity extends XuBaseGamepadActivity implements SurfaceHolder.Callback
{
	/**
	 * Asset name of the ROM, also its file name in the files dir.
	 */
	private static final String ROM_NAME = "game.gba";
	private Emulator mEmulator;
	private XuMenu mMenu;
	private final Set<Integer> mHeldKeys = new HashSet<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.emulator);
		SurfaceView view = (SurfaceView) findViewById(R.id.emulator);
		view.getHolder().addCallback(this);

		File saveDir = new File(getFilesDir(), "saves");
		saveDir.mkdirs();
		mEmulator = Emulator.createInstance(this, "gba", saveDir);
		XuUtil.copyFileToData(this, ROM_NAME, null, false);
		if (!mEmulator.loadROM(new File(getFilesDir(), ROM_NAME).getAbsolutePath()))
		{
			Toast.makeText(this, R.string.load_rom_failed, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Same scale as the other screens: the 1920x1080 design fitted into the display.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float scale = Math.min(dm.widthPixels / 1920.0f, dm.heightPixels / 1080.0f);
		mMenu = new XuMenu(this, getGamePadsMonitor(), scale)
		{
			@Override
			public void quitGame()
			{
				mEmulator.unloadROM();
				finish();
			}
		};
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mEmulator.resume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mEmulator.pause();
	}

	/**
	 * The core's bit for a key, or 0 for keys it does not take.
	 */
	private static int getKeyBit(int keyCode)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_UP: return Emulator.GAMEPAD_UP;
		case KeyEvent.KEYCODE_DPAD_DOWN: return Emulator.GAMEPAD_DOWN;
		case KeyEvent.KEYCODE_DPAD_LEFT: return Emulator.GAMEPAD_LEFT;
		case KeyEvent.KEYCODE_DPAD_RIGHT: return Emulator.GAMEPAD_RIGHT;
		case KeyEvent.KEYCODE_BUTTON_A: return Emulator.GAMEPAD_A;
		case KeyEvent.KEYCODE_BUTTON_B: return Emulator.GAMEPAD_B;
		case KeyEvent.KEYCODE_BUTTON_X: return Emulator.GAMEPAD_C;
		case KeyEvent.KEYCODE_BUTTON_Y: return Emulator.GAMEPAD_D;
		case KeyEvent.KEYCODE_BUTTON_L1: return Emulator.GAMEPAD_TL;
		case KeyEvent.KEYCODE_BUTTON_R1: return Emulator.GAMEPAD_TR;
		case KeyEvent.KEYCODE_BUTTON_L2: return Emulator.GAMEPAD_TL2;
		case KeyEvent.KEYCODE_BUTTON_R2: return Emulator.GAMEPAD_TR2;
		case KeyEvent.KEYCODE_BUTTON_START: return Emulator.GAMEPAD_START;
		case KeyEvent.KEYCODE_BUTTON_SELECT: return Emulator.GAMEPAD_SELECT;
		default: return 0;
		}
	}

	/**
	 * Sends the OR of the bits of all held keys, so releasing X keeps A's shared bit while A is
	 * still held.
	 */
	private void updateKeyStates()
	{
		int states = 0;
		for (int keyCode : mHeldKeys)
		{
			states |= getKeyBit(keyCode);
		}
		mEmulator.setKeyStates(states);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			mMenu.show();
			return true;
		}
		if (getKeyBit(keyCode) == 0)
		{
			return super.onKeyDown(keyCode, event);
		}
		if (mHeldKeys.add(keyCode))
		{
			updateKeyStates();
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (getKeyBit(keyCode) == 0)
		{
			return super.onKeyUp(keyCode, event);
		}
		if (mHeldKeys.remove(keyCode))
		{
			updateKeyStates();
		}
		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		mEmulator.setSurface(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		mEmulator.setSurfaceRegion(0, 0, width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mEmulator.setSurface(null);
	}
}
