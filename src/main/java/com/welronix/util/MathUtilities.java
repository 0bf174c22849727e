package com.welronix.util;

/** Maths helpers. */
public class MathUtilities {
	public static double pow(double base, double exponent) {
		return Math.pow(base, exponent);
	}
	
	/** Rounds to the nearest int, halves up. */
	public static int round(float f) {
		return Math.round(f);
	}
}
