package com.welronix.ui.action;

/**
 * Runs a fresh copy of its action again each time the last copy ends, until it is stopped. The
 * given action itself never runs, so one action may sit in several repeats.
 */
public class RepeatForeverAction extends Action {
	private Action action, current;

	public RepeatForeverAction(Action action) {
		this.action = action;
	}

	public void update(float dt) {
		if (isDone)
			return;
		if (current == null)
			current = action.deepCopy();
		float left = current.getDuration() - current.getElapsed();
		current.update(dt);
		if (current.isDone()) {
			current = action.deepCopy();
			if (dt > left)
				current.update(dt - left);
		}
	}

	/** A repeat has no end state: finishing just stops it. */
	public void finish() {
		stop();
	}

	public void rewind() {
		super.rewind();
		current = null;
	}

	public float getDuration() {
		return Float.POSITIVE_INFINITY;
	}

	public Action deepCopy() {
		return new RepeatForeverAction(action.deepCopy());
	}
}
