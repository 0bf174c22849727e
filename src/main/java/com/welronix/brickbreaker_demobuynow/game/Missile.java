package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.Box;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Vector;

/**
 * The missile has infinite mass and ignores gravity. It drops for MISSILE_DROP_TIME, then steers
 * with the constant acceleration (ax, ay) worked out in setTarget.
 */
public class Missile extends Box {
	private static final float MISSILE_ACCEL_Z = -4f;
	private static final float MISSILE_DROP_ACCEL = -2f;
	private static final float MISSILE_DROP_TIME = 0.5f;
	private static final Vector3D tempVector = new Vector3D();
	private boolean rotationSet;
	private float timeSinceLaunch;

	private float ax, ay;
	private float rx, ry;

	private Game game;
	private Combo combo;
	private static Vector3D temp = new Vector3D();

	private Vector listeners = new Vector();

	private boolean live = true;

	public Missile() {
		super(0.7f, 0.7f, 2.0f);

		hasInfiniteMass = true;
		affectedByGravity = false;
	}

	public Missile(Game newGame, Combo newCombo) {
		super(0.7f, 0.7f, 1.243652f);

		// Opens the combo. It is closed once, on the first collision that kills the missile.
		newCombo.open(this);

		combo = newCombo;
		game = newGame;
		hasInfiniteMass = true;
		affectedByGravity = false;
	}

	/**
	 * Solves 0.5*a*t^2 + vz*t + dz = 0 for the flight time t, with a = -4 and vz = -2. Example: dz
	 * = 6 gives a discriminant of 52. The first root is negative, so t = (2 - 7.21) / -4, about
	 * 1.30.
	 */
	public void setTarget(float x, float y, float z) {
		float dx, dy, dz, t;
		float z1, vz;
		float acceleration = MISSILE_ACCEL_Z;

		z1 = currentState.position.z + -0.5f;

		vz = MISSILE_DROP_ACCEL;
		dz = z1 - z;

		float discriminant = vz * vz - 2f * acceleration * dz;
		// A negative discriminant means no real flight time exists. In that case the missile uses
		// a fixed upward y steer and no x steer.
		if (discriminant < 0f) {
			ax = 0f;
			ay = 2f;
		} else {
			t = (float) Math.sqrt(discriminant);

			// If the solution for 't' is negative
			// use the other root.
			float newT = (t - vz) / acceleration;
			if (newT < 0f) {
				t = (-vz - t) / acceleration;
			} else {
				t = newT;
			}

			float vy = -1f;
			dx = x - currentState.position.x;
			dy = y - (currentState.position.y + -0.25f);

			// x = x0 + 0 * t + .5 * ax * t^2 = x1
			// solve for ax to get...
			ax = 2f * dx / (t * t);

			// y = y0 + vy * t + .5 * ay * t^2 = y1
			// solve for ay
			ay = 2f * (dy - vy * t) / (t * t);
		}

		setTilt();
	}

	/**
	 * Tilt angles point the nose along the steering acceleration relative to the forward z
	 * acceleration.
	 */
	private void setTilt() {
		rx = (float) Math.atan(-ay / MISSILE_ACCEL_Z);
		ry = (float) Math.atan(ax / MISSILE_ACCEL_Z);
	}

	public void update(float dt) {
		timeSinceLaunch += dt;

		if (timeSinceLaunch < MISSILE_DROP_TIME) {
			tempVector.set(0f, MISSILE_DROP_ACCEL, MISSILE_ACCEL_Z);
		} else {
			tempVector.set(ax, ay, MISSILE_ACCEL_Z);
		}

		// The tilt grows linearly from zero to full over the drop time, then stays fixed. Example:
		// 0.25 s into a 0.5 s drop gives half the angle.
		if (!rotationSet) {
			currentState.orientation.setToIdentity();
			float percent = timeSinceLaunch / MISSILE_DROP_TIME;
			if (percent >= 1.0f) {
				percent = 1.0f;
				rotationSet = true;
			}
			rotateY(ry * percent);
			rotateX(rx * percent);
		}
		// The acceleration is integrated into velocity before super.update moves the body by that
		// velocity.
		tempVector.scale(dt);
		currentState.velocity.add(tempVector);

		super.update(dt);
	}

	/**
	 * Register a listener.  The listener will be notified of collision 
	 * events.
	 *
	 * @param listener the listener to notify of collision events
	 */
	public void addListener(Listener listener) {
		listeners.addElement(listener);
	}
	
	/**
	 * Remove a listener.
	 *
	 * @param listener the listener to remove
	 */
	public void removeListener(Listener listener) {
		listeners.removeElement(listener);
	}

	public boolean shouldCollideWith(PhysicsObject other, Vector3D collision) {
		// Only the first counted hit acts. After live is cleared, the combo is never closed twice.
		if (live) {
			if (other instanceof PhysicsBrick) {
				PhysicsBrick b = (PhysicsBrick) other;
				
				int missileDamage = getDamage();
				// willBreak is checked before damage is applied, because damage changes the brick.
				// A brick the missile breaks earns 10 bonus points.
				if ( b.willBreak(missileDamage) ) {
					combo.addPoints(10);
				}
				b.damage(missileDamage, combo);
				game.missileHit(this, (PhysicsBrick) other, combo);
				notifyListenersOfCollision(other, collision);
				combo.close(this);
				live = false;
			} else if (other instanceof Ball) {
				game.missileHit(this, (Ball)other, combo);
				notifyListenersOfCollision(other, collision);

				other.currentState.velocity.z -= 8;
				// The ball's speed is capped at MAX_SPEED after the -8 z push.
				if (other.currentState.velocity.getSquaredMagnitude() > Ball.MAX_SPEED * Ball.MAX_SPEED) {
					other.currentState.velocity.setMagnitude(Ball.MAX_SPEED);
				}
				live = false;
				combo.close(this);
			} else if (other instanceof Missile || other instanceof Paddle || other instanceof Special || other instanceof Item) {
			} else if (other instanceof Wall) {
				// A wall only counts if the missile is heading towards it (left, right, top or bottom wall)
				// or if it is the far wall.
				boolean collisionFound = false;

				// A side wall counts only on the side the missile steers toward, matched by the
				// sign of ax or ay. The far wall (z < -16) always counts.
				if (((other.currentState.position.x != 0) && ((ax > 0) == (other.currentState.position.x > 0)))
						|| ((other.currentState.position.y != 0) && ((ay > 0) == (other.currentState.position.y > 0)))
						|| (other.currentState.position.z < -16)) {
					collisionFound = true;
				} 

				if (collisionFound) {
					game.missileHit(this, other, combo);
					live = false;
					notifyListenersOfCollision(other, collision);
					combo.close(this);
				}
			} else {
				game.missileHit(this, other, combo);
				live = false;
				notifyListenersOfCollision(other, collision);
				combo.close(this);
				if( other instanceof SpikeBall ) {
					((SpikeBall)other).destroy();
				}
			}
		}

		// We don't ever really want the missile to apply collisions. The other
		// guy represents impulses as though they had just hit the wall, when
		// in fact they actually hit us. Under normal circumstances, this isn't
		// a big deal, but when the other guy is a ball, it's a big deal.
		return false;
	}
	
	private void notifyListenersOfCollision(PhysicsObject other, Vector3D collision) {
		getObjectToWorldTransform().transform(collision, temp);
		for (int i = 0, count = listeners.size(); i < count; i++) {
			((Listener) listeners.elementAt(i)).collided(this, other, collision);
		}
	}
	
	/**
	 * @return the damage the missile should do when it intersects with a brick
	 */
	private int getDamage() {
		return 110;
	}

	////////////////////////////////////////////////////////////////////////////////
	/// Saving code
	////////////////////////////////////////////////////////////////////////////////

	public void saveState(PLStateSaver saver) {
		super.saveState(saver);
		saver.set("game", game);
		saver.set("combo", combo);
		saver.set("timeSinceLaunch", timeSinceLaunch);
		saver.set("ax", ax);
		saver.set("ay", ay);
		// live is stored only while true.
		if(live) {
			saver.set("live", live);
		}
	}

	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		game = (Game) loader.getObject("game", true);
		combo = (Combo) loader.getObject("combo", true);
		live = loader.getBoolean("live");
		timeSinceLaunch = loader.getFloat("timeSinceLaunch");
		ax = loader.getFloat("ax");
		ay = loader.getFloat("ay");
		// The tilt follows from the steering; update rebuilds it from timeSinceLaunch, as
		// rotationSet starts false.
		setTilt();
	}
	
	/**
	 * A Missile.Listener is an object that can be notified of collision events.
	 * Register a Missile.Listener with a Missile via Missile.addListener(), and
	 * remove it via Missile.removeListener().
	 */
	public interface Listener {
		/**
		 * Notification of collision.
		 *
		 * @param missile the missile
		 * @param other the object that the missile collided with
		 * @param collision the location of the collision in the missile's 
		 *        local coordinate system
		 */
		public void collided(Missile missile, PhysicsObject other, Vector3D collision);
	}
}
