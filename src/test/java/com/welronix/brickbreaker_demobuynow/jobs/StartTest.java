package com.welronix.brickbreaker_demobuynow.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.menu.MainMenuView;
import com.welronix.brickbreaker_demobuynow.menu.PointDetectingButton;
import com.welronix.brickbreaker_demobuynow.menu.levelselect.LevelSelectView;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.brickbreaker_demobuynow.scene.main.MainScene;
import com.welronix.brickbreaker_demobuynow.util.Sound;
import com.welronix.brickbreaker_demobuynow.views.PauseDialog;
import com.welronix.system.Preferences;
import com.welronix.system.saving.Store;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Label;

import java.util.regex.Pattern;

import org.junit.Test;

/** The start, the splash video and loading, saving on pause and resuming. */
public class StartTest extends MenuDevice {
	@Test
	public void startReachesTheMainMenuWithItsButtonsAndMusic() throws Exception {
		start(PHONE);
		// Sound on, as this test's fresh preferences have it (an earlier test in this process may
		// have switched it off); the main menu appears a second later at the earliest.
		onMain(() -> {
			Sound.setSoundsEnabled(true);
			return null;
		});
		assertTrue(app.demoMode && app.mcg && app.adManager != null);
		assertEquals("http://www.game-studio.example/redir/brickbreaker_android_buynow.html", app.buyNowURL);
		assertTrue(waitFor(() -> shown(MainMenuView.class) != null, 60));
		String screen = describe();
		for (String b : new String[] { "play", "info", "scores", "settings", "sound", "buyNow", "moreGames", "exit" })
			assertTrue(screen, Pattern.compile("\n +Button \\d+,\\d+ \\d+x\\d+ style MainMenu\\." + b + "Button\n").matcher(screen).find());
		final Sound music = Sound.getSoundNamed("drifted_main2.ogg");
		assertTrue(waitFor(music::isPlaying, 5));
		// The music loops: it still plays past the device's one-second track; Home pauses it, and coming back plays it on.
		pass(1.5);
		assertTrue(music.isPlaying());
		home();
		assertTrue(music.isPaused());
		resume();
		assertTrue(waitFor(music::isPlaying, 5));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(waitFor(app::isFinishing, 5));
	}

	@Test
	public void splashVideoPlaysWhileLoadingAndATapSkipsIt() throws Exception {
		// Loading outlasts the splash: the preload is held at its first step (the test holds the
		// preferences' lock) until the splash is over and the GL thread waits for the loading screen.
		synchronized (Preferences.class) {
			start(PHONE);
			assertTrue(waitFor(() -> glThread().getState() == Thread.State.WAITING, 10));
		}
		assertTrue(waitFor(() -> prefs().getBoolean("SubmittedStatFlags"), 10));
		assertEquals(102, prefs().getInt("firstLaunchVersion"));
		assertTrue(waitFor(() -> glView() == null, 10));
		tap(240, 160);
		// Back at once, well before the video's second is up.
		assertNotNull(glView());
		assertTrue(waitFor(() -> shown(MainMenuView.class) != null, 30));
	}

	@Test
	public void gameInProgressIsSavedOnPauseAndResumedPausedOverItsLevelSelect() throws Exception {
		startAtMainMenu();
		prefs().set("Tutorial:newGameMessageDisplayed", true);
		final LevelSet zone = LevelSet.getLevelSetAtIndex(0);
		onMain(() -> {
			app.getMainScene().gotoSelectLevel(zone);
			return null;
		});
		tap(waitShown(StartTest::firstLevel));
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof GameScene, 10));
		// Home, then back to the same game, which shows paused.
		final GameScene playing = app.getCurrentGameScene();
		home();
		resume();
		assertTrue(waitFor(playing::isMenuVisible, 5));
		assertSame(playing, Director.getCurrentScene());
		home();
		assertNotNull(Store.readData("savegame"));
		// The system ends the program in the background; the player starts it again.
		restart();
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof GameScene, 60));
		final GameScene resumed = app.getCurrentGameScene();
		assertSame(resumed, Director.getCurrentScene());
		assertTrue(resumed.isMenuVisible());
		assertSame(zone, app.getCurrentGame().getLevelSet());
		assertEquals(0, app.getCurrentGame().getCurrentLevelIndex());
		// Leaving the paused game lands on its zone's level select, where its level resumes it.
		tap(waitShown(v -> v instanceof Button && v.getSuperView() instanceof PauseDialog && title(v).equals(Strings.getString("PausedLevelSelect"))));
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof MainScene, 10));
		tap(waitShown(StartTest::firstLevel));
		assertTrue(waitFor(() -> Director.getCurrentScene() == resumed, 10));
		assertSame(resumed, app.getCurrentGameScene());
		assertFalse(resumed.isMenuVisible());
	}

	private static Thread glThread() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("GLThread"))
				return t;
		return null;
	}

	private static boolean firstLevel(View v) {
		return v instanceof PointDetectingButton && ((Button) v).tag == 0 && v.getSuperView().getSuperView() instanceof LevelSelectView;
	}

	/** A button's title (main thread). */
	private static String title(View button) {
		for (Object child : button.getChildrenNodes())
			if (child instanceof Label)
				return ((Label) child).getText();
		return null;
	}
}
