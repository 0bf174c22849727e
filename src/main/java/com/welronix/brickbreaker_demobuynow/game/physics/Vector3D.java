/*
 * Mutable three-component float vector for the physics code. Most instance operations change this
 * vector in place and return it for chaining. The static helpers write into a caller-supplied
 * result, so they allocate nothing. Components are saved and restored under the keys x, y and z.
 */
package com.welronix.brickbreaker_demobuynow.game.physics;

import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class Vector3D implements PLSavable {
	public float x,y,z;

	public static Vector3D ZERO = new Vector3D();



	public Vector3D() {
	}

	public Vector3D(float initialX, float initialY, float initialZ) {
		x = initialX;
		y = initialY;
		z = initialZ;
	}

	public Vector3D(Vector3D other) {
		setFrom(other);
	}

	public void setFrom(Vector3D other) {
		x = other.x;
		y = other.y;
		z = other.z;
	}

	public boolean equals(Vector3D other) {
		// Exact float comparison with no tolerance.
		return other.x == x && other.y == y && other.z == z;
	}
	
	public void set(float newX, float newY, float newZ) {
		x = newX;
		y = newY;
		z = newZ;
	}

	public void zero() {
		x = y = z = 0f;
	}

	public Vector3D scale(float scalar) {
		x *= scalar;
		y *= scalar;
		z *= scalar;
		return this;
	}

	public Vector3D negate() {
		x = -x;
		y = -y;
		z = -z;
		return this;
	}

	public float getMagnitude() {
		return (float)Math.sqrt(x*x + y*y + z*z);
	}
	
	public float getSquaredMagnitude() {
	    return (x*x + y*y + z*z);
	}

	public Vector3D normalize() {
		setMagnitude(1f);
		return this;
	}

	public void setMagnitude(float magnitude) {
		// Scales by the ratio of target to current length: setting (3, 4, 0) to magnitude 10
		// scales it by 10/5 = 2, giving (6, 8, 0). A zero vector gives 0/0, so every component
		// becomes NaN.
		scale(magnitude / getMagnitude());
	}

	public Vector3D add(Vector3D other) {
		x += other.x;
		y += other.y;
		z += other.z;
		return this;
	}

	public Vector3D subtract(Vector3D other) {
		x -= other.x;
		y -= other.y;
		z -= other.z;
		return this;
	}

	public float dot(Vector3D other) {
		return other.x*x + other.y*y + other.z*z;
	}

	public Vector3D cross(Vector3D other) {
		// New x and y go into temporaries because the new z still needs the old x and y. For
		// example, (1, 0, 0) × (0, 1, 0) gives (0, 0, 1).
		float xn = y*other.z - z*other.y;
		float yn = z*other.x - x*other.z;
		z = x*other.y - y*other.x;
		x = xn;
		y = yn;
		return this;
	}

	/**
	 * Rotates this vector using a vector for the rotation axis and the given angle.
	 */
	public Vector3D rotate(Vector3D axis, float radians) {
	    float cosa = (float)Math.cos(radians);
	    float sina = (float)Math.sin(radians);
	    float acosa = 1f - cosa;

	    float r00, r01, r02;
	    float r10, r11, r12;
	    float r20, r21, r22;
	    
	    // make a unit vector
	    float invLen = 1f/axis.getMagnitude();
	    // The axis is normalized into locals, so any nonzero length works and the caller's axis is
	    // not modified.
	    float ax = axis.x * invLen;
	    float ay = axis.y * invLen;
	    float az = axis.z * invLen;

	    // other useful abbreviations
	    float axy = ax*ay;
	    float axz = ax*az;
	    float ayz = ay*az;
	    
	    // Fill in the matrix
	    r00 =      ax*ax*acosa + cosa;
	    r01 =      axy*acosa - az*sina;
	    r02 =      axz*acosa + ay*sina;
	    
	    r10 =     axy*acosa + az*sina;
	    r11 =      ay*ay*acosa + cosa;
	    r12 =     ayz*acosa - ax*sina;
	    
	    r20 =     axz*acosa - ay*sina;
	    r21 =      ayz*acosa + ax*sina;
	    r22 =       az*az*acosa + cosa;

	    // now transform ourself
	    float ox = x, oy = y, oz = z;
	    // Old components are copied first because each new one needs all three. For example,
	    // rotating (1, 0, 0) by π/2 about (0, 0, 1) uses r00 = 0, r10 = 1 and r20 = 0, yielding
	    // (0, 1, 0).
	    x = r00*ox + r01*oy + r02*oz;
	    y = r10*ox + r11*oy + r12*oz;
	    z = r20*ox + r21*oy + r22*oz;

	    return this;
	}

	/* Class methods. */

	public static void cross(Vector3D left, Vector3D right, Vector3D result) {
		// The result must be a different object from left and right, because result.x is written
		// before left and right are read again for y and z.
		result.x = left.y*right.z - left.z*right.y;
		result.y = left.z*right.x - left.x*right.z;
		result.z = left.x*right.y - left.y*right.x;
	}

	public static void subtract(Vector3D minuend, Vector3D subtrahend, Vector3D difference) {
		difference.x = minuend.x - subtrahend.x;
		difference.y = minuend.y - subtrahend.y;
		difference.z = minuend.z - subtrahend.z;
	}

	/**
	 * Finds the points on the lines through <code>pa1</code>, <code>pa2</code> and through <code>pb1</code>,
	 * <code>pb2</code> that are closest to each other. <br />
	 * The output parameters <code>outA</code> and <code>outB</code> should be preallocated.
	 */
	public static void closestPoints(Vector3D pa1,  Vector3D pa2, Vector3D pb1, Vector3D pb2, Vector3D outA, Vector3D outB) {
		// Three temporaries are allocated on each call; la and lb hold the line directions and are
		// later scaled in place.
		Vector3D la = new Vector3D();
		Vector3D lb = new Vector3D();
		Vector3D pb1MinusPa1 = new Vector3D();

		float s, t;

		subtract(pa2, pa1, la);
		subtract(pb2, pb1, lb);
		subtract(pb1, pa1, pb1MinusPa1);

		// s and t are the positions of the closest points along la and lb. They are chosen so the
		// gap between the two points is perpendicular to both directions.
		float dlald = la.dot(lb);
		float dlaSquared = la.dot(la);
		float dlbSquared = lb.dot(lb);

		// Perpendicular directions decouple the two equations, so each parameter is a plain
		// projection. For A through (0,0,0),(1,0,0) and B through (0,1,1),(0,1,2): d = (0,1,1), so
		// s = 0 and t = -1, giving outA = (0,0,0) and outB = (0,1,0).
		if (dlald == 0) {
			s = la.dot(pb1MinusPa1) / dlaSquared;
			t = -lb.dot(pb1MinusPa1) / dlbSquared;
		} else {
			// t comes from substituting s = (la·lb·t + la·d)/|la|² into the second equation. mu is
			// reused, first as -la·lb/|la|² and then as -(la·lb)²/|la|².
			float mu = -dlald/dlaSquared;
			float numerator = -(lb.dot(pb1MinusPa1) + la.dot(pb1MinusPa1) * mu);
			mu = dlald*mu;
			float denominator = dlbSquared + mu;
			t = numerator / denominator;
			s = (dlald * t + la.dot(pb1MinusPa1)) / dlaSquared;
		}

		// Each output is its line's start point plus the scaled direction.
		outA.setFrom(pa1);
		outA.add(la.scale(s));
		outB.setFrom(pb1);
		outB.add(lb.scale(t));
	}


	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}

	public void saveState(PLStateSaver saver) {
		saver.set("x", x);
		saver.set("y", y);
		saver.set("z", z);
	}

	public void initWithStateLoader(PLStateLoader loader) {
		x = loader.getFloat("x");
		y = loader.getFloat("y");
		z = loader.getFloat("z");
	}
	
}
