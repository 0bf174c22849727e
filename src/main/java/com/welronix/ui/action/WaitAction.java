package com.welronix.ui.action;

/**
 * Does nothing for its duration.
 */
public class WaitAction extends Action {
	public WaitAction(float seconds) {
		super(seconds);
	}

	public Action deepCopy() {
		return new WaitAction(duration);
	}
}
