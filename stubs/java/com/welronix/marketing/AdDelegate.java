// Stand-in for the studio's in-house ad service (com.welronix.marketing), which can't be reached here.
package com.welronix.marketing;

/** Told what became of an AdView's request. */
public interface AdDelegate {
	/** Asked when the player taps the ad; true opens its link. */
	boolean shouldOpenAd(AdView view);

	void failedToReceiveAd(AdView view);

	void receivedAd(AdView view);
}
