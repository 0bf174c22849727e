/*
 * Holds the preference key names for player settings, plus the two integer values that can be
 * stored under the control method key.
 */
package com.welronix.brickbreaker_demobuynow;

public class PreferenceKeys {

	// Player preferences
	public static final String	SOUND_PROMPT_DISABLED			= "dontPromptSound";
	public static final String	CONTROL_METHOD					= "controlMethod";
	/**
	 * These are the values stored under CONTROL_METHOD; BottomSeekingPaddleController reports 0
	 * from getControlMethod.
	 */
	public static final int		CONTROL_METHOD_BOTTOM_SEEKING	= 0;
	public static final int		CONTROL_METHOD_FREE_STYLE		= 1;
	public static final String	TRACKBALL_SENSITIVITY			= "trackballSensitivity";
	public static final String	BALL_DEPTH_HIGHLIGHT_DISABLED	= "ballDepthHighlightDisabled";
	public static final String	BALL_TARGET_MARKS_DISABLED		= "ballTargetMarksDisabled";
	public static final String	SAVED_NAME						= "savedName";
	public static final String	SAVED_EMAIL						= "savedEmail";
	public static final String	BGM_TRACK						= "bgmTrack";
}
