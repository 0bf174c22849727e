// Stand-in for the studio's in-house ad service (com.welronix.marketing), which can't be reached
// here: a plain view that fetches no ad and reports none to its delegate.
package com.welronix.marketing;

import com.welronix.ui.Director;
import com.welronix.ui.View;

public class AdView extends View {
	private final AdDelegate delegate;

	/** Would register the app with the marketing server; there is none to register with. */
	public static void InitializeMarketingService(String appId, String appVersion) {
	}

	public AdView(AdDelegate delegate, String placement) {
		this.delegate = delegate;
	}

	/** Reports on the main thread that no ad came, as a failed fetch would. */
	public void requestAd() {
		Director.runOnMainThread(new Runnable() {
			public void run() {
				delegate.failedToReceiveAd(AdView.this);
			}
		});
	}
}
