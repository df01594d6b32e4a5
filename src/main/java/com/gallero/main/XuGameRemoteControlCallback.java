/*
 * Receives the seven navigation events XuGameRemoteControlHandler dispatches, each with the text
 * attribute or null.
 */
package com.gallero.main;

public interface XuGameRemoteControlCallback {
	public void onEnter(String desc);
	public void onMenu(String desc);
	public void onUp(String desc);
	public void onDown(String desc);
	public void onLeft(String desc);
	public void onRight(String desc);
	public void onBack(String desc);
}
