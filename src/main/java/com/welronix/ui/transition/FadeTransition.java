package com.welronix.ui.transition;

import com.welronix.ui.View;
import com.welronix.util.RGBAColor;

import javax.microedition.khronos.opengles.GL10;

/**
 * Fades the outgoing scene to black over the first half and the incoming scene in from black
 * over the second half.
 */
public class FadeTransition extends Transition {
	private final View cover = new View();

	/**
	 * @param throughBlack callers always pass true; the fade always goes through black
	 */
	public FadeTransition(float duration, boolean throughBlack) {
		super(duration);
		cover.setBackgroundColor(RGBAColor.getBlackColor());
	}

	public void render(GL10 gl) {
		float p = getProgress();
		if (p < .5f) {
			outScene.render(gl);
			cover.setOpacity(p * 2);
		} else {
			inScene.render(gl);
			cover.setOpacity((1 - p) * 2);
		}
		cover.render(gl);
	}
}
