package com.welronix.brickbreaker_demobuynow.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.ViewGroup;

import com.google.ads.AdView;
import com.welronix.brickbreaker_demobuynow.AdsManager;
import com.welronix.brickbreaker_demobuynow.InterstitialAdScene;
import com.welronix.brickbreaker_demobuynow.R;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.highscores.HighScoresManager;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.brickbreaker_demobuynow.scene.main.MainScene;
import com.welronix.device.OrderServer;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.util.Rect;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The demo build's banner, interstitial and analytics, the ad orders served. */
public class AdsTest extends MenuDevice {
	@Before
	public void serveOrders() throws Exception {
		OrderServer.start(OrderServer.ORDERS);
	}

	/** The profile is a static, kept by the next test in this sandbox unless dropped. */
	@After
	public void stopServing() throws Exception {
		OrderServer.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		Field f = Profile.class.getDeclaredField("sharedProfile");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void bannerShowsInPlayClosesAndReopens() throws Exception {
		final Game game = play();
		final AdsManager ads = app.adManager;
		final android.view.View banner = app.findViewById(R.id.adwhirl_layout);
		// Shown once an ad arrived and the level intro opened the ads, with the close button
		// left of the banner and the black underlay behind both to the screen's right edge.
		assertTrue(waitFor(() -> shown(banner, ads), 20));
		Rect button = screenRect(ads.removeAdButton), underlay = screenRect(ads.removeAdButtonUnderlay);
		assertEquals(480 - banner.getWidth(), button.getX() + button.getWidth());
		assertEquals(480, underlay.getX() + underlay.getWidth());
		assertEquals(banner.getHeight() + 1, underlay.getHeight());
		// It closes after 5 s of running game clock.
		launch(game);
		long launched = System.nanoTime();
		assertTrue(waitFor(() -> !shown(banner, ads), 15));
		assertTrue((System.nanoTime() - launched) / 1e9 > 4.5);
		// A lost life reopens it only once it has been closed for the reshow interval (60 s).
		final int lives = game.getLives();
		drag(240, 160, 20, 160);
		assertTrue(waitFor(() -> game.getLives() == lives - 1, 15));
		pass(1);
		assertFalse(shown(banner, ads));
		launch(game);
		onMain(() -> ads.adReopenTimer = AdsManager.RESHOW_INTERVAL);
		drag(240, 160, 20, 160);
		assertTrue(waitFor(() -> shown(banner, ads), 15));
		// The close button closes it.
		tap(ads.removeAdButton);
		assertTrue(waitFor(() -> !shown(banner, ads), 5));
	}

	@Test
	public void interstitialShowsBetweenLevels() throws Exception {
		final Game game = play();
		assertTrue(waitFor(() -> app.interstitialScene != null && app.interstitialScene.isInterstitialReady(), 20));
		final ViewGroup layout = (ViewGroup) app.findViewById(R.id.relative_layout);
		// The first level end shows it; Back is ignored until Continue is enabled (after 3 s).
		finishLevel(game);
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof InterstitialAdScene && adShown(layout), 10));
		final Button next = (Button) field(app.interstitialScene, "continueButton");
		assertFalse(next.isInteractionEnabled());
		key(KeyEvent.KEYCODE_BACK);
		pass(0.5);
		assertTrue(Director.getCurrentScene() instanceof InterstitialAdScene);
		assertTrue(waitFor(next::isInteractionEnabled, 5));
		// Continue goes on to the next level.
		tap(next);
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof GameScene && game.getCurrentLevelIndex() == 1 && !adShown(layout), 10));
		// Within 60 s of it, the next level end goes straight on.
		assertTrue(waitFor(app.interstitialScene::isInterstitialReady, 10));
		finishLevel(game);
		assertTrue(waitFor(() -> {
			assertFalse(Director.getCurrentScene() instanceof InterstitialAdScene);
			return game.getCurrentLevelIndex() == 2;
		}, 20));
	}

	@Test
	public void analyticsEventsReachFlurry() throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setOut(new PrintStream(log, true) {
			public void write(byte[] b, int off, int len) {
				super.write(b, off, len);
				console.write(b, off, len);
			}
		});
		try {
			start(PHONE);
			assertTrue(waitFor(() -> log.toString().contains("Flurry: event \"Device Stats\""), 30));
			assertTrue(log.toString().contains("Flurry: session started (YOUR_FLURRY_API_KEY_DEMO)"));
		} finally {
			System.setOut(console);
		}
	}

	private static boolean shown(android.view.View banner, AdsManager ads) {
		return banner.getVisibility() == android.view.View.VISIBLE && ads.removeAdButton != null && ads.removeAdButton.getSuperView() != null;
	}

	private static boolean adShown(ViewGroup layout) {
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof AdView)
				return true;
		return false;
	}

	/** Completes the level with the cheat, then presses the score dialog's Continue. */
	private void finishLevel(Game game) throws Exception {
		final GameScene scene = app.getCurrentGameScene();
		final Object last = field(scene, "scoreDialog");
		type("imdonenow");
		assertTrue(waitFor(() -> field(scene, "scoreDialog") != last, 10));
		final Button next = (Button) field(field(scene, "scoreDialog"), "continueButton");
		assertTrue(waitFor(() -> next.getScene() instanceof GameScene, 20));
		tap(next);
	}

	/** Launches the ball with the trackball once the paddle lets it go. */
	private void launch(Game game) throws InterruptedException {
		assertTrue(waitFor(() -> !game.getRoom().getPaddle().isSticky(), 10));
		ballClick();
		assertTrue(waitFor(game::isClockRunning, 5));
	}

	/**
	 * Starts a game at the first zone's first level as its level button does, the first-game
	 * tutorial seen and the online scores question answered (no).
	 */
	private Game play() throws Exception {
		start(PHONE);
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof MainScene, 30));
		onMain(() -> {
			Preferences.getSharedPreferences().set("Tutorial:newGameMessageDisplayed", true);
			HighScoresManager.setPromptedForHighScoresEnabled(true);
			HighScoresManager.setOnlineHighScoresEnabled(false);
			return startLevel(LevelSet.getLevelSetAtIndex(0), 0);
		});
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof GameScene, 10));
		return app.getCurrentGame();
	}

	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
