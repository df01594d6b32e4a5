/*
 * Holds one key press's device ID and key code in public fields; pSerial stays 0 unless set
 * afterwards.
 */
package com.gallero.gamepad;

import android.view.KeyEvent;

public class XuPlayerKeyEvent {
	public int pDevID;
	public int pKeyCode;
	public int pSerial;	
	
	public XuPlayerKeyEvent(int keyCode, KeyEvent event) {
		this.pDevID = event.getDeviceId();		
		this.pKeyCode = keyCode;
	}
	
	public XuPlayerKeyEvent(KeyEvent event) {
		this.pDevID = event.getDeviceId();
		this.pKeyCode = event.getKeyCode();
	}	
	
}
