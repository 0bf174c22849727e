package com.welronix.ui.action;

import com.welronix.ui.Object3D;

/**
 * Scales an Object3D along scale curves. One row scales all three axes alike; three rows scale
 * x, y and z. A relative action multiplies the curve by the scale the object has at start.
 */
public class Scale3DAction extends BezierAction {
	private Object3D target;
	private boolean relative;
	private float startX = 1, startY = 1, startZ = 1;

	public Scale3DAction(float duration, Object3D target, float[][] controlPoints, boolean relative) {
		super(duration, controlPoints);
		this.target = target;
		this.relative = relative;
	}

	public Scale3DAction(float duration, Object3D target, float from, float to) {
		this(duration, target, new float[][] {{from, to}}, false);
	}

	public Scale3DAction(float duration, Object3D target, float p0, float p1, float p2, float p3) {
		this(duration, target, p0, p1, p2, p3, false);
	}

	public Scale3DAction(float duration, Object3D target, float p0, float p1, float p2, float p3, boolean relative) {
		this(duration, target, new float[][] {{p0, p1, p2, p3}}, relative);
	}

	protected void start() {
		if (relative) {
			startX = target.getScaleX();
			startY = target.getScaleY();
			startZ = target.getScaleZ();
		}
	}

	protected void update(float[] v) {
		int last = v.length - 1;
		target.setScale(startX * v[0], startY * v[Math.min(1, last)], startZ * v[Math.min(2, last)]);
	}

	public Action deepCopy() {
		return new Scale3DAction(duration, target, copy(controlPoints), relative);
	}
}
