// Stand-in for the engine's wrapper of the Flurry analytics SDK (closed SDK jar, not available
// here): it prints each session start, event and the end of the open session.
package com.welronix.system;

import java.util.Hashtable;

public class FlurryInterface {
	private static boolean open;

	public static void startFlurry(String apiKey) {
		open = true;
		System.out.println("Flurry: session started (" + apiKey + ")");
	}

	/** params may be null. */
	public static void logFlurryEvent(String event, Hashtable params) {
		System.out.println("Flurry: event \"" + event + "\"" + (params != null ? " " + params : ""));
	}

	public static void destroyFlurry() {
		if (open)
			System.out.println("Flurry: session ended");
		open = false;
	}
}
