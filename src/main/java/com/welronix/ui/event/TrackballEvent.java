package com.welronix.ui.event;

/**
 * A trackball (or D-pad) event. The type is 0 press, 1 release (as MotionEvent's codes) and 3 move.
 * A move carries the motion in x and y (y grows downwards).
 */
public class TrackballEvent {
	private final int type;
	private final float x, y;

	public TrackballEvent(int type, float x, float y) {
		this.type = type;
		this.x = x;
		this.y = y;
	}

	public int getType() {
		return type;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
