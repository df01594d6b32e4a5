/*
 * Java side of a native emulator core, kept as one process-wide instance. createInstance loads the
 * native libraries and reloads the engine library only when the engine name differs from the last
 * one. It builds the instance once; the constructor initializes the native side and starts a
 * thread running the native main loop. Other methods forward input, surface, save state and option
 * calls to native code. loadROM and unloadROM keep the current ROM name in step with the native
 * load.
 */
package ralvelia.androidemu;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.SurfaceHolder;

import java.io.File;
import java.nio.Buffer;

public class Emulator
{
	/**
	 * GBA键盘定义
	 */
	public static final int GAMEPAD_RIGHT = 0x0010;
	public static final int GAMEPAD_LEFT = 0x0020;
	public static final int GAMEPAD_UP = 0x0040;
	public static final int GAMEPAD_DOWN = 0x0080;
	public static final int GAMEPAD_A = 0x0001;
	public static final int GAMEPAD_B = 0x0002;
	public static final int GAMEPAD_START = 0x0008;
	public static final int GAMEPAD_SELECT = 0x0004;

	public static final int GAMEPAD_TL = 0x0200;
	public static final int GAMEPAD_TR = 0x0100;
	/**
	 * Combined values are unions of single-button bits, e.g. UP_RIGHT = 0x0040 | 0x0010 = 0x0050,
	 * passed as one mask to setKeyStates. C, D, TL2 and TR2 reuse the bits of A, B, SELECT and
	 * START, so they cannot be told apart from them.
	 */
	public static final int GAMEPAD_UP_RIGHT = GAMEPAD_UP | GAMEPAD_RIGHT;
	public static final int GAMEPAD_DOWN_RIGHT = GAMEPAD_DOWN | GAMEPAD_RIGHT;
	public static final int GAMEPAD_UP_LEFT = GAMEPAD_UP | GAMEPAD_LEFT;
	public static final int GAMEPAD_DOWN_LEFT = GAMEPAD_DOWN | GAMEPAD_LEFT;
	public static final int GAMEPAD_C = GAMEPAD_A;
	public static final int GAMEPAD_D = GAMEPAD_B;
	public static final int GAMEPAD_AB = GAMEPAD_A | GAMEPAD_B;
	public static final int GAMEPAD_TL2 = GAMEPAD_SELECT;
	public static final int GAMEPAD_TR2 = GAMEPAD_START;

	/**
	 * 接口
	 */
	public interface FrameUpdateListener
	{
		int onFrameUpdate(int function) throws java.io.IOException, java.lang.InterruptedException;
	}
	public interface OnFrameDrawnListener
	{
		void onFrameDrawn(Canvas canvas);
	}
	
	/**
	 * 构造函数及静态变量，函数
	 */
	private String romFileName;
	private static Emulator emulator;
	private static String engineLib;
	public native boolean loadState(String fileName);
	public native boolean saveState(String fileName);
	private native boolean nativeLoadROM(String fileName);
	/**
	 * The ROM name is recorded only on success, so a failed load keeps the previous name.
	 */
	public final boolean loadROM(String fileName)
	{
		if(!nativeLoadROM(fileName))
			return false;
		romFileName = fileName;
		return true;
	}
	
	private native void nativeUnloadROM();
	public final void unloadROM()
	{
		nativeUnloadROM();
		romFileName = null;
	}
	private Thread thread;
	private native boolean initialize(String libdir, int android_version);
	private native void nativeRun();
	private static native boolean loadEngine(String libdir,String libname,String savedir);
	
	public static Emulator createInstance(Context context,String engine,File savedir)
	{
		if (emulator == null)				//仅在模拟器第一次启动时调用
		{
			System.loadLibrary("emu");
		}
		System.loadLibrary("gba");
		String libDir =  "/data/data/" + context.getPackageName() + "/lib";	//lib目录的路径
		// engineLib starts null, so the first call always loads the engine; later calls load again
		// only when a different name is passed.
		if(!engine.equals(engineLib))
		{
			engineLib = engine;
			loadEngine(libDir,engine,savedir.getAbsolutePath());
		}
		//只应当在程序启动的时候调用
		if (emulator == null)
			emulator = new Emulator(libDir);
		return emulator;
	}
	public static Emulator getInstance()
	{
		return emulator;
	}
	private Emulator(String libDir)
	{
		// Build.VERSION.SDK is the API level as a string, parsed to an int for the native side.
		initialize(libDir, Integer.parseInt(Build.VERSION.SDK));
		// 开启执行线程
		thread = new Thread()
		{
			public void run()
			{
				nativeRun();
			}
		};
		thread.start();
	}

	public native void setKeyStates(int keys);
	public native void pause();
	public native void resume();
	public native void reset();
	public native void setSurface(SurfaceHolder holder);
	public native void setSurfaceRegion(int x, int y, int width, int height);
	public native void processTrackball(int dx, int dy, int screenWidth,
			int screenHeight);
	public native void getScreenshot(Buffer buffer);
	public native int getVideoWidth();
	public native int getVideoHeight();
	public native void setOption(String name, String value);
	public void setOption(String name, boolean value)
	{
		// Options travel as strings, so true is sent as "true".
		setOption(name, value ? "true" : "false");
	}
	public void setOption(String name, int value)
	{
		// An int is sent as its decimal text, e.g. 12 as "12".
		setOption(name, Integer.toString(value));
	}
}
