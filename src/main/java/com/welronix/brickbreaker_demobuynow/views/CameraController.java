/*
 * Moves the camera on a sphere around a fixed target so that it follows the paddle.
 * recomputeExtremes uses a bisection search to turn the view's aspect ratio and field of view into
 * angle limits for each axis. update then maps the paddle's position linearly into those limits on
 * every frame, and it also advances the paddle's target. The limits reflect the view size and
 * field of view as of the last recomputeExtremes call.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.ui.action.ActionRunner;

public class CameraController {
	private RoomView view;
	private Paddle paddle;
	private float minX, maxX, minY, maxY;
	private float cameraDistance = 32.0f;
	private static final float BACK_DISTANCE = 25;
	
	public CameraController(RoomView view, Game game, ActionRunner runner) {
		this.view = view;
		paddle = game.getRoom().getPaddle();
		view.setCameraTarget(0,0, -BACK_DISTANCE,false);
		recomputeExtremes();
		update(0);
	}

	public void update(float dT) {
		// Maps the paddle position to an inverted 0..1 fraction. With width 2, x = -7 gives .5 +
		// 7/14 = 1 (maxX), x = 0 gives .5, and x = 7 gives 0 (minX).
		float percentX = .5f - (paddle.currentState.position.x / (16.0f - paddle.getWidth()));
		float percentY = .5f - (paddle.currentState.position.y / (12.0f - paddle.getHeight()));
		
		view.setCameraLocationSpherical(cameraDistance, minX+(maxX-minX)*percentX, minY + (maxY - minY)*percentY);
		
		paddle.updateTarget(dT);
	}
	
	public void recomputeExtremes() {
		float aspectRatio = view.getWidth()/(float)view.getHeight();
		float fieldOfView = view.getFieldOfViewAngle() / 180.0f * 3.1415927f;
		
		// Both vertical limits lie theta on either side of pi/2, so theta 0.4 gives a range of
		// about 1.17 to 1.97.
		minY = maxY = findMaxTheta(cameraDistance, BACK_DISTANCE, fieldOfView*.5f, 6);
		minY = 1.5707964f-minY;
		
		maxY += 1.5707964f;

		// The horizontal half-angle comes from the vertical one as atan(aspect * tan(halfFov)).
		float ourFieldOfViewX = (float) Math.atan(aspectRatio * Math.tan(fieldOfView*.5f));
		
		minX = maxX = findMaxTheta(cameraDistance, BACK_DISTANCE, ourFieldOfViewX, 8);
		minX = -minX;
		maxX += 1.5707964f;
		minX += 1.5707964f;
	}

	// Binary search for the camera angle at which the visible height reaches the desired height.
	private float findMaxTheta(float cameraDistance, float _backdistance, float _fieldOfView, float desiredHeight) {
		float sMax = 1.5607964f, sMin = 0;
		
		// Halves the interval [0, 1.5607964] until it is narrower than .01, while sMax stays at
		// the last guess whose hit met the height.
		while (sMax - sMin > .01f) {
			float sguess = (sMax+sMin)*.5f;
			float fGuess = cameraDistance * (float)Math.cos(sguess)-_backdistance;
			float fPrimeGuess = fGuess * (float)Math.tan(_fieldOfView-sguess);

			// hit is d*sin(s) + (d*cos(s) - back)*tan(fov - s). A guess at or above desiredHeight
			// lowers sMax, and any other guess raises sMin.
			float hit = (float) Math.sin(sguess) * cameraDistance + fPrimeGuess;
			
			if (hit >= desiredHeight) {
				sMax = sguess;
			}
			else {
				sMin = sguess;
			}
		}

		// Returns the upper bound. If no guess ever met the height, this is still the starting
		// 1.5607964.
		return sMax;
	}

}
