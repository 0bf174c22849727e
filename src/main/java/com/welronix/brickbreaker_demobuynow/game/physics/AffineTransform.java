/*
 * Holds a 3x4 row-major affine matrix in m, with the rotation in the left three columns and the
 * translation at indices 3, 7 and 11. The setters build the matrix from a PhysicsObject's current
 * orientation and position. They can map object to world, world to object, or one object's frame
 * into another's by composing those two steps. The transform methods then apply the matrix to
 * Vector3D values, with or without the translation.
 */
package com.welronix.brickbreaker_demobuynow.game.physics;

public class AffineTransform {
	/**
	 * Row r occupies m[4r] to m[4r+3], and a point p maps to each row dotted with (p, 1).
	 */
	public float[] m = new float[12];
	
	public AffineTransform() {
		// Builds the identity: new float arrays start zero-filled, so only the diagonal needs
		// writing.
		float[] m = this.m;
		this.m[0] = 1;
		m[5] = 1;
		m[10] = 1;		
	}
	
	public AffineTransform(PhysicsObject src, PhysicsObject dst) {
		setTransformObjectToObject(src, dst);
	}
	
	/**
	 * A true reverse gives object-to-world, and false gives world-to-object.
	 */
	public AffineTransform(PhysicsObject obj, boolean reverse) {
		if (reverse)
			setTransformObjectToWorld(obj);
		else
			setTransformWorldToObject(obj);
	}
		
	public void setFrom(AffineTransform t) {
		System.arraycopy(t.m, 0, m, 0, m.length);
	}
	
	/**
	 * The result maps a point p in src's frame to R_dst^T (R_src p + t_src - t_dst), which is its
	 * coordinates in dst's frame.
	 */
	public void setTransformObjectToObject(PhysicsObject src, PhysicsObject dst) {
		// Transform from src to world
		setTransformObjectToWorld(src);
				
		// Move back to dst's origin, then rotate by the transpose (inverse)
		// of dst's orientation
		
		PhysicsObject.ObjectState dstState = dst.currentState;
		
		float x, y, z;
		x = dstState.position.x;
		y = dstState.position.y;
		z = dstState.position.z;
		
		// Subtracting dst's position from the translation column first lets the inverse rotation
		// act on the offset from dst's origin.
		m[3] -= x;
		m[7] -= y;
		m[11] -= z;
		
		float[] objectMatrix = dstState.orientation.m;
		

		float a, b, c, d;
		
		// Each entry is a column of dst's orientation dotted with a column of m, giving R_dst^T
		// times m; with an identity dst orientation, a through l equal the old m[0] through m[11].
		a = objectMatrix[0]*m[0] + objectMatrix[3]*m[4] + objectMatrix[6]*m[8];
		b = objectMatrix[0]*m[1] + objectMatrix[3]*m[5] + objectMatrix[6]*m[9];
		c = objectMatrix[0]*m[2] + objectMatrix[3]*m[6] + objectMatrix[6]*m[10];
		d = objectMatrix[0]*m[3] + objectMatrix[3]*m[7] + objectMatrix[6]*m[11];

		float e, f, g, h;
		e = objectMatrix[1]*m[0] + objectMatrix[4]*m[4] + objectMatrix[7]*m[8];
		f = objectMatrix[1]*m[1] + objectMatrix[4]*m[5] + objectMatrix[7]*m[9];
		g = objectMatrix[1]*m[2] + objectMatrix[4]*m[6] + objectMatrix[7]*m[10];
		h = objectMatrix[1]*m[3] + objectMatrix[4]*m[7] + objectMatrix[7]*m[11];

		float i, j, k, l;
		i = objectMatrix[2]*m[0] + objectMatrix[5]*m[4] + objectMatrix[8]*m[8];
		j = objectMatrix[2]*m[1] + objectMatrix[5]*m[5] + objectMatrix[8]*m[9];
		k = objectMatrix[2]*m[2] + objectMatrix[5]*m[6] + objectMatrix[8]*m[10];
		l = objectMatrix[2]*m[3] + objectMatrix[5]*m[7] + objectMatrix[8]*m[11];

		// Temporaries are needed because every product reads the old entries, and writing in place
		// would mix old and new rows.
		m[0] = a;
		m[1] = b;
		m[2] = c;
		m[3] = d;

		m[4] = e;
		m[5] = f;
		m[6] = g;
		m[7] = h;

		m[8] = i;
		m[9] = j;
		m[10] = k;
		m[11] = l;
	}
	
	
	public void setTransformObjectToWorld(PhysicsObject obj) {
		
		m[0] = obj.currentState.orientation.m[0];
		m[1] = obj.currentState.orientation.m[1];
		m[2] = obj.currentState.orientation.m[2];
		
		m[4] = obj.currentState.orientation.m[3];
		m[5] = obj.currentState.orientation.m[4];
		m[6] = obj.currentState.orientation.m[5];

		m[8] = obj.currentState.orientation.m[6];
		m[9] = obj.currentState.orientation.m[7];
		m[10] = obj.currentState.orientation.m[8];		
		
		m[3] = obj.currentState.position.x;
		m[7] = obj.currentState.position.y;
		m[11] = obj.currentState.position.z;
	}
	
	/**
	 * This is the inverse of setTransformObjectToWorld: it uses the transposed orientation and a
	 * translation of -R^T p. For an identity orientation at (2, 0, 0), the translation becomes
	 * (-2, 0, 0), so the world point (2, 0, 0) maps to the origin.
	 */
	public void setTransformWorldToObject(PhysicsObject obj) {
		m[0] = obj.currentState.orientation.m[0];
		m[1] = obj.currentState.orientation.m[3];
		m[2] = obj.currentState.orientation.m[6];
		
		m[4] = obj.currentState.orientation.m[1];
		m[5] = obj.currentState.orientation.m[4];
		m[6] = obj.currentState.orientation.m[7];

		m[8] = obj.currentState.orientation.m[2];
		m[9] = obj.currentState.orientation.m[5];
		m[10] = obj.currentState.orientation.m[8];		
		
		float x, y, z;
		x = -obj.currentState.position.x;
		y = -obj.currentState.position.y;
		z = -obj.currentState.position.z;
		
		// This must follow the rotation writes, because it reads those new entries.
		m[3] =  m[0]*x + m[1]*y + m[2]*z;
		m[7] =  m[4]*x + m[5]*y + m[6]*z;
		m[11] =  m[8]*x + m[9]*y + m[10]*z;
	}
	

	public void transform(Vector3D src, Vector3D dst) {
		dst.x = m[0]*src.x + m[1]*src.y + m[2]*src.z + m[3];
		dst.y = m[4]*src.x + m[5]*src.y + m[6]*src.z + m[7];
		dst.z = m[8]*src.x + m[9]*src.y + m[10]*src.z + m[11];
	}
	
	/**
	 * Applies the same map to loose coordinates without needing a source Vector3D.
	 */
	public void transform(float x, float y, float z, Vector3D dst) {
		dst.x = m[0]*x + m[1]*y + m[2]*z + m[3];
		dst.y = m[4]*x + m[5]*y + m[6]*z + m[7];
		dst.z = m[8]*x + m[9]*y + m[10]*z + m[11];
	}
	
	public void transform(Vector3D vec) {
		float x, y, z;
		
		// Locals hold the results so that all three outputs use the original coordinates.
		x = m[0]*vec.x + m[1]*vec.y + m[2]*vec.z + m[3];
		y = m[4]*vec.x + m[5]*vec.y + m[6]*vec.z + m[7];
		z = m[8]*vec.x + m[9]*vec.y + m[10]*vec.z + m[11];
		
		vec.x = x;
		vec.y = y;
		vec.z = z;
	}
		
	/**
	 * Applies only the 3x3 part, for direction vectors, which translation must not move.
	 */
	public void transformNoTranslate(Vector3D vec) {
		float x, y, z;
		
		x = m[0]*vec.x + m[1]*vec.y + m[2]*vec.z;
		y = m[4]*vec.x + m[5]*vec.y + m[6]*vec.z;
		z = m[8]*vec.x + m[9]*vec.y + m[10]*vec.z;
		
		vec.x = x;
		vec.y = y;
		vec.z = z;
	}
		
	public void transformNoTranslate(Vector3D src, Vector3D dst) {
		dst.x = m[0]*src.x + m[1]*src.y + m[2]*src.z;
		dst.y = m[4]*src.x + m[5]*src.y + m[6]*src.z;
		dst.z = m[8]*src.x + m[9]*src.y + m[10]*src.z;
	}
}
