/*
 * Samples one curve per axis and places an Object3D at the resulting point. start() reads the
 * object's position; a from-current move writes that position into each curve's first point, and a
 * relative axis adds the start position minus the curve's first point.
 */
package com.welronix.ui.action;

import com.welronix.ui.Object3D;

/**
 * Moves an Object3D along the curves {xs},{ys},{zs}. Relative axes work as in MoveAction.
 */
public class Move3DAction extends BezierAction {
	private Object3D target;
	private boolean[] relative;
	private boolean fromCurrent;
	private float[] start = new float[3];

	public Move3DAction(float duration, Object3D target, float[][] controlPoints) {
		this(duration, target, controlPoints, false, false, false);
	}

	public Move3DAction(float duration, Object3D target, float[][] controlPoints, boolean relativeX, boolean relativeY, boolean relativeZ) {
		super(duration, controlPoints);
		this.target = target;
		relative = new boolean[] {relativeX, relativeY, relativeZ};
	}

	/** Moves in a straight line from the position at start to (x, y, z). */
	public Move3DAction(float duration, Object3D target, float x, float y, float z) {
		this(duration, target, new float[][] {{0, x}, {0, y}, {0, z}});
		// The curves' first points are overwritten with the object's position when the action
		// starts.
		fromCurrent = true;
	}

	protected void start() {
		start[0] = target.getX();
		start[1] = target.getY();
		start[2] = target.getZ();
		if (fromCurrent)
			for (int i = 0; i < 3; i++)
				controlPoints[i][0] = start[i];
	}

	protected void update(float[] v) {
		// Relative x with curve {0, 5}, starting at x = 10, ends at 5 + 10 - 0 = 15.
		for (int i = 0; i < 3; i++)
			if (relative[i])
				v[i] += start[i] - controlPoints[i][0];
		target.setPosition(v[0], v[1], v[2]);
	}

	public Action deepCopy() {
		Move3DAction copy = new Move3DAction(duration, target, copy(controlPoints), relative[0], relative[1], relative[2]);
		// fromCurrent is not a constructor argument, so the copy must have it set here.
		copy.fromCurrent = fromCurrent;
		return copy;
	}
}
