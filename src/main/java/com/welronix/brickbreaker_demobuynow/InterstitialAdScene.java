/*
 * Shows a medium-rectangle AdMob AdView at the top center of the activity layout, with a Continue
 * button that fades in after a wait. The AdView is created, added, removed and loaded on the
 * Android UI thread, while scene state and button actions run on the game main thread. AdListener
 * callbacks keep adReady and adLoading current. Leaving the scene removes the view and requests
 * the next ad, so an ad can be loading between showings. Callers can check isInterstitialReady and
 * hasInterstitialTimeElapsed before showing the scene, and can set a one-shot runOnDismiss
 * callback.
 */
package com.welronix.brickbreaker_demobuynow;

import android.widget.RelativeLayout;

import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class InterstitialAdScene extends Scene implements AdListener {

	private AdView adView;
	/**
	 * adReady becomes true only in onReceiveAd. adLoading makes requestNewAd return early while a
	 * load is in progress.
	 */
	private boolean adReady = false;
	private boolean adLoading = false;
	/**
	 * Holds the time of the last showing in milliseconds. INTERSTITIAL_GAP_TIME is in seconds and
	 * is multiplied by 1000 when compared.
	 */
	private long timeOfLastInterstitial = 0;
	public static final long INTERSTITIAL_GAP_TIME = 60; // in seconds
	
	private Button continueButton;
	private Runnable runOnDismiss;
	
	private View underlayView;
	
	public InterstitialAdScene() {
		// The ad object is created on the UI thread:
		BrickBreakerApplication.getBrickbreakerApplication().runOnUiThread(new Runnable() {
			public void run() {
				// Create the adView
				adView = new AdView(BrickBreakerApplication.getBrickbreakerApplication(), AdSize.IAB_MRECT, "YOUR_ADMOB_PUBLISHER_ID");
				// Listen for the ad using this scene as a listener:
				adView.setAdListener(InterstitialAdScene.this);
			}
		});
		
		underlayView = new View() {
			public boolean touchDown(TouchEvent.Touch touch, TouchEvent touchEvent) {
				// Tapping the backdrop calls finishAllActions on the button's pending wait, fade
				// and enable sequence, and the touch is consumed.
				continueButton.finishAllActions();
				return true;
			}
		};
		underlayView.setSize(Director.screenSize);
		addChild(underlayView);
		
		continueButton = new Button("Continue", "ui.InterstitialContinueButton");
		continueButton.setOpacity(0);
		continueButton.setInteractionEnabled(false);
		continueButton.setAlterImageOnDisabled(false);
		
		
		continueButton.addListener(new Button.Listener() {
			public void buttonClicked(Button b) {
				// The scene is popped first. The callback then runs once and is cleared, so each
				// setRunOnDismiss gives at most one call.
				Director.popScene();
				if(runOnDismiss != null) {
					runOnDismiss.run();
					runOnDismiss = null;
				}
			}
		});
		addChild(continueButton);
	}

	
	public boolean escapePressed(KeyEvent event) {
		// Escape dismisses only once the button has been enabled, but it is always consumed.
		if(continueButton.isInteractionEnabled()) {
			Director.popScene();
			if(runOnDismiss != null) {
				runOnDismiss.run();
				runOnDismiss = null;
			}
		}
		return true;
	}

	public boolean trackballEvent(TrackballEvent message) {
		// Consumes trackball input so nothing beneath the scene reacts to it.
		return true;
	}
	
	public void sceneWillAppear(boolean animate) {
		super.sceneWillAppear(animate);
		// The gap used by hasInterstitialTimeElapsed is measured from when the scene appears.
		timeOfLastInterstitial = System.currentTimeMillis();
		
		// Resets the button on every appearance, because a previous showing left it visible and
		// enabled.
		continueButton.setOpacity(0);
		continueButton.setInteractionEnabled(false);
		
		// The ad view has to be added on the UI thread:
		BrickBreakerApplication.getBrickbreakerApplication().runOnUiThread(new Runnable() {
			public void run() {
				RelativeLayout rl = (RelativeLayout)BrickBreakerApplication.getBrickbreakerApplication().findViewById(R.id.relative_layout);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				rl.addView(adView, params);
				
				Director.runOnMainThread(new Runnable() {
					public void run() {
						// Position the continue button at the bottom center and fade it in after a delay
						continueButton.setPosition((Director.screenSize.width - continueButton.getWidth()) / 2, Director.screenSize.height - continueButton.getHeight());
						// Waits 2, fades the button in, and only then enables it.
						continueButton.addAction(new SequenceAction(new WaitAction(2), new FadeToAction(1, continueButton, 1), new CallFunctionAction(new Runnable() {
							public void run() {
								continueButton.setInteractionEnabled(true);
							}
						})));
					}
				});
			}
		});
	}
	
	public void sceneWillDisappear(boolean finished) {
		super.sceneWillDisappear(finished);
		BrickBreakerApplication.getBrickbreakerApplication().runOnUiThread(new Runnable() {
			public void run() {
				// Remove the ad view and request a new ad:
				RelativeLayout rl = (RelativeLayout)BrickBreakerApplication.getBrickbreakerApplication().findViewById(R.id.relative_layout);
				// The view is detached here and reattached in sceneWillAppear. Requesting a new ad
				// right away prepares the next showing.
				rl.removeView(adView);
				requestNewAd();
			}
		});
	}
	
	public void requestNewAd() {
		if (adLoading)
			return;
		adReady = false;
		System.out.println("InterstitialAdScene: Requesting new ad!");
		BrickBreakerApplication.getBrickbreakerApplication().runOnUiThread(new Runnable() {
			public void run() {
				adLoading = true;
				AdRequest request = new AdRequest();
				adView.loadAd(request);
			}
		});
	}
	
	public boolean isInterstitialReady() {
		return adReady;
	}
	
	public boolean hasInterstitialTimeElapsed() {
		// If the clock went backwards, the timestamp is reset and the gap counts as elapsed.
		// Otherwise, with a last showing at 1,000,000 ms, the result turns true once the time
		// passes 1,060,000 ms.
		if (System.currentTimeMillis() < timeOfLastInterstitial) {
			timeOfLastInterstitial = System.currentTimeMillis();
			return true;
		} else {
			return (System.currentTimeMillis() > (timeOfLastInterstitial + (INTERSTITIAL_GAP_TIME * 1000)));
		}
	}
	
	// Relating to AdListener:
	public void onDismissScreen(Ad arg0) {
		System.out.println("InterstitialAdScene: onDismissScreen called");
		Director.runOnMainThread(new Runnable() {
			public void run() {
				// The ad's own dismissal goes through escapePressed on the main thread, so it
				// closes the scene only once the Continue button is enabled.
				escapePressed(null);
			}
		});
	}

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		System.out.println("InterstitialAdScene: Failed to receive ad!");
		adReady = false;
		// Clearing adLoading lets a later requestNewAd try again. Nothing here retries
		// automatically.
		adLoading = false;
	}

	public void onLeaveApplication(Ad arg0) {
		System.out.println("InterstitialAdScene: onLeaveApplication called");
	}

	public void onPresentScreen(Ad arg0) {
		System.out.println("InterstitialAdScene: onPresentScreen called");
	}

	public void onReceiveAd(Ad arg0) {
		System.out.println("InterstitialAdScene: Received ad!");
		adReady = true;
		adLoading = false;
	}
	
	public void setRunOnDismiss(Runnable r) {
		this.runOnDismiss = r;
	}
}
