// Stand-in for the legacy Google AdMob SDK's AdSize (closed SDK jar, not available here).
package com.google.ads;

/** An ad's size in dp. */
public class AdSize {
	/** The IAB medium rectangle, 300x250. */
	public static final AdSize IAB_MRECT = new AdSize(300, 250);

	final int width;
	final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
