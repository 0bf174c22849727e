package com.welronix.util;

/** A 3D point. Native code fills the public fields, so they stay plain floats named x, y, z. */
public class Point3D {
	public float x, y, z;
	
	public Point3D() {
	}
	
	public Point3D(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
	
	public Point3D(Point3D p) {
		this(p.x, p.y, p.z);
	}
}
