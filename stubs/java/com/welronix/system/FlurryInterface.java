// Stand-in for the engine's wrapper of the Flurry analytics SDK (closed SDK jar, not available
// here): it prints each session start, event and session end.
package com.welronix.system;

import java.util.Hashtable;

public class FlurryInterface {
	public static void startFlurry(String apiKey) {
		System.out.println("Flurry: session started (" + apiKey + ")");
	}

	/** params may be null. */
	public static void logFlurryEvent(String event, Hashtable params) {
		System.out.println("Flurry: event \"" + event + "\"" + (params != null ? " " + params : ""));
	}

	public static void destroyFlurry() {
		System.out.println("Flurry: session ended");
	}
}
