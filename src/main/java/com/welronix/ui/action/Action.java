package com.welronix.ui.action;

/**
 * A timed change, advanced by whoever hosts it (a node's update, an ActionRunner or a container
 * action). The base class keeps the time: on the first update it calls {@link #start()}, then
 * {@link #step(float)} with the progress 0..1 on every update. At the end the action applies
 * progress 1 exactly once and is done. A duration of 0 ends on the first update.
 */
public abstract class Action {
	/** True once the action has ended, by reaching its end, finish(), cancel() or stop(). */
	protected boolean isDone;
	protected float duration;
	protected float elapsed;
	private boolean started;

	public Action() {
	}

	protected Action(float duration) {
		this.duration = duration;
	}

	/** Advances the action by dt seconds. */
	public void update(float dt) {
		if (isDone)
			return;
		begin();
		elapsed += dt;
		if (elapsed >= duration) {
			finish();
		} else {
			step(elapsed / duration);
		}
	}

	/** Jumps to the end state and performs the end side effects, once. */
	public void finish() {
		if (isDone)
			return;
		begin();
		elapsed = duration;
		isDone = true;
		step(1);
	}

	/** Aborts without the end side effects. */
	public void cancel() {
		stop();
	}

	/** Marks the action done where it stands. */
	public void stop() {
		isDone = true;
	}

	/** Resets the action so it can run again; the start state is captured again. */
	public void rewind() {
		isDone = false;
		started = false;
		elapsed = 0;
	}

	public boolean isDone() {
		return isDone;
	}

	public float getDuration() {
		return duration;
	}

	public float getElapsed() {
		return elapsed;
	}

	/** Returns an independent copy that has not started. */
	public abstract Action deepCopy();

	/** Captures the start state, just before the first step. */
	protected void start() {
	}

	/** Applies the state at progress t (0..1). */
	protected void step(float t) {
	}

	private void begin() {
		if (!started) {
			started = true;
			start();
		}
	}
}
