package com.welronix.util;

/**
 * A rectangle given by its origin (top left, y down) and size. Subclasses store the values as
 * ints ({@link Int}) or floats ({@link Float}).
 */
public abstract class Rect {
	public abstract float getXf();
	public abstract float getYf();
	public abstract float getWidthf();
	public abstract float getHeightf();
	/** Sets origin and size. */
	public abstract void set(float x, float y, float w, float h);
	
	public int getX() { return (int) getXf(); }
	public int getY() { return (int) getYf(); }
	public int getWidth() { return (int) getWidthf(); }
	public int getHeight() { return (int) getHeightf(); }
	
	public void setX(int x) {
		set(x, getYf(), getWidthf(), getHeightf());
	}
	
	public void setY(int y) {
		set(getXf(), y, getWidthf(), getHeightf());
	}
	
	public void setSize(int w, int h) {
		set(getXf(), getYf(), w, h);
	}
	
	/** A new size object with this rect's size. */
	public Size getSize() {
		return new Size.Int(getWidth(), getHeight());
	}
	
	/** Shrinks this rect in place by the insets. */
	public void inset(Insets i) {
		set(getXf() + i.getLeft(), getYf() + i.getTop(), getWidthf() - i.getLeft() - i.getRight(),
				getHeightf() - i.getTop() - i.getBottom());
	}
	
	/** Whether the point lies inside: the left and top edges are inside, the right and bottom are not. */
	public boolean contains(float x, float y) {
		return x >= getXf() && y >= getYf() && x < getXf() + getWidthf() && y < getYf() + getHeightf();
	}
	
	/** Whether the given rect overlaps this one by a non-empty area. */
	public boolean doesIntersect(float x, float y, float w, float h) {
		return x < getXf() + getWidthf() && getXf() < x + w && y < getYf() + getHeightf() && getYf() < y + h;
	}
	
	public static class Int extends Rect {
		public int x, y, w, h;
		
		public Int() {
		}
		
		public Int(int x, int y, int w, int h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
		
		public Int(Rect r) {
			this(r.getX(), r.getY(), r.getWidth(), r.getHeight());
		}
		
		public float getXf() { return x; }
		public float getYf() { return y; }
		public float getWidthf() { return w; }
		public float getHeightf() { return h; }
		public int getX() { return x; }
		public int getY() { return y; }
		public int getWidth() { return w; }
		public int getHeight() { return h; }
		
		public void set(float x, float y, float w, float h) {
			this.x = (int) x;
			this.y = (int) y;
			this.w = (int) w;
			this.h = (int) h;
		}
	}
	
	public static class Float extends Rect {
		public float x, y, w, h;
		
		public Float(float x, float y, float w, float h) {
			set(x, y, w, h);
		}
		
		public float getXf() { return x; }
		public float getYf() { return y; }
		public float getWidthf() { return w; }
		public float getHeightf() { return h; }
		
		public void set(float x, float y, float w, float h) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
	}
}
