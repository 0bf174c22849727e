package com.welronix.ui.action;

/**
 * Runs an action over the same duration with its progress remapped through a curve.
 */
public class DistortTimeAction extends Action {
	private Action action;

	private DistortTimeAction(Action action) {
		super(action.getDuration());
		this.action = action;
	}

	/** Starts slowly, speeds up, and slows down again at the end (smoothstep). */
	public static Action easeInEaseOut(Action action) {
		return new DistortTimeAction(action);
	}

	protected void step(float t) {
		if (t >= 1)
			action.finish();
		else
			action.update(duration * t * t * (3 - 2 * t) - action.getElapsed());
	}

	public void rewind() {
		super.rewind();
		action.rewind();
	}

	public Action deepCopy() {
		return new DistortTimeAction(action.deepCopy());
	}
}
