/*
 * Callback that receives the rebuilt list of connected gamepads after each device change.
 */
package com.gallero.gamepad;

import java.util.ArrayList;

public interface XuGamePadsListener {
	public void onGamePadsChange(ArrayList<XuGamepad> gamepads);
}
