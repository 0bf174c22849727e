package com.welronix.brickbreaker_demobuynow.game.physics;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

/**
 * A rigid body stepped by PhysicsSimulator. Positions, velocities and the bounds are in world
 * coordinates; the shape queries marked "object space" take points relative to the body, before
 * its orientation is applied.
 */
public abstract class PhysicsObject implements PLSavable {
	/**
	 * The moving state of a body. The orientation maps object to world coordinates.
	 */
	public class ObjectState {
		public Vector3D position = new Vector3D();
		public Vector3D velocity = new Vector3D();
		public Matrix3x3 orientation = new Matrix3x3();
		public Vector3D angularMomentum = new Vector3D();
		/**
		 * Derived from angularMomentum by recalculateAngularVelocity.
		 */
		private Vector3D angularVelocity = new Vector3D();

		/**
		 * angularVelocity = R * Iinv * transpose(R) * angularMomentum, with the body-space inverse
		 * inertia turned into world space by the orientation R.
		 */
		public void recalculateAngularVelocity() {
			angularVelocity.setFrom(angularMomentum);
			orientation.transformTransposed(angularVelocity);
			getMomentOfInertiaInverse().transform(angularVelocity);
			orientation.transform(angularVelocity);
		}

		/**
		 * Nothing is cached: game code writes position and orientation directly in many places, so
		 * the transforms are rebuilt from the state each time they are asked for. Kept for the
		 * callers that announce a move.
		 */
		public void invalidateTransformations() {
		}
	}

	public ObjectState currentState = new ObjectState();
	/**
	 * Non-zero from the start: subclass constructors build inertia from it.
	 */
	public float mass = 1;
	public float elasticity = 1;
	public boolean hasInfiniteMass;
	public boolean affectedByGravity = true;
	/**
	 * Set once the body has received an impulse.
	 */
	public boolean interacting;
	/**
	 * World bounds, set by recalculateExtremes.
	 */
	public float minX, maxX, minY, maxY, minZ, maxZ;

	private AffineTransform objectToWorld = new AffineTransform();
	private AffineTransform worldToObject = new AffineTransform();

	public PhysicsObject() {
	}

	/**
	 * World contact point written into storage and returned, or null when not touching.
	 */
	public abstract Vector3D getPointOfContactWith(PhysicsObject other, Vector3D storage);

	/**
	 * Narrow-phase test; where receives a world contact point.
	 */
	public abstract boolean doesIntersect(PhysicsObject other, Vector3D where);

	public abstract void fillInIntersectionPoint(PhysicsObject other, Vector3D where);

	/**
	 * Radius of a sphere around the origin that holds the body.
	 */
	public abstract float getRadius();

	/** Object space. */
	public abstract boolean containsPoint(Vector3D point);

	/** World space. */
	public abstract float getDistanceToPoint(Vector3D point);

	/** Object space in and out. */
	public abstract void getNormalAtPoint(Vector3D point, Vector3D result);

	/** Object space. */
	public abstract boolean hasEdgeAtPoint(Vector3D point);

	public abstract Matrix3x3 getMomentOfInertia();

	public abstract Matrix3x3 getMomentOfInertiaInverse();

	/**
	 * Moves the body on by dt, which may be negative (collisions bisect time by stepping back).
	 * Gravity is integrated exactly for a constant acceleration, so a step of -dt undoes a step of
	 * dt. Bodies with infinite mass ignore gravity but still spin from their angular momentum.
	 */
	public void update(float dt) {
		ObjectState s = currentState;
		Vector3D v = s.velocity;
		float gx = 0, gy = 0, gz = 0;
		if (affectedByGravity && !hasInfiniteMass) {
			float a = PhysicsSimulator.accelerationDueToGravity * dt;
			gx = PhysicsSimulator.gravityDirection.x * a;
			gy = PhysicsSimulator.gravityDirection.y * a;
			gz = PhysicsSimulator.gravityDirection.z * a;
		}
		s.position.x += (v.x + gx * .5f) * dt;
		s.position.y += (v.y + gy * .5f) * dt;
		s.position.z += (v.z + gz * .5f) * dt;
		v.x += gx;
		v.y += gy;
		v.z += gz;
		Vector3D l = s.angularMomentum;
		if (l.x != 0 || l.y != 0 || l.z != 0) {
			s.recalculateAngularVelocity();
			Vector3D w = s.angularVelocity;
			float speed = w.getMagnitude();
			if (speed != 0) {
				s.orientation.rotate(speed * dt, w.x, w.y, w.z);
				s.orientation.orthogonalize();
			}
		}
	}

	/**
	 * Bounds of the bounding sphere; shapes with a tighter box override this.
	 */
	public void recalculateExtremes() {
		Vector3D p = currentState.position;
		float r = getRadius();
		minX = p.x - r;
		maxX = p.x + r;
		minY = p.y - r;
		maxY = p.y + r;
		minZ = p.z - r;
		maxZ = p.z + r;
	}

	/**
	 * Fixed bodies are never stepped by the simulator.
	 */
	public boolean isFixed() {
		return false;
	}

	/**
	 * Broad phase: the world bounds overlap.
	 */
	public boolean mightIntersect(PhysicsObject other) {
		return minX <= other.maxX && other.minX <= maxX && minY <= other.maxY && other.minY <= maxY
				&& minZ <= other.maxZ && other.minZ <= maxZ;
	}

	/**
	 * Both bodies must agree before a contact is resolved; where is the world contact point.
	 */
	public boolean shouldCollideWith(PhysicsObject other, Vector3D where) {
		return true;
	}

	/**
	 * Called after the impulse, with the contact point in this body's object space.
	 */
	public void didCollideWithObject(PhysicsObject other, Vector3D where) {
	}

	public AffineTransform getObjectToWorldTransform() {
		objectToWorld.setTransformObjectToWorld(this);
		return objectToWorld;
	}

	public AffineTransform getWorldToObjectTransform() {
		worldToObject.setTransformWorldToObject(this);
		return worldToObject;
	}

	/**
	 * Turns the body further about a world axis.
	 */
	public void rotate(float radians, float ax, float ay, float az) {
		currentState.orientation.rotate(radians, ax, ay, az);
		currentState.invalidateTransformations();
	}

	public void rotateX(float radians) {
		rotate(radians, 1, 0, 0);
	}

	public void rotateY(float radians) {
		rotate(radians, 0, 1, 0);
	}

	public void saveState(PLStateSaver saver) {
		saver.set("position", currentState.position);
		saver.set("velocity", currentState.velocity);
		saver.set("angularMomentum", currentState.angularMomentum);
		float[] m = currentState.orientation.m;
		for (int i = 0; i < 9; i++)
			saver.set("orientation" + i, m[i]);
		saver.set("mass", mass);
		saver.set("elasticity", elasticity);
		saver.set("hasInfiniteMass", hasInfiniteMass);
		saver.set("affectedByGravity", affectedByGravity);
	}

	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		currentState.position.setFrom((Vector3D) loader.getObject("position", true));
		currentState.velocity.setFrom((Vector3D) loader.getObject("velocity", true));
		currentState.angularMomentum.setFrom((Vector3D) loader.getObject("angularMomentum", true));
		float[] m = currentState.orientation.m;
		for (int i = 0; i < 9; i++)
			m[i] = loader.getFloat("orientation" + i, true);
		mass = loader.getFloat("mass", true);
		elasticity = loader.getFloat("elasticity", true);
		hasInfiniteMass = loader.getBoolean("hasInfiniteMass");
		affectedByGravity = loader.getBoolean("affectedByGravity");
		currentState.invalidateTransformations();
	}
}
