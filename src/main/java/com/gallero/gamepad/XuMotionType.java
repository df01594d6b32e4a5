package com.gallero.gamepad;

/**
 * Ordinals index pXuMotionMap; constant names are saved as attribute names, and the parser spots
 * them by the AXIS_ prefix.
 */
public enum XuMotionType {
	AXIS_BRAKE,		// 剎車軸
	AXIS_GAS,		// 加速軸
	AXIS_X,			// X軸
	AXIS_Y,			// Y軸
	AXIS_Z,			// 右搖桿X
	AXIS_RZ,		// 右搖桿Y
	AXIS_HAT_X,		// 方向鍵X軸	
	AXIS_HAT_Y,		// 方向鍵Y軸	
	AXIS_DISTANCE,
	AXIS_GENERIC_1,	// 沒有用的軸
}
