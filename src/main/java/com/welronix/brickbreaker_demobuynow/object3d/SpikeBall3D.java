/*
 * Shows a spike ball as a textured model that copies its game object's radius and position on each
 * update and reacts to its listener callbacks. Removal or destruction takes the node out of the
 * scene, and destruction also spawns an explosion at the ball's position. A paddle hit makes the
 * room's paddle shatter its force field.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.SpikeBall;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.system.Image;
import com.welronix.ui.Object3D;
import com.welronix.ui.Texture2D;
import com.welronix.ui.objects.Model;
import com.welronix.util.Random;

public class SpikeBall3D extends Object3D implements SpikeBall.Listener
{
	private float spinX, spinY, spinZ;

	private SpikeBall ball;
	private Model ballModel;
	private GameRoom3D room3D;

	public SpikeBall3D(SpikeBall boundBall, GameRoom3D room)
	{
		ball = boundBall;
		ball.addListener(this);
		room3D = room;

		ballModel = Model.getModelNamed("spikeball.cmdl");
		ballModel.texture = (Texture2D)Image.getImage("ball_spike.ctx").getNativeObject();
		addChild(ballModel);

		randomizeSpinDirection();
	}

	@Override
	public boolean needsUpdates()
	{
		return true;
	}

	/**
	 * Fills the spin fields with a unit vector in the positive octant: (0.3, 0.4, 0) has length
	 * 0.5 and becomes (0.6, 0.8, 0).
	 */
	private void randomizeSpinDirection()
	{
		spinX = Random.sharedRandom.nextFloat();
		spinY = Random.sharedRandom.nextFloat();
		spinZ = Random.sharedRandom.nextFloat();
		float oneOverBallSpinMagnitude = 1.0f / (float)Math.sqrt(spinX * spinX + spinY * spinY + spinZ * spinZ);
		spinX *= oneOverBallSpinMagnitude;
		spinY *= oneOverBallSpinMagnitude;
		spinZ *= oneOverBallSpinMagnitude;
	}

	@Override
	public void update(float dt)
	{
		float r = ball.getRadius();
		if(getScaleX() != r){
		}
		// Scales the node by the ball's radius on every frame.
		setScale(r);
		Vector3D position = ball.currentState.position;
		setPosition(position.x, position.y ,position.z);
	}

	public void spikeBallRemoved(SpikeBall ball) 
	{
		removeFromParent();
	}

	public void spikeBallHitPaddle(SpikeBall spikeBall) 
	{
		Paddle3D paddle3D = room3D.getPaddle3D();
		paddle3D.shatterForceField(spikeBall);
	}

	public void spikeBallDestroyed(SpikeBall spikeBall) 
	{
		removeFromParent();
		room3D.makeExplosion(spikeBall.currentState.position.x, spikeBall.currentState.position.y, spikeBall.currentState.position.z, 5);
	}
}
