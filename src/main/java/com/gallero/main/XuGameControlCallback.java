/*
 * Declares the thirteen methods XuGameControlHandler calls, one per recognised element name, each
 * given that element's text attribute or null.
 */
package com.gallero.main;

public interface XuGameControlCallback {
	public void onSelect(String v);
	public void onStart(String v);
	public void onL1(String v);
	public void onR1(String v);
	public void onL2(String v);
	public void onR2(String v);
	public void onFour(String v);
	public void onLthumb(String v);
	public void onRthumb(String v);
	public void onA(String v);
	public void onB(String v);
	public void onX(String v);
	public void onY(String v);
}
