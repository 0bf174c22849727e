/*
 * Draws a catch marker on one side of the paddle that reacts to a ball being caught and released.
 * catchProgress runs from 0 (resting at the paddle side) to 1 (at the caught ball). Position,
 * scale and opacity are all blended linearly between those two poses. While a ball is set,
 * progress rises over 0.2 s and the target follows the ball relative to the paddle. Once the ball
 * is cleared, progress falls over 0.3 s. At 0 the marker either removes itself or restores its
 * full standby opacity. Separately, shouldCatch fades the standby opacity between its available
 * and ready levels.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.system.Image;
import com.welronix.ui.Texture2D;
import com.welronix.ui.objects.Rectangle;

public class CatchMark extends Rectangle
{	
	private static final float CATCH_AVAILABLE_OPACITY = 0.35f, CATCH_READY_OPACITY = 0.65f, CATCH_CAUGHT_OPACITY = 0.7f;
	private static final float CATCH_READY_SCALE = 1.7f, CATCH_CAUGHT_SCALE = 1.2f;
	private static final float CATCH_READY_SPACING = 1.7f, CATCH_CAUGHT_SPACING = 1.2f;
	private static final float CATCH_READY_Y = 0, CATCH_Z = 0;

	/**
	 * This value is static, so every marker shares it. Each constructor resets it to the texture's
	 * width-to-height ratio.
	 */
	private static float catchScaleX;
	private float initialX;
	
	private float standbyOpacity = CATCH_AVAILABLE_OPACITY;
	private boolean shouldCatch;
	private float catchProgress;
	private float targetX, targetY, targetZ;
	private float returnOpacityFraction;
	private boolean removeWhenReleased;
	private boolean right;
	private Ball caughtBall;
	private Paddle paddle;

	private static final float CATCH_ANIMATE_TIME = 0.2f;
	private static final float RELEASE_ANIMATE_TIME = 0.3f;

	public CatchMark(Paddle paddle, boolean right)
	{
		super(1, 1);
		
		this.paddle = paddle;
		this.right = right;
		texture = (Texture2D) Image.getImage("paddle_catch.ctx").getNativeObject();
		catchScaleX = texture.getWidth() / (float) texture.getHeight();
		
		initialX = 0.85f;
		if (!this.right)
			initialX = -initialX;
		else
			rotateParentZ((float)Math.PI);
		
		reset();
	}
	
	public void reset()
	{
		// update recomputes position, scale and opacity from catchProgress on the next frame, so
		// these values only hold until then.
		setScale(catchScaleX * CATCH_READY_SCALE, CATCH_READY_SCALE, 1);
		setOpacity(CATCH_READY_OPACITY);
		if (right)
			setPosition(0.85f, 0, 0);
		else
			setPosition(-0.85f, 0, 0);
		returnOpacityFraction = 1;
		catchProgress = 0;
	}
	
	@Override
	public boolean needsUpdates()
	{
		return true;
	}
	
	public void setCaughtBall(Ball ball)
	{
		caughtBall = ball;
	}
	
	public void setRemoveFromSuperWhenDone(boolean removeFromSuperWhenDone)
	{
		removeWhenReleased = removeFromSuperWhenDone;
	}
	
	public void setReturnTargetTransparency(float target)
	{
		returnOpacityFraction = target;
	}
	
	public void setShouldCatch(boolean b)
	{
		this.shouldCatch = b;
	}

	@Override
	public void update(float dt)
	{
		super.update(dt);
		if (caughtBall != null)
		{
			if (catchProgress < 1)
			{
				catchProgress += dt / CATCH_ANIMATE_TIME;
				if (catchProgress > 1)
					catchProgress = 1;
			}
			// Targets are relative to the paddle, because the marker is placed in the paddle's
			// space. The 0.6 shift sits on the marker's own side.
			targetX = caughtBall.currentState.position.x - paddle.currentState.position.x;
			if(right)
				targetX += 0.6f;//ball x initial offset
			else
				targetX -= 0.6f;
			targetY = caughtBall.currentState.position.y - paddle.currentState.position.y;
			targetZ = CATCH_Z + caughtBall.currentState.position.z;
		}
		else if (catchProgress > 0)
		{
			// targetX, targetY and targetZ keep their last values, so on release the marker slides
			// back from where the ball last was.
			catchProgress -= dt / RELEASE_ANIMATE_TIME;
			if (catchProgress < 0)
			{
				catchProgress = 0;
				// With removeWhenReleased set, the marker removes itself here. Otherwise the
				// return opacity fraction goes back to full for the next catch.
				if (removeWhenReleased)
					removeFromParent();
				else
					returnOpacityFraction = 1;
			}
		}
		float percentLeft = 1 - catchProgress;
		// Standby opacity changes by 1 per second. The 0.3 gap between 0.35 and 0.65 therefore
		// takes 0.3 s to cross.
		if (shouldCatch)
		{
			if (standbyOpacity < CATCH_READY_OPACITY)
			{
				standbyOpacity += dt;
				if (standbyOpacity > CATCH_READY_OPACITY)
					standbyOpacity = CATCH_READY_OPACITY;
			}
		}
		else
		{
			if (standbyOpacity > CATCH_AVAILABLE_OPACITY)
			{
				standbyOpacity -= dt;
				if (standbyOpacity < CATCH_AVAILABLE_OPACITY)
					standbyOpacity = CATCH_AVAILABLE_OPACITY;
			}
		}
		setPosition(targetX * catchProgress + initialX * percentLeft, targetY * catchProgress + CATCH_READY_Y * percentLeft, targetZ * catchProgress + CATCH_Z * percentLeft);
		float spacing = CATCH_CAUGHT_SPACING * catchProgress + CATCH_READY_SPACING * percentLeft;
		setScale(catchScaleX * spacing, spacing, 1);
		// For example, progress 0.5, standby 0.35 and return fraction 1 give 0.7 * 0.5 + 0.35 *
		// 0.5 = 0.525.
		setOpacity(CATCH_CAUGHT_OPACITY * catchProgress + (standbyOpacity * returnOpacityFraction) * percentLeft);
	}
}
