/*
 * Names the twelve gamepad buttons: face keys, select, start, L and R keys, and thumbs.
 */
package com.gallero.gamepad;

public enum XuKeyType {
	A, B, X, Y, SELECT, START, L1, L2, R1, R2, LTHUMB, RTHUMB
}
