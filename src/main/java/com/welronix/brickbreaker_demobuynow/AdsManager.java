/*
 * Decides whether to show a banner and an interstitial by fetching an order from a server for each
 * ad point on a background thread, then either configures the AdWhirl banner layout or creates the
 * interstitial scene. The banner is wanted only while both adVisible and adOpen are true, and it
 * is shown only once an ad has been received. Callbacks from ConcreteAdWhirlLayout (adRecieved,
 * adFailed, sizeChanged) drive showing, hiding and repositioning. While the banner is shown, a
 * close button and a black underlay sit in the overlay beside it. Work moves between the Android
 * UI thread (runOnUiThread) and the game main thread (Director.runOnMainThread).
 */
package com.welronix.brickbreaker_demobuynow;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.net.HttpRunner;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.util.RGBAColor;

public class AdsManager implements AdWhirlLayout.AdWhirlInterface {
	
	private static final int NONE_SERVER_TYPE = 0;
	/**
	 * Compared with the first byte of the banner response; an empty response or any other first
	 * byte leaves shouldShowBanner false.
	 */
	private static final int BANNER_TYPE_ADWHIRL = 1;
	private static final int INTER_TYPE_ADMOB = 1;
	
	/**
	 * Select which URL and which pair of checking and checked flags getOrderFromServer uses.
	 */
	private static final int AD_POINT_BANNER = 0;
	private static final int AD_POINT_INTER = 1;
	
	private static final String SERVER_ADDRESS_BANNER = "http://www.studio.example/marketing/6androidlitebanner.dat";
	private static final String SERVER_ADDRESS_INTER = "http://www.studio.example/marketing/6androidliteandroidInter.dat";
	
	private ConcreteAdWhirlLayout adWhirlLayout;
	
	/**
	 * showAds needs both adVisible and adOpen, and adReady is additionally required before
	 * makeAdVisible runs.
	 */
	private boolean adVisible = false;
	private boolean adReady = false;
	
	private boolean adOpen = false;
	/**
	 * adReopenTimer grows in update while the ad is closed, and adCloseTimer grows while it is
	 * open and the game clock runs.
	 */
	public float adReopenTimer = 0;
	public float adCloseTimer = 0;
	public static final float CLOSE_AD_INTERVAL = 5;
	public static final float RESHOW_INTERVAL = 60;
	
	public Button removeAdButton;
	public View removeAdButtonUnderlay;
	
	/**
	 * The checking flags stop duplicate requests while one is in flight. The checked flags are set
	 * only on a successful fetch, so a failed fetch leads to a retry on a later call.
	 */
	private boolean checkingServerForBanner = false;
	private boolean checkingServerForInterstitial = false;
	private boolean checkedServerForBanner = false;
	private boolean checkedServerForInterstitial = false;
	private boolean shouldShowBanner = false;
	private boolean shouldShowInter = false;
	
	public AdsManager() {
		// The layout comes from the activity's view tree and starts hidden and unfocusable, so it
		// cannot take input before an ad is shown.
		adWhirlLayout = (ConcreteAdWhirlLayout) BrickBreakerApplication.getBrickbreakerApplication().findViewById(R.id.adwhirl_layout);
		adWhirlLayout.setVisibility(android.view.View.INVISIBLE);
		adWhirlLayout.setFocusable(false);
		adWhirlLayout.setFocusableInTouchMode(false);
		
		loadAdWhirl();
		setUpInterstitialAds();
		
		BrickBreakerApplication.getBrickbreakerApplication().runBeforePause(new Runnable() {
			public void run() {
			}
		});
		BrickBreakerApplication.getBrickbreakerApplication().runBeforeResume(new Runnable() {
			public void run() {
			}
		});
		
	}
	
	/**
	 * The first call only starts the server fetch. On success, getOrderFromServer calls this
	 * again, and the banner is then configured on the UI thread if the order asked for it.
	 */
	public void loadAdWhirl() {
		if (checkingServerForBanner)
			return;
		if(!checkedServerForBanner)
			getOrderFromServer(AD_POINT_BANNER);
		else {
			if(shouldShowBanner) {
				BrickBreakerApplication.getBrickbreakerApplication().runOnUiThread(new Runnable() {
					public void run() {
						int width = 320;
						int height = 52;
						DisplayMetrics metrics = BrickBreakerApplication.getBrickbreakerApplication().getResources().getDisplayMetrics();
						float scale = metrics.density;
						// Converts the dp size to pixels, and the int compound assignment
						// truncates. With density 1.5, 320x52 becomes 480x78.
						width *= scale;
						height *= scale;
						AdWhirlTargeting.setTestMode(true);
						AdWhirlManager.setConfigExpireTimeout(5 * 60 * 1000);

						// Registers this manager so that pushSubView, rollover and onSizeChanged
						// report back here.
						adWhirlLayout.setManager(AdsManager.this);
						adWhirlLayout.setAdWhirlInterface(AdsManager.this);
						adWhirlLayout.setMaxWidth(width);
						adWhirlLayout.setMaxHeight(height);
						adWhirlLayout.setVisibility(android.view.View.INVISIBLE);
						adWhirlLayout.setFocusable(false);
						adWhirlLayout.setFocusableInTouchMode(false);
					}
				});
			}
		}
	}
	
	/**
	 * Works the same way as loadAdWhirl. Once the interstitial order is known and positive, it
	 * creates the scene on the application and requests its first ad.
	 */
	public void setUpInterstitialAds() {
		if (checkingServerForInterstitial)
			return;
		if(!checkedServerForInterstitial)
			getOrderFromServer(AD_POINT_INTER);
		else {
			if(shouldShowInter) {
				Director.runOnMainThread(new Runnable() {
					public void run() {
						// The following code initializes the ad and has us remembered as its interstitial ad listener (runs on main thread):
						BrickBreakerApplication.getBrickbreakerApplication().interstitialScene = new InterstitialAdScene();
						BrickBreakerApplication.getBrickbreakerApplication().interstitialScene.requestNewAd();
					}
				});
			}
		}
	}

	/**
	 * Acts only on a real change. It restarts the close countdown so a fresh showing gets the full
	 * CLOSE_AD_INTERVAL.
	 */
	public void setAdsVisible(boolean adVisible) {
		if (this.adVisible != adVisible) {
			this.adVisible = adVisible;
			adCloseTimer = 0;
			refreshAdVisibility();
		}
	}
	
	public void setAdsOpen(boolean adOpen) {
		if (this.adOpen != adOpen) {
			this.adOpen = adOpen;
			adCloseTimer = 0;
			refreshAdVisibility();
		}
	}
	
	public void closeAd() {
		// The reopen timer is reset only when the ad was actually open, so repeated closes do not
		// restart the count.
		if (adOpen) {
			adReopenTimer = 0;
		}
		setAdsOpen(false);
	}
	
	/**
	 * There are four cases: the order is still unknown (fetch it), the ad is wanted and ready
	 * (show it), the ad is wanted but not yet received (start rotation so adRecieved can show it
	 * later), or it is not wanted (hide it).
	 */
	public void refreshAdVisibility() {
		if(!checkedServerForBanner)
			loadAdWhirl();
		else if (showAds() && adReady) {
			makeAdVisible();
		} else if (showAds()) {
			BrickBreakerApplication.getBrickbreakerApplication().runOnUiThread(new Runnable() {
				public void run() {
					adWhirlLayout.startAdRefresh();
				}
			});
		} else {
			makeAdDisappear();
		}
	}
	
	public boolean showAds() {
		return adVisible && adOpen;
	}
	
	private void makeAdVisible() {
		// The banner appears only in demo mode. Even then it needs a known positive order and a
		// received ad.
		if(BrickBreakerApplication.getBrickbreakerApplication().demoMode) { // We should load AdWhirl
			if(!checkedServerForBanner)
				loadAdWhirl();
			else if(shouldShowBanner && adReady) {
				BrickBreakerApplication.getBrickbreakerApplication().runOnUiThread(new Runnable() {
					public void run() {
						adWhirlLayout.setVisibility(android.view.View.VISIBLE);
						// Move the view to the end:
						ViewParent p = adWhirlLayout.getParent();
						if(p instanceof ViewGroup) {
							ViewGroup vg = (ViewGroup)p;
							vg.removeView(adWhirlLayout);
							vg.addView(adWhirlLayout);
						}
						
						adWhirlLayout.setFocusable(true);
						adWhirlLayout.setFocusableInTouchMode(true);
						Director.runOnMainThread(new Runnable() {
							public void run() {
								// The close button and underlay are created once and reused, and
								// are only re-added to the overlay when missing.
								if (removeAdButtonUnderlay == null) { // We should set up the close ad button objects
									removeAdButtonUnderlay = new View();
									removeAdButtonUnderlay.setBackgroundColor(RGBAColor.getBlackColor());
									removeAdButtonUnderlay.setFocusable(false);
									removeAdButton = new Button("ui.AdCloseButton", false);
									removeAdButton.setFocusable(false);
									removeAdButton.addListener(new Button.Listener() {
										public void buttonClicked(Button which) {
											closeAd();
										}
									});
								}
								if (removeAdButtonUnderlay.getSuperView() == null) {
									Director.addOverlayView(removeAdButtonUnderlay);
								}
								if (removeAdButton.getSuperView() == null) {
									Director.addOverlayView(removeAdButton);
								}
								// The button sits just left of the banner and is centered on its
								// height. For example, with a screen width of 800, a banner of
								// 480x78 and a button of 40x30, the position is x = 280, y = 24.
								removeAdButton.setPosition(Director.screenSize.width - adWhirlLayout.getWidth() - removeAdButton.getWidth(), (adWhirlLayout.getHeight() - removeAdButton.getHeight()) / 2);
								removeAdButtonUnderlay.setPosition(removeAdButton.getX() - 1, 0);
								// The underlay starts one unit left of the button and runs to the
								// right edge, one unit taller than the banner. In that example it
								// is 521 wide and 79 high.
								removeAdButtonUnderlay.setSize(Director.screenSize.width - removeAdButtonUnderlay.getX(), adWhirlLayout.getHeight() + 1);
							}
						});
					}
				});
			}
		}
	}
	
	private void makeAdDisappear() {
		BrickBreakerApplication.getBrickbreakerApplication().runOnUiThread(new Runnable() {
			public void run() {
				adWhirlLayout.setVisibility(android.view.View.INVISIBLE);
				adWhirlLayout.setFocusable(false);
				adWhirlLayout.setFocusableInTouchMode(false);
				Director.runOnMainThread(new Runnable() {
					public void run() {
						// The button and underlay are created together, so checking the underlay
						// for null covers both.
						if (removeAdButtonUnderlay != null) {
							if (removeAdButton.getSuperView() != null) {
								Director.removeOverlayView(removeAdButton);
							}
							if (removeAdButtonUnderlay.getSuperView() != null) {
								Director.removeOverlayView(removeAdButtonUnderlay);
							}
						}
					}
				});
			}
		});
	}
	
	/**
	 * With a 1/60 dTime per frame, an open and visible banner closes after about 300 frames of
	 * running game clock. Paused time does not count.
	 */
	public void update(float dTime, GameScene game) {
		if (!adOpen) {
			adReopenTimer += dTime;
		} else if (adVisible && game.isClockRunning()) {
			adCloseTimer += dTime;
			if (adCloseTimer >= CLOSE_AD_INTERVAL) {
				closeAd();
			}
		}
	}
	
	public void adWhirlGeneric() {
		Log.e("AdWhirl SDK", "In adWhirlGeneric()");
	}
	
	public void adRecieved() {
		adReady = true;
		if (showAds() && adWhirlLayout != null) {
			// The banner is shown only while it is hidden, so later ads from rotation do not
			// rebuild the overlay.
			if (adWhirlLayout.getVisibility() == android.view.View.INVISIBLE) {
				makeAdVisible();
			}
		}
	}

	/**
	 * Repeats the button and underlay layout from makeAdVisible with the new banner size, and does
	 * nothing until those views exist.
	 */
	public void sizeChanged(final int newW, final int newH) { // Handles the size change of the adView
		Director.runOnMainThread(new Runnable() {
			public void run() {
				if (removeAdButton != null && removeAdButtonUnderlay != null) {
					removeAdButton.setPosition(Director.screenSize.width - newW - removeAdButton.getWidth(), (newH - removeAdButton.getHeight()) / 2);
					removeAdButtonUnderlay.setPosition(removeAdButton.getX() - 1, 0);
					removeAdButtonUnderlay.setSize(Director.screenSize.width - removeAdButtonUnderlay.getX(), newH + 1);
				}
			}
		});
	}
	
	public void adFailed(boolean tryingNext) {
		// When tryingNext is true, AdWhirl still has another network to try. Only a final failure
		// clears adReady and hides a visible banner.
		if (!tryingNext) {
			adReady = false;
			if (showAds() && adWhirlLayout != null) {
				if (adWhirlLayout.getVisibility() == android.view.View.VISIBLE) {
					makeAdDisappear();
				}
			}
		}
	}
	
	private void getOrderFromServer(final int adPoint) {
		// The flag is set before the thread starts, so calls made while the fetch runs return
		// early.
		if(adPoint == AD_POINT_BANNER)
			checkingServerForBanner = true;
		else
			checkingServerForInterstitial = true;
		new Thread(new Runnable() {
			public void run() {
				// First, get the response from the server:
				String adURL;
				if(adPoint == AD_POINT_BANNER)
					adURL = SERVER_ADDRESS_BANNER;
				else
					adURL = SERVER_ADDRESS_INTER;

				HttpRunner http = new HttpRunner(adURL, 0);
				http.run();
				boolean getSuccessful = false;
				byte[] response = null;
				// An exception from reading the response counts as a failed fetch.
				try {
					response = http.getResponseAsByteArray();
					getSuccessful = true;
				} catch (Exception e) {}
				// The in-flight flag is cleared on both success and failure.
				if(adPoint == AD_POINT_BANNER)
					checkingServerForBanner = false;
				else
					checkingServerForInterstitial = false;
				if(getSuccessful) {
					if (adPoint == AD_POINT_BANNER) {
						checkedServerForBanner = true;
						shouldShowBanner = response.length > 0 && (response[0] == BANNER_TYPE_ADWHIRL);
						// The follow-up step runs on the UI thread. loadAdWhirl then posts its own
						// configuration step.
						BrickBreakerApplication.getBrickbreakerApplication().runOnUiThread(new Runnable() {
							public void run() {
								if(shouldShowBanner) {
									System.out.println("Response says adwhirl!");
									loadAdWhirl();
								}
								else
									adWhirlLayout.setVisibility(android.view.View.INVISIBLE);
							}
						});
					} else {
						checkedServerForInterstitial = true;
						shouldShowInter = response.length > 0 && (response[0] == INTER_TYPE_ADMOB);
						BrickBreakerApplication.getBrickbreakerApplication().runOnUiThread(new Runnable() {
							public void run() {
								if(shouldShowInter) {
									System.out.println("Response says admob!");
									// Initializes the interstitial ad scene and requests an ad:
									setUpInterstitialAds();
								}
							}
						});
					}
				} else {
					// The checked flag stays false, so a later loadAdWhirl, setUpInterstitialAds
					// or refreshAdVisibility call fetches again.
					System.out.println("Ad Order Retrieval Failed!");
				}
			}
		}, "Ad Order Retrieval Thread").start();
	}
}
