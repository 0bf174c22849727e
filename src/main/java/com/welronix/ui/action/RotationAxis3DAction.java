package com.welronix.ui.action;

import com.welronix.ui.Object3D;

/**
 * Turns an Object3D by an angle (radians) about its parent's axis 0 = x, 1 = y or 2 = z over the
 * duration. The turn is applied in increments, so the orientation the object already has is kept.
 */
public class RotationAxis3DAction extends Action {
	private Object3D target;
	private float angle, applied;
	private int axis;

	/** The last argument (always false in the project) has no effect. */
	public RotationAxis3DAction(float duration, Object3D target, float angle, int axis, boolean unused) {
		super(duration);
		this.target = target;
		this.angle = angle;
		this.axis = axis;
	}

	protected void start() {
		applied = 0;
	}

	protected void step(float t) {
		float delta = angle * t - applied;
		applied += delta;
		if (axis == 0)
			target.rotateParentX(delta);
		else if (axis == 1)
			target.rotateParentY(delta);
		else
			target.rotateParentZ(delta);
	}

	public Action deepCopy() {
		return new RotationAxis3DAction(duration, target, angle, axis, false);
	}
}
