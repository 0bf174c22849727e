// Stand-in for the AdWhirl SDK's AdWhirlTargeting (closed SDK jar, not available here): only the
// member the game calls.
package com.adwhirl;

public class AdWhirlTargeting {
	/** Asks the networks for test ads; the stand-in's placeholders are that already. */
	public static void setTestMode(boolean testMode) {
	}
}
