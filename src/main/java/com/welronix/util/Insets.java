package com.welronix.util;

/** Edge insets (margins) of a rectangle. */
public abstract class Insets {
	public abstract int getTop();
	public abstract int getLeft();
	public abstract int getBottom();
	public abstract int getRight();
	public abstract void setBottom(int bottom);
	
	/** Returns insets in int form: the argument itself when it already is one. */
	public static Int toInt(Insets insets) {
		if (insets instanceof Int) {
			return (Int) insets;
		}
		return new Int(insets.getLeft(), insets.getRight(), insets.getTop(), insets.getBottom());
	}
	
	public static class Int extends Insets {
		public int top, bottom, left, right;
		
		public Int(int left, int right, int top, int bottom) {
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
		}
		
		public int getTop() { return top; }
		public int getLeft() { return left; }
		public int getBottom() { return bottom; }
		public int getRight() { return right; }
		public void setBottom(int bottom) { this.bottom = bottom; }
	}
}
