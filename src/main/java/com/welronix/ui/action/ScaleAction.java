package com.welronix.ui.action;

import com.welronix.ui.View;

/**
 * Scales a view (about its anchor point) along absolute scale curves: the float-list forms scale
 * both axes through the same points, the array form takes {xs},{ys}.
 */
public class ScaleAction extends BezierAction {
	private View target;

	public ScaleAction(float duration, View target, float[][] controlPoints) {
		super(duration, controlPoints);
		this.target = target;
	}

	public ScaleAction(float duration, View target, float... points) {
		this(duration, target, new float[][] {points, points});
	}

	protected void update(float[] values) {
		target.setScale(values[0], values[1]);
	}

	public Action deepCopy() {
		return new ScaleAction(duration, target, copy(controlPoints));
	}
}
