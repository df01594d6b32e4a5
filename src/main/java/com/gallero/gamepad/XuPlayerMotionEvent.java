/*
 * Records a motion event's device ID and a caller-supplied motion value; pKeyCode and pSerial
 * start at 0.
 */
package com.gallero.gamepad;

import android.view.MotionEvent;

public class XuPlayerMotionEvent {
	public int pDevID;		
	public int pMotion;
	public int pKeyCode;
	public int pSerial;
	
	public XuPlayerMotionEvent(MotionEvent event, int motion) {
		this.pDevID = event.getDeviceId();		
		this.pMotion = motion;	
	}
}
