// Stand-in for the legacy Google AdMob SDK's AdView (closed SDK jar, not available here): loading
// an ad puts a plain placeholder of the ad's size in the view and tells the listener it arrived.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
	private final AdSize size;
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.size = size;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** Shows a fresh placeholder and reports it received, on the UI thread as the SDK does. */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				float density = getResources().getDisplayMetrics().density;
				View ad = new View(getContext());
				ad.setBackgroundColor(Color.DKGRAY);
				removeAllViews();
				addView(ad, new LayoutParams((int) (size.width * density), (int) (size.height * density)));
				if (listener != null)
					listener.onReceiveAd(AdView.this);
			}
		});
	}
}
