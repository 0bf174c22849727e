package com.welronix.ui.action;

import java.util.Vector;

import com.welronix.ui.Scene;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.scene.SceneDelegateAdapter;

/**
 * A scene delegate that runs queued actions one at a time, in the order they were added. Cancel
 * points divide the queue: while the runner is cancelable, a touch finishes every action up to
 * the next cancel point at once, so their end states and callbacks still happen.
 */
public class ActionRunner extends SceneDelegateAdapter {
	private static final Object CANCEL_POINT = new Object();
	private Vector queue = new Vector();
	private boolean cancelable;

	public ActionRunner() {
		this(false);
	}

	public ActionRunner(boolean cancelable) {
		this.cancelable = cancelable;
	}

	public void addAction(Action action) {
		queue.addElement(action);
	}

	public void addCancelPoint() {
		queue.addElement(CANCEL_POINT);
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	/** Advances the queue; the scene may be null when the runner is driven by hand. */
	public void update(Scene scene, float dt) {
		while (!queue.isEmpty()) {
			Object head = queue.firstElement();
			if (head != CANCEL_POINT) {
				Action action = (Action) head;
				float left = action.getDuration() - action.getElapsed();
				action.update(dt);
				if (!action.isDone())
					return;
				dt = Math.max(0, dt - left);
			}
			queue.removeElement(head);
		}
	}

	public boolean touchDown(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		if (!cancelable)
			return false;
		boolean skipped = false;
		while (!queue.isEmpty()) {
			Object head = queue.firstElement();
			queue.removeElementAt(0);
			if (head == CANCEL_POINT) {
				if (skipped)
					break;
			} else {
				((Action) head).finish();
				skipped = true;
			}
		}
		return skipped;
	}
}
