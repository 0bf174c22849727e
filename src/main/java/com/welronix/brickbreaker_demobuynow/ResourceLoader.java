/*
 * Returns this class's own Class object from a static call, and does nothing else.
 */
package com.welronix.brickbreaker_demobuynow;

public class ResourceLoader {
	public static Class initialize() {
		return ResourceLoader.class;
	}
}
