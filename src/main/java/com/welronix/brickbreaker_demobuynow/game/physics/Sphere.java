/*
 * Models a sphere as a physics body. It answers overlap and contact queries against other spheres
 * itself and forwards box cases to the Box's own methods with the roles swapped. It also keeps a
 * diagonal inertia tensor and its inverse, both rebuilt in setRadius, which the constructor and
 * state restore go through.
 */
package com.welronix.brickbreaker_demobuynow.game.physics;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class Sphere extends PhysicsObject {

	private float radius;
	private Matrix3x3 momentOfInertia = new Matrix3x3();
	private Matrix3x3 momentOfInertiaInverse = new Matrix3x3();

	public Sphere(float theRadius) {
		setRadius(theRadius);
	}

	public Sphere() {
		this(1f);
	}

	/**
	 * Writes into storage the point on this sphere's surface facing the other sphere's centre when
	 * the two overlap. For example, this sphere at the origin with radius 1 and the other at (1.5,
	 * 0, 0) with radius 1 give distance 1.5 < 2, scale 1/1.5, and point (1, 0, 0). Returns null
	 * when they don't overlap or the other body is neither kind.
	 */
	public Vector3D getPointOfContactWith(PhysicsObject other, Vector3D storage) {
		if (other instanceof Sphere) {
			float dx = other.currentState.position.x - currentState.position.x;
			float dy = other.currentState.position.y - currentState.position.y;
			float dz = other.currentState.position.z - currentState.position.z;
			float distance = (float)Math.sqrt(dx*dx + dy*dy + dz*dz);
			float touchingDistance = radius + other.getRadius();
			if (distance < touchingDistance) {
				float scale = radius / distance;
				storage.x = dx * scale + currentState.position.x;
				storage.y = dy * scale + currentState.position.y;
				storage.z = dz * scale + currentState.position.z;
				return storage;
			}
		} else if (other instanceof Box) {
			// Box owns the sphere-box test, so the call is forwarded with this sphere as the
			// argument.
			return other.getPointOfContactWith(this, storage);
		}
		return null;
	}

	public boolean doesIntersect(PhysicsObject other, Vector3D where) {
		boolean intersects = false;
		if (other instanceof Sphere) {
			float dx = other.currentState.position.x - currentState.position.x;
			float dy = other.currentState.position.y - currentState.position.y;
			float dz = other.currentState.position.z - currentState.position.z;
			// Squared distances are compared so the square root is taken only once overlap is
			// known.
			float distanceSquared = dx*dx + dy*dy + dz*dz;
			float touchingDistance = radius + other.getRadius();
			float touchingDistanceSquared = touchingDistance*touchingDistance;
			if (distanceSquared < touchingDistanceSquared) {
				float radiusOverDistance = radius / (float)Math.sqrt(distanceSquared);
				where.x = currentState.position.x + dx*radiusOverDistance;
				where.y = currentState.position.y + dy*radiusOverDistance;
				where.z = currentState.position.z + dz*radiusOverDistance;
				intersects = true;
			}
		} else if (other instanceof Box) {
			intersects = other.doesIntersect(this, where);
		}
		return intersects;
	}

	public void fillInIntersectionPoint(PhysicsObject other, Vector3D where) {
		if (other instanceof Sphere) {
		} else if (other instanceof Box) {
			other.fillInIntersectionPoint(this, where);
		}
	}

	public float getRadius() {
		return radius;
	}
	public void setRadius(float newRadius) {
		// Setting the same radius again leaves both matrices as they were.
		if (radius != newRadius) {
			radius = newRadius;

			// Solid-sphere moment 2/5·m·r² goes on the diagonal (flat indices 0, 4 and 8). For
			// example, mass 5 and radius 1 give 2 on the diagonal and 0.5 in the inverse. The mass
			// used is the one at the time of the call.
			float theMoment = .4f*mass*newRadius*newRadius;
			momentOfInertia.m[0] = momentOfInertia.m[4] = momentOfInertia.m[8] = theMoment;
			theMoment = 1f / theMoment;
			momentOfInertiaInverse.m[0] = momentOfInertiaInverse.m[4] = momentOfInertiaInverse.m[8] = theMoment;
		}
	}

	/**
	 * Scratch vector shared by all spheres; each getDistanceToPoint call overwrites it.
	 */
	private static Vector3D tempVector = new Vector3D();
	
	public boolean containsPoint(Vector3D point) {
		// Expects the point relative to the centre, unlike getDistanceToPoint, which converts from
		// world space first.
		return point.getMagnitude() < radius;
	}
	
	public float getDistanceToPoint(Vector3D point) {
		getWorldToObjectTransform().transform(point, tempVector);
		// Negative inside and zero on the surface: a point 3 units from the centre of a radius-1
		// sphere gives 2.
		return tempVector.getMagnitude() - radius;
	}
	
	public void getNormalAtPoint(Vector3D point, Vector3D result) {
		// The outward normal is the direction from the centre, so the centre-relative point is
		// just normalized.
		result.setFrom(point);
		result.normalize();
	}
	
	public boolean hasEdgeAtPoint(Vector3D point) {
		return (Math.abs(point.x) < .0001f) && (Math.abs(point.y) < .0001f) && (Math.abs(point.z) < .0001f);
	}

	public Matrix3x3 getMomentOfInertia() {
		return momentOfInertia;
	}
	
	@Override
	public Matrix3x3 getMomentOfInertiaInverse() {
		return momentOfInertiaInverse;
	}
	
    public void saveState(PLStateSaver saver) {
        super.saveState(saver);
        saver.set("radius", radius);
    }

    public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
        super.initWithStateLoader(loader);
        // Restored through setRadius so the inertia matrices are rebuilt from the loaded radius.
        setRadius(loader.getFloat("radius"));
    }
}
