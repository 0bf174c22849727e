package com.welronix.ui.action;

import com.welronix.ui.View;
import com.welronix.util.Point;

/**
 * Moves a view along the curves {xs},{ys}. A relative axis moves by the curve's displacement from
 * its first point, counted from where the view stands when the action starts; an absolute axis
 * takes the curve's values as positions in the parent.
 */
public class MoveAction extends BezierAction {
	private View target;
	private boolean relativeX, relativeY, fromCurrent;
	private float startX, startY;

	public MoveAction(float duration, View target, float[][] controlPoints, boolean relativeX, boolean relativeY) {
		super(duration, controlPoints);
		this.target = target;
		this.relativeX = relativeX;
		this.relativeY = relativeY;
	}

	/** Moves in a straight line from the position at start to the given point. */
	public MoveAction(float duration, View target, Point destination) {
		this(duration, target, new float[][] {{0, destination.getXf()}, {0, destination.getYf()}}, false, false);
		fromCurrent = true;
	}

	protected void start() {
		startX = target.getXf();
		startY = target.getYf();
		if (fromCurrent) {
			controlPoints[0][0] = startX;
			controlPoints[1][0] = startY;
		}
	}

	protected void update(float[] v) {
		target.setPosition(relativeX ? startX + v[0] - controlPoints[0][0] : v[0],
				relativeY ? startY + v[1] - controlPoints[1][0] : v[1]);
	}

	public Action deepCopy() {
		MoveAction copy = new MoveAction(duration, target, copy(controlPoints), relativeX, relativeY);
		copy.fromCurrent = fromCurrent;
		return copy;
	}
}
