package com.welronix.ui.action;

/**
 * Runs one Bézier curve per row of {@link #controlPoints} (2 points: linear, 3: quadratic, 4:
 * cubic) and hands one value per row to {@link #update(float[])}. The rows are read on every
 * step, so a subclass may edit them before the action starts.
 */
public abstract class BezierAction extends Action {
	protected float[][] controlPoints;
	private float[] values;

	public BezierAction(float duration, float[][] controlPoints) {
		super(duration);
		this.controlPoints = controlPoints;
		values = new float[controlPoints.length];
	}

	/** Copies the other action's duration and control points, not its progress. */
	public BezierAction(BezierAction other) {
		this(other.duration, copy(other.controlPoints));
	}

	/** Receives the curves' values, one per row. */
	protected abstract void update(float[] values);

	protected void step(float t) {
		for (int i = 0; i < values.length; i++)
			values[i] = evaluate(controlPoints[i], t);
		update(values);
	}

	static float[][] copy(float[][] rows) {
		float[][] result = new float[rows.length][];
		for (int i = 0; i < rows.length; i++)
			result[i] = rows[i].clone();
		return result;
	}

	private static float evaluate(float[] points, float t) {
		// De Casteljau: repeated linear interpolation between neighbours.
		float[] p = points.clone();
		for (int n = p.length - 1; n > 0; n--)
			for (int i = 0; i < n; i++)
				p[i] += (p[i + 1] - p[i]) * t;
		return p[0];
	}
}
