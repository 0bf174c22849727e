// Stand-in for the AdWhirl SDK's AdWhirlLayout (closed SDK jar, not available here): a layout that
// shows a plain placeholder banner each time it is asked for an ad, and refreshes it while visible.
package com.adwhirl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

/**
 * Rotation starts when the layout is told it became visible (onWindowVisibilityChanged) and
 * repeats every REFRESH_INTERVAL ms until it is told otherwise. Each rotation makes one placeholder
 * ad, maxWidth x maxHeight, and hands it to pushSubView on the UI thread.
 */
public class AdWhirlLayout extends RelativeLayout {
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}

	private static final long REFRESH_INTERVAL = 30000;

	/** The network to try after the current one fails; the stand-in has only one, so none. */
	public Object nextRation;

	private int maxWidth;
	private int maxHeight;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable rotation = new Runnable() {
		public void run() {
			rotateThreadedNow();
			handler.postDelayed(this, REFRESH_INTERVAL);
		}
	};

	public AdWhirlLayout(Activity context, String adWhirlKey) {
		super(context);
	}

	public AdWhirlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Told of generic custom-event networks; the stand-in has none, so it is never called. */
	public void setAdWhirlInterface(AdWhirlInterface adWhirlInterface) {
	}

	public void setMaxWidth(int width) {
		maxWidth = width;
	}

	public void setMaxHeight(int height) {
		maxHeight = height;
	}

	/** Becoming visible asks for an ad at once and starts the refresh; anything else stops it. */
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		handler.removeCallbacks(rotation);
		if (visibility == VISIBLE)
			handler.post(rotation);
	}

	/** Fetches the next ad: here a plain grey placeholder, delivered on the UI thread. */
	public void rotateThreadedNow() {
		handler.post(new Runnable() {
			public void run() {
				float density = getResources().getDisplayMetrics().density;
				FrameLayout ad = new FrameLayout(getContext());
				ad.setBackgroundColor(Color.GRAY);
				ad.setLayoutParams(new ViewGroup.LayoutParams(maxWidth > 0 ? maxWidth : (int) (320 * density), maxHeight > 0 ? maxHeight : (int) (50 * density)));
				pushSubView(ad);
			}
		});
	}

	/** Shows an arrived ad in place of the previous one. */
	public void pushSubView(ViewGroup nextView) {
		removeAllViews();
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(nextView.getLayoutParams());
		params.addRule(CENTER_IN_PARENT);
		addView(nextView, params);
	}

	/** Moves on after a network failed to deliver: with one network there is nothing next. */
	public void rollover() {
		nextRation = null;
	}
}
