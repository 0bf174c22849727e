/*
 * Moves the paddle from touch input by working in fractions: the touch point against a fixed pixel
 * range, and the paddle against its movable range. touchDown stores the gap between finger and
 * paddle. Each touchMove adds the finger's motion, scaled so the gap shrinks, and the paddle locks
 * to the finger once the gap changes sign; it then clamps, positions the paddle and recomputes the
 * fractions from it. The fields persist between events, a move with no prior down is handled as a
 * down, and reset recentres the paddle fractions.
 */
package com.welronix.brickbreaker_demobuynow.controllers;

import com.welronix.brickbreaker_demobuynow.PreferenceKeys;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.brickbreaker_demobuynow.views.RoomView;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Point;

public class BottomSeekingPaddleController extends PaddleController {
	/**
	 * Paddle position as a fraction of its movable range, from 0 to 1 on each axis with 0.5 at the
	 * centre.
	 */
	private float lastPercentX = .5f;
	private float lastPercentY = .5f;
	private float xPercent, yPercent;
	/**
	 * Paddle fraction minus touch fraction, that is, how far the paddle sits from the finger.
	 */
	private float percentOffsetX, percentOffsetY;

	/**
	 * Creates a new paddle controller. The controller does not take action
	 * until after <code>touchDown</code> is called.
	 * 
	 */
	public BottomSeekingPaddleController(Game game, RoomView view) {
		super(game, view);
		Paddle paddle = game.getRoom().getPaddle();

		// This is the inverse of the mapping passed to setPosition in touchMove, so control starts
		// from where the paddle already is.
		lastPercentX = (paddle.getX() / (16 - paddle.getWidth())) + .5f;
		lastPercentY = (paddle.getY() / (12 - paddle.getHeight())) + .5f;
	}

	public void reset() {
		lastPercentX = .5f;
		lastPercentY = .5f;
		super.reset();
	}

	@Override
	public int getControlMethod() {
		return PreferenceKeys.CONTROL_METHOD_BOTTOM_SEEKING;
	}

	@Override
	public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
		if (missed) {
			return true;
		}

		Point where = touch.getLocation();

		computePercents(where.getX(), where.getY());
		// Recording the gap at touch start keeps the paddle from jumping to the finger.
		percentOffsetX = lastPercentX - xPercent;
		percentOffsetY = lastPercentY - yPercent;

		return super.touchDown(touch, event);
	}

	@Override
	public boolean touchMove(TouchEvent.Touch touch, TouchEvent event) {
		if (missed)
			return true;

		if (!down) {
			// we missed the touch down event, try again.
			return touchDown(touch, event);
		}

		Point where = touch.getLocation();

		int x = where.getX();
		int y = where.getY();

		computePercents(x, y);

		// The offset was last set to lastPercent minus the previous xPercent, so this equals how
		// far the touch moved since the previous event.
		float dpx = xPercent + percentOffsetX - lastPercentX;
		float dpy = yPercent + percentOffsetY - lastPercentY;

		// Motion is scaled so the gap shrinks: with the paddle 0.2 to the right of the finger, a
		// 0.1 rightward move gives 0.05 and a 0.1 leftward move gives -0.2.
		if (percentOffsetX > 0) {
			if (dpx > 0) {
				dpx *= 0.5f;
			} else {
				dpx *= 2f;
			}
		} else if (percentOffsetX < 0) {
			if (dpx < 0) {
				dpx *= 0.5f;
			} else {
				dpx *= 2f;
			}
		}

		if (percentOffsetY > 0) {
			if (dpy > 0) {
				dpy *= 0.5f;
			} else {
				dpy *= 2f;
			}
		} else if (percentOffsetY < 0) {
			if (dpy < 0) {
				dpy *= 0.5f;
			} else {
				dpy *= 2f;
			}
		}

		lastPercentX += dpx;
		lastPercentY += dpy;

		if (lastPercentX > 1f) {
			lastPercentX = 1f;
		} else if (lastPercentX < 0f) {
			lastPercentX = 0f;
		}
		if (lastPercentY > 1f) {
			lastPercentY = 1f;
		} else if (lastPercentY < 0f) {
			lastPercentY = 0f;
		}

		float oldPercentOffsetX = percentOffsetX;
		float oldPercentOffsetY = percentOffsetY;

		percentOffsetX = lastPercentX - xPercent;
		percentOffsetY = lastPercentY - yPercent;

		// A change of sign means the paddle has caught up, so it snaps to the finger and the
		// offset clears.
		if ((oldPercentOffsetX < 0) != (percentOffsetX < 0)) {
			percentOffsetX = 0;
			lastPercentX = xPercent;
		}
		if ((oldPercentOffsetY < 0) != (percentOffsetY < 0)) {
			percentOffsetY = 0;
			lastPercentY = yPercent;
		}

		Paddle paddle = game.getRoom().getPaddle();

		if (lastPercentX < 0f) {
			lastPercentX = 0f;
		} else if (lastPercentX > 1f) {
			lastPercentX = 1f;
		}
		if (lastPercentY < 0f) {
			lastPercentY = 0f;
		} else if (lastPercentY > 1f) {
			lastPercentY = 1f;
		}

		paddle.setPosition((lastPercentX - 0.5f) * (16.0f - paddle.getWidth()), (lastPercentY - 0.5f) * (12.0f - paddle.getHeight()));

		// Fractions are recomputed from the paddle's stored position so the next move starts from
		// it.
		lastPercentX = (paddle.getX() / (16 - paddle.getWidth())) + .5f;
		lastPercentY = (paddle.getY() / (12 - paddle.getHeight())) + .5f;

		percentOffsetX = lastPercentX - xPercent;
		percentOffsetY = lastPercentY - yPercent;

		return true;
	}

	private void computePercents(int x, int y) {
		xPercent = (float) (x - MIN_X_PIXEL) / (MAX_X_PIXEL - MIN_X_PIXEL);
		// The y axis is flipped, so MIN_Y_PIXEL maps to 1 and MAX_Y_PIXEL maps to 0.
		yPercent = 1f - (float) (y - MIN_Y_PIXEL) / (MAX_Y_PIXEL - MIN_Y_PIXEL);
	}

}
