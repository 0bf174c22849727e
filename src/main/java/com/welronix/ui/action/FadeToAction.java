package com.welronix.ui.action;

import com.welronix.ui.AbstractRenderableNode;

/**
 * Fades a 2D or 3D node linearly from its opacity at start to the given opacity.
 */
public class FadeToAction extends Action {
	private AbstractRenderableNode target;
	private float from, to;

	public FadeToAction(float duration, AbstractRenderableNode target, float opacity) {
		super(duration);
		this.target = target;
		to = opacity;
	}

	protected void start() {
		from = target.getOpacity();
	}

	protected void step(float t) {
		target.setOpacity(from + (to - from) * t);
	}

	public Action deepCopy() {
		return new FadeToAction(duration, target, to);
	}
}
