package com.welronix.ui.action;

import java.util.Vector;

/**
 * Runs its actions one after another; time left over when one ends goes to the next. The
 * duration is the sum of theirs, and an empty sequence ends on its first update.
 */
public class SequenceAction extends Action {
	private Action[] actions;
	private int index;

	public SequenceAction(Action... actions) {
		this.actions = actions;
	}

	public SequenceAction(Vector actions) {
		this((Action[]) actions.toArray(new Action[actions.size()]));
	}

	public void update(float dt) {
		while (!isDone) {
			if (index == actions.length) {
				isDone = true;
				return;
			}
			Action action = actions[index];
			float left = action.getDuration() - action.getElapsed();
			action.update(dt);
			if (!action.isDone())
				return;
			index++;
			dt = Math.max(0, dt - left);
		}
	}

	/** Finishes the running action and every one after it, in order. */
	public void finish() {
		while (!isDone && index < actions.length)
			actions[index++].finish();
		isDone = true;
	}

	public void rewind() {
		super.rewind();
		index = 0;
		for (int i = 0; i < actions.length; i++)
			actions[i].rewind();
	}

	public float getDuration() {
		float sum = 0;
		for (int i = 0; i < actions.length; i++)
			sum += actions[i].getDuration();
		return sum;
	}

	public float getElapsed() {
		float sum = 0;
		for (int i = 0; i < actions.length; i++)
			sum += actions[i].getElapsed();
		return sum;
	}

	public Action deepCopy() {
		return new SequenceAction(copyAll(actions));
	}

	static Action[] copyAll(Action[] actions) {
		Action[] copies = new Action[actions.length];
		for (int i = 0; i < actions.length; i++)
			copies[i] = actions[i].deepCopy();
		return copies;
	}
}
