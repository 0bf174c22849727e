/*
 * Blends a view's background colour linearly: each step builds a new colour from the four
 * interpolated channels and sets it on the target view.
 */
package com.welronix.ui.action;

import com.welronix.ui.View;
import com.welronix.util.RGBAColor;

/**
 * Blends a view's background colour linearly from one colour to another.
 */
public class BackgroundColorAction extends Action {
	private View target;
	private RGBAColor from, to;

	public BackgroundColorAction(float duration, View target, RGBAColor from, RGBAColor to) {
		super(duration);
		this.target = target;
		this.from = from;
		this.to = to;
	}

	protected void step(float t) {
		// At t = 1 the end colour object itself is set, so the final state matches it exactly.
		// Otherwise, for example, red from 0.2 to 0.6 at t = 0.5 gives 0.4.
		target.setBackgroundColor(t >= 1 ? to : new RGBAColor(
				from.getRed() + (to.getRed() - from.getRed()) * t,
				from.getGreen() + (to.getGreen() - from.getGreen()) * t,
				from.getBlue() + (to.getBlue() - from.getBlue()) * t,
				from.getAlpha() + (to.getAlpha() - from.getAlpha()) * t));
	}

	/**
	 * The copy shares the same view and colour objects, but its progress starts fresh.
	 */
	public Action deepCopy() {
		return new BackgroundColorAction(duration, target, from, to);
	}
}
