/*
 * Moves the paddle in both axes by relative drag. Each touch becomes a 0–1 fraction of the touch
 * area, and the paddle follows the finger's movement from the point where it grabbed, rather than
 * jumping to the finger. Fraction 0.5 maps to a paddle coordinate of 0, and the reachable span is
 * 16 by 12 minus the paddle's size.
 */
package com.welronix.brickbreaker_demobuynow.controllers;

import com.welronix.brickbreaker_demobuynow.PreferenceKeys;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.brickbreaker_demobuynow.views.RoomView;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Point;

public class FreestylePaddleController extends PaddleController {
	private float lastPercentX = 0.5f;
	private float lastPercentY = 0.5f;
	private float percentOffsetX;
	private float percentOffsetY;
	private float xPercent;
	private float yPercent;

	public FreestylePaddleController(Game game, RoomView view)
	{
		super(game, view);
		// Update the last percents from the current paddle position
		Paddle paddle = game.getRoom().getPaddle();
		// Inverse of the mapping in touchMove; for example, a paddle of width 2 at x 3.5 gives 3.5
		// / 14 + 0.5 = 0.75.
		lastPercentX = paddle.getX() / (16.0f - paddle.getWidth()) + 0.5f;
		lastPercentY = paddle.getY() / (12.0f - paddle.getHeight()) + 0.5f;
	}

	@Override
	public void reset() {
		lastPercentX = 0.5f;
		lastPercentY = 0.5f;
		super.reset();
	}

	@Override
	public int getControlMethod() {
		return PreferenceKeys.CONTROL_METHOD_FREE_STYLE;
	}

	@Override
	public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
		if(missed)
			return true;
		Point point = touch.getLocation();
		computePercents(point.getX(), point.getY());
		// Remembers how far the paddle sits from the finger, so the drag moves it relatively.
		percentOffsetX = lastPercentX - xPercent;
		percentOffsetY = lastPercentY - yPercent;
		return super.touchDown(touch, event);
	}

	@Override
	public boolean touchMove(TouchEvent.Touch touch, TouchEvent event) {
		if(missed)
			return true;
		if(!super.touchMove(touch, event))
			return false;

		Point point = touch.getLocation();
		int x = point.getX();
		int y = point.getY();

		// Convert the touch to percentages of the touch area
		computePercents(x, y);

		// Adding the delta is the same as setting lastPercent to the finger fraction plus the
		// stored offset.
		float deltaX = xPercent + percentOffsetX - lastPercentX;
		float deltaY= yPercent + percentOffsetY - lastPercentY;

		lastPercentX += deltaX;
		lastPercentY += deltaY;
		// Clamp to the edge of the room 
		if(lastPercentX > 1f)
			lastPercentX = 1f;
		else if(lastPercentX < 0f)
			lastPercentX = 0f;
		if(lastPercentY > 1f)
			lastPercentY = 1f;
		else if(lastPercentY < 0f)
			lastPercentY = 0f;

		// Set the paddle to that position
		Paddle paddle = game.getRoom().getPaddle();
		// For example, lastPercentX 1 with width 2 gives (1 - 0.5) × 14 = 7.
		paddle.setPosition((lastPercentX - 0.5f) * (16.0f - paddle.getWidth()), (lastPercentY - .5f) * (12.0f - paddle.getHeight() ));

		// Change the finger offset back to the same one if this was clamped
		lastPercentX = paddle.getX() / (16.0f - paddle.getWidth()) + 0.5f;
		lastPercentY = paddle.getY() / (12.0f - paddle.getHeight()) + 0.5f;
		percentOffsetX = lastPercentX - xPercent;
		percentOffsetY = lastPercentY - yPercent;

		return true;
	}

	private void computePercents(int x, int y)
	{
		xPercent = (float) (x - MIN_X_PIXEL) / (MAX_X_PIXEL - MIN_X_PIXEL);
		// Inverted, so a larger y pixel gives a smaller fraction.
		yPercent = 1 - (float) (y - MIN_Y_PIXEL) / (MAX_Y_PIXEL - MIN_Y_PIXEL);
	}

}
