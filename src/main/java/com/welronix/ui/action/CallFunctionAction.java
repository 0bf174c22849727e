package com.welronix.ui.action;

/**
 * Runs a Runnable once, on its first update or in finish(); rewind() arms it again.
 */
public class CallFunctionAction extends Action {
	private Runnable function;

	public CallFunctionAction(Runnable function) {
		this.function = function;
	}

	protected void step(float t) {
		function.run();
	}

	public Action deepCopy() {
		return new CallFunctionAction(function);
	}
}
