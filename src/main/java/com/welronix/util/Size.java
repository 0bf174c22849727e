/*
 * A 2D size base; Int holds public mutable int width and height.
 */
package com.welronix.util;

/** A 2D size. */
public abstract class Size {
	
	public static class Int extends Size {
		public int width, height;
		
		public Int(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}
}
