// Stand-in for the AdWhirl SDK's AdWhirlManager (closed SDK jar, not available here): only the
// member the game calls.
package com.adwhirl;

public class AdWhirlManager {
	/** How long a fetched network configuration stays valid; the stand-in fetches none. */
	public static void setConfigExpireTimeout(long ms) {
	}
}
