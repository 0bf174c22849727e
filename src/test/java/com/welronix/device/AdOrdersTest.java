/*
 * Starts the game while no order server is listening and waits until the ads manager has finished
 * both of its server checks. It then asks for ads the way the game would and checks the result. No
 * interstitial scene may exist, and the banner layout must stay invisible. The manager's private
 * progress flags are read through reflection.
 */
package com.welronix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.welronix.brickbreaker_demobuynow.AdsManager;
import com.welronix.brickbreaker_demobuynow.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** Without the studio's ad-order server neither the banner nor the interstitial runs. */
public class AdOrdersTest extends Device {
	/**
	 * Clears the process-wide HTTP proxy properties after each test so they do not carry over into
	 * later tests run in the same JVM.
	 */
	@After
	public void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void withoutTheServerNeitherAdRuns() throws Exception {
		// Starting the order server and stopping it at once leaves nothing listening when the app
		// starts.
		OrderServer.start(OrderServer.ORDERS);
		OrderServer.stop();
		start(PHONE);
		final AdsManager ads = app.adManager;
		// Polls for up to 30 until neither check is still in progress, so the assertions below see
		// finished checks.
		assertTrue(waitFor(() -> !flag(ads, "checkingServerForBanner") && !flag(ads, "checkingServerForInterstitial"), 30));
		showAds(ads);
		pass(2);
		assertNull(app.interstitialScene);
		assertEquals(View.INVISIBLE, app.findViewById(R.id.adwhirl_layout).getVisibility());
	}

	/** What the game does when a banner may show. */
	private void showAds(final AdsManager ads) throws Exception {
		onMain(() -> {
			ads.setAdsVisible(true);
			ads.setAdsOpen(true);
			return null;
		});
	}

	/**
	 * Reads a private boolean field of AdsManager by name; a misspelled or inaccessible field
	 * fails the test with an AssertionError instead of quietly giving false.
	 */
	private static boolean flag(AdsManager ads, String name) {
		try {
			Field f = AdsManager.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.getBoolean(ads);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
