/*
 * A hostile sphere that moves toward the z = 0 plane under its own constant z acceleration, with
 * gravity turned off. On each update it steers in x and y so that it arrives where the paddle
 * currently is. It owns a Combo opened at construction, and its brick hits and its explosion score
 * through it; the combo is closed on a central paddle hit or on destroy. Hitting the inner part of
 * the paddle breaks the paddle's force field, while a hit on the rim collides normally. Listeners
 * hear about paddle hits, destruction and removal. The room is asked to remove the sphere on
 * destroy, or once it is dead and past z = 7.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Sphere;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Vector;

public class SpikeBall extends Sphere
{
	public static final float RADIUS = 0.8f;
	/**
	 * Cap on the steering acceleration, applied to x and y separately.
	 */
	private static final int MAX_ACCEL = 6;
	
	public interface Listener
	{
		public void spikeBallDestroyed(SpikeBall spikeBall);
		public void spikeBallRemoved(SpikeBall spikeBall);
		public void spikeBallHitPaddle(SpikeBall spikeBall);
	}
	
	/**
	 * Constant acceleration in +z, also used when solving for the time to reach z = 0.
	 */
	private static final int Z_ACCEL = 4;
	
	private GameRoom room;
	private Vector listeners = new Vector();
	private Combo combo;
	private Game game;
	/**
	 * Multiplier on RADIUS that update eases toward at 1 unit per second. For example, changing
	 * the scale to 2 takes the radius from 0.8 to 1.6 in 0.8 s.
	 */
	private float targetRadiusScale = 1;
	/**
	 * Once true, a paddle hit no longer closes the combo, destroy does nothing, and the sphere is
	 * removed after passing z = 7.
	 */
	private boolean dead;
	
	public SpikeBall(Game game, GameRoom room)
	{
		super(RADIUS);
		this.game = game;
		this.room = room;
		// The combo is opened with this sphere as its owner, and shouldCollideWith or destroy
		// closes it the same way.
		this.combo = new Combo(game);
		combo.damageType = Combo.BALL;
		combo.open(this);
		affectedByGravity = false;
	}

	/**
	 * Used when restoring a saved game; fields are filled by initWithStateLoader.
	 */
	public SpikeBall()
	{
		// For instantiation only
	}

	/**
	 * @param targetRadiusScale The targetRadiusScale to set.
	 */
	public void setTargetRadiusScale(float targetRadiusScale)
	{
		this.targetRadiusScale = targetRadiusScale;
	}
	
	private float getTargetRadius()
	{
		return RADIUS * targetRadiusScale;
	}
	
	public void update(float dt)
	{
		float radius = getRadius();
		float targetRadius = getTargetRadius();
		// The radius moves toward the target by dt each frame and is clamped so it never
		// overshoots.
		if (radius < targetRadius)
		{
			radius += dt;
			if (radius > targetRadius)
			{
				radius = targetRadius;
			}
			setRadius(radius);
		} else if (radius > targetRadius)
		{
			radius -= dt;
			if (radius < targetRadius)
			{
				radius = targetRadius;
			}
			setRadius(radius);
		}
		
		// Once the sphere has passed z = 0.5 while still moving in +z, it counts as dead.
		if (currentState.position.z > 0.5f && !dead && currentState.velocity.z > 0)
		{
			dead = true;
		} else if (dead && currentState.position.z > 7.0f)
		{
			room.removeSpikeBall(this);
			notifyListenersRemoved();
		}
		
		// In order to shoot towards the paddle, we want to figure out at what point the
		// paddle will want to be on the spikeball.
		
		float v2 = currentState.velocity.z;
		// From z(t) = z + v*t + Z_ACCEL*t*t/2 = 0, the roots are (-v +/- sqrt(v*v - 2*Z_ACCEL*z))
		// / Z_ACCEL. For example, z = -2 and v = 0 give det 16, t1 = 1 and t2 = -1. When det is
		// not positive there is neither steering nor z acceleration this frame.
		float det = v2 * v2 - 2.0f * Z_ACCEL * currentState.position.z;
		if (det > 0)
		{
			float r = (float)Math.sqrt(det);
			// Given that we know the acceleration (Z_ACCEL), and the z location and velocity,
			// this gives us the times when the spikeball will be at z=0
			float t1 = (r - v2) / Z_ACCEL;
			float t2 = (-v2 - r) / Z_ACCEL;

			// We'll take whichever one still in the future.  One should be positive and one
			// negative (and we throw out the negative ones)
			float t = 0;
			if (t1 > 0)
			{
				t = t1;
			} else if (t2 > 0)
			{
				t = t2;
			}
			// If both roots are in the past, t stays 0, so there is no steering this frame but the
			// z acceleration still applies.
			if (t != 0)
			{
				// At time t, we want the spike ball to be at the paddle, so solve for
				// the required x- and y-accelerations.  Then clamp them if they are more than we
				// can manage.
				Vector3D paddlePos = room.getPaddle().currentState.position;

				// Solving x + vx*t + ax*t*t/2 = paddleX gives ax = 2*(paddleX - x - vx*t)/t². For
				// example, with the paddle 3 units to the side, vx = 0 and t = 1 s, ax is 6,
				// exactly MAX_ACCEL; with t = 0.5 s it would be 24 and is clamped to 6.
				float tToSquared = 1 / (t * t);
				float ax = 2 * (paddlePos.x - currentState.position.x - currentState.velocity.x * t) * tToSquared;
				float ay = 2 * (paddlePos.y - currentState.position.y - currentState.velocity.y * t) * tToSquared;
				if (ax > MAX_ACCEL)
				{
					ax = MAX_ACCEL;
				} else if (ax < -MAX_ACCEL)
				{
					ax = -MAX_ACCEL;
				}
				if (ay > MAX_ACCEL)
				{
					ay = MAX_ACCEL;
				} else if (ay < -MAX_ACCEL)
				{
					ay = -MAX_ACCEL;
				}
				// Only one frame's share of the acceleration is applied, and it is solved again
				// next frame, so the aim follows a moving paddle.
				currentState.velocity.x += ax * dt;
				currentState.velocity.y += ay * dt;
			}
			currentState.velocity.z += Z_ACCEL * dt;
		}
		// Velocity is adjusted before the superclass update runs for this frame.
		super.update(dt);
	}
	
	private void notifyListenersRemoved()
	{
		int count = listeners.size();
		for (int i = 0; i < count; i++)
		{
			Listener listener = (Listener) listeners.elementAt(i);
			listener.spikeBallRemoved(this);
		}
	}
	
	private void notifyListenersDestroyed()
	{
		int count = listeners.size();
		for (int i = 0; i < count; i++)
		{
			Listener listener = (Listener) listeners.elementAt(i);
			listener.spikeBallDestroyed(this);
		}
	}
	
	private void notifyListenersHit()
	{
		int count = listeners.size();
		for (int i = 0; i < count; i++)
		{
			Listener listener = (Listener) listeners.elementAt(i);
			listener.spikeBallHitPaddle(this);
		}
	}

	public boolean shouldCollideWith(PhysicsObject object, Vector3D intersection)
	{
		// Anything not handled below, including bricks, gets a normal collision.
		boolean returnValue = true;
		if (object instanceof PhysicsBrick)
		{
			PhysicsBrick brick = (PhysicsBrick) object;
			// Has to be asked before damage changes the brick. Only a hit that will break it
			// raises the multiplier and adds 10 points.
			if (brick.willBreak(getDamage()))
			{
				combo.increaseHitMultiplier();
				combo.addPoints(10);
			}
			brick.damage(getDamage(), combo);
		} else if (object instanceof Paddle)
		{
			float xDiff = object.maxX - object.minX;
			float yDiff = object.maxY - object.minY;
			// A 10% band along each edge counts as rim. For example, a paddle spanning x = 0 to 10
			// has its centre zone at 1 to 9, so a hit at x = 0.5 collides normally.
			if (intersection.x < object.minX + 0.1f * xDiff || intersection.x > object.maxX - 0.1f * xDiff ||
					intersection.y < object.minY + 0.1f * yDiff || intersection.y > object.maxY - 0.1f * yDiff)
			{
				returnValue = true;
			} else
			{
				// The combo is closed only on the first central hit while the sphere is alive and
				// its multiplier is non-zero.
				if (combo.getHitMultiplier() != 0 && !dead)
				{
					combo.setHitMultiplier(1);
					combo.close(this);
				}
				((Paddle) object).setForceFieldBroken(true);
				notifyListenersHit();
				dead = true;
				returnValue = false;
			}
		} else if (object instanceof SafetyNetWall)
		{
			// Safety net walls never stop a spike ball.
			returnValue = false;
		}
		return returnValue;
	}
	
	public void destroy()
	{
		// The guard makes destroy take effect only once. Radial damage runs through the combo
		// before the combo is closed, so bricks broken by the blast are counted in it.
		if (!dead)
		{
			dead = true;
			room.doRadialDamageToBricks(currentState.position.x, currentState.position.y, currentState.position.z, 30, combo);
			combo.close(this);
			notifyListenersDestroyed();
			room.removeSpikeBall(this);
		}
	}
	
	private int getDamage()
	{
		return 200;
	}
	
	public void addListener(Listener listener)
	{
		listeners.addElement(listener);
	}
	
	public void removeListener(Listener listener)
	{
		listeners.removeElement(listener);
	}
	
	/* (non-Javadoc)
	 * @see com.welronix.system.saving.propertylist.PLSavable#saveState(com.welronix.system.saving.propertylist.PLStateSaver)
	 */
	public void saveState(PLStateSaver context)
	{
		super.saveState(context);
		context.set("room", room);
		context.set("game", game);
		context.set("combo", combo);
		context.set("dead", dead);
		if (targetRadiusScale != 1)
		{
			// Stored as the offset from 1, so loading adds 1 back; a scale of 1.5 is written as
			// 0.5.
			context.set("targetRadiusScale", targetRadiusScale - 1); // save as a difference from 1
		}
	}
	
	/* (non-Javadoc)
	 * @see com.welronix.system.saving.propertylist.PLSavable#initWithStateLoader(com.welronix.system.saving.propertylist.PLStateLoader)
	 */
	public void initWithStateLoader(PLStateLoader context)
			throws StateSaverException
	{
		super.initWithStateLoader(context);
		room = (GameRoom)context.getObject("room", true);
		game = (Game)context.getObject("game", true);
		combo = (Combo)context.getObject("combo", true);
		dead = context.getBoolean("dead");
		targetRadiusScale = context.getFloat("targetRadiusScale") + 1;
	}
}
