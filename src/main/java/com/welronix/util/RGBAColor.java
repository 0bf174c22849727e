/*
 * An immutable colour of four float components, and a fixed palette of shared instances returned
 * by static getters. The getters only read fields, so an instance never changes once built.
 */
package com.welronix.util;

/** An immutable colour with red, green, blue and alpha components in 0..1. */
public class RGBAColor {
	/**
	 * Each palette colour is built once when the class loads, and its getter always returns that
	 * same instance. Mid-range values set the mixed colours, e.g. brown is 0.6, 0.4, 0.2 and
	 * orange is 1, 0.5, 0, all opaque.
	 */
	private static final RGBAColor BLACK = new RGBAColor(0, 0, 0, 1), WHITE = new RGBAColor(1, 1, 1, 1),
			CLEAR = new RGBAColor(0, 0, 0, 0), RED = new RGBAColor(1, 0, 0, 1), GREEN = new RGBAColor(0, 1, 0, 1),
			BLUE = new RGBAColor(0, 0, 1, 1), BROWN = new RGBAColor(.6f, .4f, .2f, 1), GRAY = new RGBAColor(.5f, .5f, .5f, 1),
			MAGENTA = new RGBAColor(1, 0, 1, 1), ORANGE = new RGBAColor(1, .5f, 0, 1), YELLOW = new RGBAColor(1, 1, 0, 1);
	
	/**
	 * Components are stored exactly as passed; the constructor does not clamp, so a value outside
	 * 0..1 is kept as it is.
	 */
	private final float red, green, blue, alpha;
	
	/** Native code constructs colours through this signature. */
	public RGBAColor(float red, float green, float blue, float alpha) {
		this.red = red;
		this.green = green;
		this.blue = blue;
		this.alpha = alpha;
	}
	
	public float getRed() { return red; }
	public float getGreen() { return green; }
	public float getBlue() { return blue; }
	public float getAlpha() { return alpha; }
	
	/**
	 * The palette getters hand out shared instances, so identity comparison with another call's
	 * result holds.
	 */
	public static RGBAColor getBlackColor() { return BLACK; }
	public static RGBAColor getWhiteColor() { return WHITE; }
	public static RGBAColor getClearColor() { return CLEAR; }
	public static RGBAColor getRedColor() { return RED; }
	public static RGBAColor getGreenColor() { return GREEN; }
	public static RGBAColor getBlueColor() { return BLUE; }
	public static RGBAColor getBrownColor() { return BROWN; }
	public static RGBAColor getGrayColor() { return GRAY; }
	public static RGBAColor getMagentaColor() { return MAGENTA; }
	public static RGBAColor getOrangeColor() { return ORANGE; }
	public static RGBAColor getYellowColor() { return YELLOW; }
}
