package com.welronix.util;

/**
 * A 2D point. Subclasses store the coordinates as ints ({@link Int}) or floats ({@link Float}).
 */
public abstract class Point {
	/** The origin. Shared, so it must never be modified. */
	public static final Point POINT_ZERO = new Int(0, 0);
	
	public static Point makePoint(float x, float y) {
		return new Float(x, y);
	}
	
	public abstract float getXf();
	public abstract float getYf();
	public abstract void set(float x, float y);
	
	public int getX() {
		return (int) getXf();
	}
	
	public int getY() {
		return (int) getYf();
	}
	
	public void set(Point p) {
		set(p.getXf(), p.getYf());
	}
	
	/** Euclidean distance to p. */
	public float distance(Point p) {
		float dx = p.getXf() - getXf(), dy = p.getYf() - getYf();
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
	
	public static class Int extends Point {
		public int x, y;
		
		public Int(int x, int y) {
			this.x = x;
			this.y = y;
		}
		
		public float getXf() { return x; }
		public float getYf() { return y; }
		public int getX() { return x; }
		public int getY() { return y; }
		
		public void set(float x, float y) {
			this.x = (int) x;
			this.y = (int) y;
		}
	}
	
	public static class Float extends Point {
		public float x, y;
		
		public Float() {
		}
		
		public Float(float x, float y) {
			this.x = x;
			this.y = y;
		}
		
		public float getXf() { return x; }
		public float getYf() { return y; }
		
		public void set(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}
}
