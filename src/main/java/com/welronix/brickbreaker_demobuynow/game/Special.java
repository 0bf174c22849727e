/*
 * A collectible power-up sphere that starts almost invisible, grows to full size while sliding
 * from where it appeared to a target point, and then hovers until a ball touches it or its
 * lifespan runs out. update moves it through these phases. The grow and expiry timers advance only
 * while the game clock runs, but the spin always advances. doesIntersect reports only balls inside
 * the current radius. shouldCollideWith then applies the effect to the ball, notifies listeners,
 * hands the special to the game and plays a sound, and it always returns false so the ball is
 * never deflected. setTargetLocation has to be called after the position is placed, because it
 * captures the current position as the slide's start.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.game.physics.FixedSphere;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Random;

import java.util.Vector;

public class Special extends FixedSphere
{
	/**
	 * Type codes are used directly as indexes into POINTS and, through getSpecialName, into
	 * SPECIAL_NAMES, so they must run without gaps from 0 to NUMBER_OF_TYPES - 1.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_LARGE_PADDLE = 1;
	public static final int TYPE_LASER = 2;
	public static final int TYPE_SHOTGUN = 3;
	public static final int TYPE_MISSILE = 4;
	public static final int TYPE_CATCH = 5;
	public static final int TYPE_PADDLE_REVERSE = 6;
	public static final int TYPE_EXTRA_LIFE = 7;
	public static final int TYPE_SAFETY_NET = 8;
	public static final int TYPE_SPIKE_BALL = 9;
	public static final int TYPE_MULTI_BALL = 10;
	public static final int TYPE_SLOW_BALL = 11;
	public static final int TYPE_BOMB_BALL = 12;
	public static final int TYPE_CANNON_BALL = 13;
	public static final int TYPE_GRAVITY_BALL = 14;
	public static final int TYPE_CRAZY_BALL = 15;
	public static final int TYPE_GIANT_BALL = 16;
	public static final int TYPE_FAST_BALL = 17;
	public static final int TYPE_SLOW_TIME = 18;
	
	/**
	 * One more than the highest type code; POINTS has exactly this many entries.
	 */
	public static final int NUMBER_OF_TYPES = 19;
	
	public static final float RADIUS = 1.5f;
	
	public static interface Listener
	{
		public void collected(Special special, Ball ball);
	}
	
	private static final float GROW_TIME = 0.5f; // seconds
	public static final float LIFESPAN = 40.0f; // seconds before it goes away if you don't get it
	
	private static final String[] SPECIAL_NAMES = Strings.getStringArray("SpecialNames");
	/**
	 * Indexed by type: TYPE_NONE is worth 0; TYPE_PADDLE_REVERSE (6), TYPE_SPIKE_BALL (9) and
	 * TYPE_CRAZY_BALL (15) are worth 100; every other type is worth 15.
	 */
	private static final int[] POINTS = new int[] {0, 15, 15, 15, 15, 15, 100, 15, 15, 100, 15, 15, 15, 15, 15, 100, 15, 15, 15};
	
	/**
	 * Endpoints of the grow-in slide; update reads them only while timeAlive is below GROW_TIME.
	 */
	private float initialX, initialY, initialZ;
	private float targetX, targetY, targetZ;
	/**
	 * Seconds of running game clock since creation; drives both growth and expiry.
	 */
	private float timeAlive;
	private Game game;
	private int type;
	/**
	 * Spin direction kept in the x-z plane; update rewrites x and z from rotation as sin and cos
	 * and leaves y at 0.
	 */
	private Vector3D rotationVector = new Vector3D(0, 0, 1);
	private float rotation = (float)Math.PI / 2;
	private float rotationSpeed;
	private Vector listeners = new Vector();
	
	/**
	 * Used when restoring a saved game; every field is filled by initWithStateLoader.
	 */
	public Special() //instantiatable for loading
	{
		// Intentionally blank
	}
	
	public Special(Game game, int type)
	{
		// Begins at a near-zero radius; update grows it to RADIUS over GROW_TIME.
		super(0.01f);
		this.type = type;
		this.game = game;
		//spin in either direction at 0.5 - 1.0 radians/sec
		rotationSpeed = Random.sharedRandom.nextFloat() * 1.0f - 0.5f;
		// Moves the draw 0.5 further from zero, so the spin is never slower than 0.5 rad/s. For
		// example, a raw -0.2 becomes -0.7 and 0.3 becomes 0.8. An exact 0 goes to the positive
		// branch.
		if (rotationSpeed < 0)
		{
			rotationSpeed -= 0.5f;
		} else
		{
			rotationSpeed += 0.5f;
		}
	}

	public int getPointValue()
	{
		// A type outside 0 to NUMBER_OF_TYPES - 1 throws ArrayIndexOutOfBoundsException.
		return POINTS[type];
	}
	
	public void update(float dt)
	{
		// While the clock is stopped the special neither grows, slides nor expires, but the
		// rotation below still advances.
		if (game.isClockRunning())
		{
			timeAlive += dt;
			if (timeAlive < GROW_TIME)
			{
				// Linear interpolation on both size and position. At timeAlive 0.25 s, progress is
				// 0.5, the radius is 0.75 and the position is halfway from initial to target.
				float progress = timeAlive / GROW_TIME;
				setRadius(progress * RADIUS);
				
				currentState.position.set((targetX - initialX) * progress + initialX,
						(targetY - initialY) * progress + initialY,
						(targetZ - initialZ) * progress + initialZ);
				moved();
			} else if (timeAlive < LIFESPAN)
			{
				// The last grow frame usually stops short of progress 1.0, so the radius is
				// snapped to exactly RADIUS once. The check stops setRadius and moved from being
				// called every frame after that.
				if (getRadius() != RADIUS)
				{
					setRadius(RADIUS);
					moved();
				}
			} else
			{
				// Once LIFESPAN (40 s) of running clock has passed, the game removes the
				// uncollected special.
				game.killSpecial(this);
			}
		}
		
		rotation += rotationSpeed * dt;
		rotationVector.x = (float)Math.sin(rotation);
		rotationVector.z = (float)Math.cos(rotation);
	}

	public boolean doesIntersect(PhysicsObject object, Vector3D intersection)
	{
		// Only balls can touch a special. A ball counts as touching when its centre lies strictly
		// inside the special's current radius; the ball's own size is ignored. The squared
		// distances are compared, so no square root is needed.
		if (object instanceof Ball)
		{
			float xDiff = object.currentState.position.x - currentState.position.x;
			float yDiff = object.currentState.position.y - currentState.position.y;
			float zDiff = object.currentState.position.z - currentState.position.z;
			
			float distanceSquared = xDiff * xDiff + yDiff * yDiff + zDiff * zDiff;
			float containingDistance = getRadius();
			float containingDistanceSquared = containingDistance * containingDistance;
			return (distanceSquared < containingDistanceSquared);
		} else
		{
			return false;
		}
	}

	public boolean shouldCollideWith(PhysicsObject object, Vector3D intersection)
	{
		if (object instanceof Ball)
		{
			// The effect is applied to the ball first, then listeners are notified in the order
			// they were added, then the game is told the special was collected.
			Ball ball = (Ball) object;
			ball.applySpecial(this);
			
			int count = listeners.size();
			for (int i = 0; i < count; i++)
			{
				Listener listener = (Listener) listeners.elementAt(i);
				listener.collected(this, ball);
			}
			
			game.collectSpecial(this);
			
			SoundManager.play("special_get.ogg");
		}
		// we don't want the hovering special to affect the movement of the ball.
		return false;
	}
	
	/**
	 * Captures the current position as the slide's start, so the position must already be set when
	 * this is called.
	 */
	public void setTargetLocation(float x, float y, float z)
	{
		targetX = x;
		targetY = y;
		targetZ = z;
		
		initialX = currentState.position.x;
		initialY = currentState.position.y;
		initialZ = currentState.position.z;
	}

	public int getType()
	{
		return type;
	}
	
	public static String getSpecialName(int type)
	{
		// Same index range as POINTS; any other type throws ArrayIndexOutOfBoundsException.
		return SPECIAL_NAMES[type];
	}
	
	public void addListener(Listener listener)
	{
		// Duplicates are kept, and such a listener is notified once per registration;
		// removeListener removes one occurrence.
		listeners.addElement(listener);
	}
	
	public void removeListener(Listener listener)
	{
		listeners.removeElement(listener);
	}
	
	public float getLifespan()
	{
		return LIFESPAN;
	}
	
	public float getTimeAlive()
	{
		return timeAlive;
	}
	
	/**
	 * @return Returns the rotation.
	 */
	public float getRotation()
	{
		return rotation;
	}
	
	/* (non-Javadoc)
	 * @see com.welronix.system.saving.propertylist.PLSavable#saveState(com.welronix.system.saving.propertylist.PLStateSaver)
	 */
	public void saveState(PLStateSaver context)
	{
		super.saveState(context);
		context.set("game", game);
		context.set("type", type);
		context.set("timeAlive", timeAlive);
		context.set("rotation", rotation);
		context.set("rotationSpeed", rotationSpeed);
		// The slide endpoints are written only during the grow phase, the only time update reads
		// them.
		if (timeAlive < GROW_TIME)
		{
			context.set("initialX", initialX);
			context.set("initialY", initialY);
			context.set("initialZ", initialZ);

			context.set("targetX", targetX);
			context.set("targetY", targetY);
			context.set("targetZ", targetZ);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.welronix.system.saving.propertylist.PLSavable#initWithStateLoader(com.welronix.system.saving.propertylist.PLStateLoader)
	 */
	public void initWithStateLoader(PLStateLoader context)
			throws StateSaverException
	{
		super.initWithStateLoader(context);
		game = (Game)context.getObject("game", true);
		type = context.getInt("type");
		timeAlive = context.getFloat("timeAlive");
		rotation = context.getFloat("rotation");
		rotationSpeed = context.getFloat("rotationSpeed");
		targetX = context.getFloat("targetX");
		targetY = context.getFloat("targetY");
		targetZ = context.getFloat("targetZ");
		initialX = context.getFloat("initialX");
		initialY = context.getFloat("initialY");
		initialZ = context.getFloat("initialZ");
	}
}
