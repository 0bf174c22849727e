package com.welronix.ui.action;

/**
 * Runs its actions side by side with the same time steps; it ends when all of them have ended,
 * so its duration is the longest of theirs.
 */
public class CompositeAction extends Action {
	private Action[] actions;

	public CompositeAction(Action... actions) {
		this.actions = actions;
	}

	public void update(float dt) {
		if (isDone)
			return;
		boolean allDone = true;
		for (int i = 0; i < actions.length; i++) {
			if (!actions[i].isDone())
				actions[i].update(dt);
			allDone &= actions[i].isDone();
		}
		isDone = allDone;
	}

	public void finish() {
		if (isDone)
			return;
		isDone = true;
		for (int i = 0; i < actions.length; i++)
			actions[i].finish();
	}

	public void rewind() {
		super.rewind();
		for (int i = 0; i < actions.length; i++)
			actions[i].rewind();
	}

	public float getDuration() {
		float max = 0;
		for (int i = 0; i < actions.length; i++)
			max = Math.max(max, actions[i].getDuration());
		return max;
	}

	public float getElapsed() {
		float max = 0;
		for (int i = 0; i < actions.length; i++)
			max = Math.max(max, actions[i].getElapsed());
		return max;
	}

	public Action deepCopy() {
		return new CompositeAction(SequenceAction.copyAll(actions));
	}
}
