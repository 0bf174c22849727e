package com.welronix.brickbreaker_demobuynow.game.physics;

/**
 * A 3x3 matrix stored row-major: m[0..2] is the first row. As an orientation it maps object
 * coordinates to world coordinates, so its rows are the world axes seen from the object.
 */
public class Matrix3x3 {
	public float[] m = new float[9];

	/**
	 * Starts as the identity, so a new orientation is unrotated.
	 */
	public Matrix3x3() {
		setToIdentity();
	}

	public void setToIdentity() {
		float[] m = this.m;
		m[1] = m[2] = m[3] = m[5] = m[6] = m[7] = 0;
		m[0] = m[4] = m[8] = 1;
	}

	/**
	 * Rebuilds the rows into a rotation: the first row is normalised, the second made
	 * perpendicular to it and normalised, and the third is their cross product.
	 */
	public void orthogonalize() {
		float[] m = this.m;
		float s = 1 / (float) Math.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]);
		m[0] *= s;
		m[1] *= s;
		m[2] *= s;
		float d = m[0] * m[3] + m[1] * m[4] + m[2] * m[5];
		m[3] -= d * m[0];
		m[4] -= d * m[1];
		m[5] -= d * m[2];
		s = 1 / (float) Math.sqrt(m[3] * m[3] + m[4] * m[4] + m[5] * m[5]);
		m[3] *= s;
		m[4] *= s;
		m[5] *= s;
		m[6] = m[1] * m[5] - m[2] * m[4];
		m[7] = m[2] * m[3] - m[0] * m[5];
		m[8] = m[0] * m[4] - m[1] * m[3];
	}

	/**
	 * Turns the matrix further by the given angle about a world axis (any length but zero): the
	 * axis-angle rotation is multiplied in from the left.
	 */
	public void rotate(float radians, float ax, float ay, float az) {
		float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
		ax /= len;
		ay /= len;
		az /= len;
		float c = (float) Math.cos(radians), s = (float) Math.sin(radians), t = 1 - c;
		float r0 = t * ax * ax + c, r1 = t * ax * ay - s * az, r2 = t * ax * az + s * ay;
		float r3 = t * ax * ay + s * az, r4 = t * ay * ay + c, r5 = t * ay * az - s * ax;
		float r6 = t * ax * az - s * ay, r7 = t * ay * az + s * ax, r8 = t * az * az + c;
		float[] m = this.m;
		for (int col = 0; col < 3; col++) {
			float a = m[col], b = m[col + 3], e = m[col + 6];
			m[col] = r0 * a + r1 * b + r2 * e;
			m[col + 3] = r3 * a + r4 * b + r5 * e;
			m[col + 6] = r6 * a + r7 * b + r8 * e;
		}
	}

	/**
	 * v = M v, in place.
	 */
	public void transform(Vector3D v) {
		float x = v.x, y = v.y, z = v.z;
		v.x = m[0] * x + m[1] * y + m[2] * z;
		v.y = m[3] * x + m[4] * y + m[5] * z;
		v.z = m[6] * x + m[7] * y + m[8] * z;
	}

	/**
	 * v = transpose(M) v, in place; for a rotation this is the inverse.
	 */
	public void transformTransposed(Vector3D v) {
		float x = v.x, y = v.y, z = v.z;
		v.x = m[0] * x + m[3] * y + m[6] * z;
		v.y = m[1] * x + m[4] * y + m[7] * z;
		v.z = m[2] * x + m[5] * y + m[8] * z;
	}
}
