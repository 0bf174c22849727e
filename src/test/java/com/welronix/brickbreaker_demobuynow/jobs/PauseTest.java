package com.welronix.brickbreaker_demobuynow.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.controllers.PaddleController;

import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.menu.InGameHelpView;
import com.welronix.brickbreaker_demobuynow.menu.MainMenuView;
import com.welronix.brickbreaker_demobuynow.menu.levelselect.LevelSelectView;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.brickbreaker_demobuynow.scene.main.MainScene;
import com.welronix.brickbreaker_demobuynow.views.FullScreenTutorial;
import com.welronix.brickbreaker_demobuynow.views.PauseDialog;
import com.welronix.brickbreaker_demobuynow.views.TutorialView;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.node.Label;
import com.welronix.util.Point;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The pause dialog; the tutorials and hints in play. */
public class PauseTest extends InGame {
	@Test
	public void pauseResumeHelpAndRestart() throws Exception {
		begin();
		GameScene scene = enter(0, 0);
		Game game = scene.getGame();
		launch(game);
		// The pause button pauses the game; the dialog's close button resumes it.
		View dialog = pause(scene);
		double time = game.getLevelTime();
		pass(0.3);
		assertEquals(time, game.getLevelTime(), 0);
		tapWhenReady((View) field(dialog, "closeButton"));
		assertTrue(waitFor(() -> !scene.isMenuVisible() && scene.getGamePauseLevel() == 0 && game.getLevelTime() > time, 5));
		// The menu key opens and closes it; back opens it.
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(waitFor(() -> scene.isMenuVisible() && scene.getGamePauseLevel() > 0, 5));
		pass(0.3);
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(waitFor(() -> !scene.isMenuVisible() && scene.getGamePauseLevel() == 0, 5));
		pass(0.3);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(waitFor(() -> scene.isMenuVisible() && scene.getGamePauseLevel() > 0, 5));
		// Help shows the rules; the menu key can't close the menu under it; back returns to the dialog.
		prefs().set("lastSelectedInfoTab", 2);
		tapWhenReady((View) field(dialog, "helpButton"));
		waitShown(InGameHelpView.class);
		assertEquals(0, prefs().getInt("lastSelectedInfoTab"));
		key(KeyEvent.KEYCODE_MENU);
		pass(0.3);
		assertTrue(scene.isMenuVisible());
		assertNotNull(shown(InGameHelpView.class));
		key(KeyEvent.KEYCODE_BACK);
		waitShown(PauseDialog.class);
		assertTrue(waitFor(() -> shown(InGameHelpView.class) == null, 5));
		// Reset plays the level again from its start, the menu gone.
		tapWhenReady((View) field(dialog, "resetButton"));
		assertTrue(waitFor(() -> !scene.isMenuVisible() && scene.getGamePauseLevel() == 0, 5));
		assertEquals(0, game.getLevelTime(), 0);
		assertFalse(game.isClockRunning());
		assertTrue(game.getRoom().getPaddle().hasCaughtBalls());
	}

	@Test
	public void levelSelectMainMenuAndBackLeaveTheGameResumable() throws Exception {
		begin();
		GameScene scene = enter(0, 0);
		Game game = scene.getGame();
		launch(game);
		// Level select leaves the game for the zone's level select; the game stays the one to resume.
		tapWhenReady((View) field(pause(scene), "levelSelect"));
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof MainScene && shown(LevelSelectView.class) != null, 5));
		resumable(scene);
		// Main menu leaves it for the main menu.
		tapWhenReady((View) field(pause(back(scene)), "mainMenuButton"));
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof MainScene, 5));
		waitShown(MainMenuView.class);
		assertNull(shown(LevelSelectView.class));
		resumable(scene);
		// Back on the dialog leaves the game too, the dialog left open in it.
		pause(back(scene));
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof MainScene, 5));
		assertTrue(scene.isMenuVisible());
		resumable(scene);
	}

	@Test
	public void firstGameTutorialCardAndStuckHintOnATrackballDevice() throws Exception {
		begin(false);
		type("resettutorial");
		// The hint waits for 30 s of game time: the game runs 20 times as fast.
		console("tdf=20");
		GameScene scene = open(0, 3);
		Game game = scene.getGame();
		// The first game's tutorial holds the game until its continue button; it is marked seen at once.
		View tutorial = waitShown(FullScreenTutorial.class);
		assertTrue(prefs().getBoolean("Tutorial:newGameMessageDisplayed"));
		assertTrue(scene.getGamePauseLevel() > 0);
		// This device has no multitouch, so it is told to launch with the trackball.
		assertNotNull(label("TutorialTrackballLaunch"));
		// The level's switch brick brings its card, over the tutorial; a tap clears it.
		assertTrue(waitFor(() -> scene.getMessageQueue().getMessages().size() == 1, 5));
		tap(240, 160);
		assertTrue(waitFor(() -> prefs().getBoolean("Tutorial:switchBrickMessageDisplayed") && scene.getMessageQueue().getMessages().isEmpty(), 5));
		assertTrue(scene.getGamePauseLevel() > 0);
		tapWhenReady((View) field(tutorial, "continueButton"));
		assertTrue(waitFor(() -> shown(FullScreenTutorial.class) == null && scene.getGamePauseLevel() == 0, 5));
		// A second finger doesn't launch here.
		touch(MotionEvent.ACTION_DOWN, 240, 212);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 240, 212, 300, 212);
		pass(0.3);
		assertFalse(game.isClockRunning());
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 240, 212, 300, 212);
		touch(MotionEvent.ACTION_UP, 240, 212);
		// With the ball held 30 s, the hint says how to launch; launching fades it.
		assertTrue(waitFor(() -> hint(scene) instanceof Label, 10));
		assertEquals(Strings.getString("TutorialTrackballLaunch"), ((Label) hint(scene)).getText());
		launch(game);
		assertTrue(waitFor(() -> hint(scene) == null && label("TutorialTrackballLaunch") == null, 5));
	}

	@Test
	public void onADeviceWithDistinctMultitouchASecondFingerLaunches() throws Exception {
		begin(true);
		type("resettutorial");
		console("tdf=20");
		GameScene scene = open(0, 0);
		Game game = scene.getGame();
		// The tutorial shows the second finger launching, not the trackball.
		View tutorial = waitShown(FullScreenTutorial.class);
		assertNotNull(label("TutorialLaunch"));
		assertNull(label("TutorialTrackballLaunch"));
		tapWhenReady((View) field(tutorial, "continueButton"));
		assertTrue(waitFor(() -> scene.getGamePauseLevel() == 0, 5));
		// The stuck hint is the tutorial's hands, small; a second finger launches.
		assertTrue(waitFor(() -> hint(scene) instanceof TutorialView, 10));
		touch(MotionEvent.ACTION_DOWN, 240, 212);
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 240, 212, 300, 212);
		assertTrue(waitFor(game::isClockRunning, 5));
		assertTrue(waitFor(() -> hint(scene) == null, 5));
	}

	/**
	 * As begin, on a touch screen that tells fingers apart or on one without multitouch, with the
	 * statics the game caches from the device at launch worked out again (this JVM may have had
	 * another device).
	 */
	private void begin(boolean multitouch) throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, multitouch);
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, multitouch);
		setStatic(BrickBreakerApplication.class, "checkedForShouldShowTrackballTutorials", false);
		begin();
		setStatic(PaddleController.class, "allowMultitouchFire", !BrickBreakerApplication.shouldShowTrackballTutorials());
	}

	/** The stuck hint the scene shows, or null. */
	private View hint(GameScene scene) {
		return main(() -> (View) field(scene, "hintView"));
	}

	/** The shown label with the text of that string key, or null. */
	private View label(String key) {
		return shown(v -> v instanceof Label && ((Label) v).getText().equals(Strings.getString(key)));
	}

	private static void setStatic(Class c, String name, boolean value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.setBoolean(null, value);
	}

	/** Taps the pause button and waits for the pause dialog; returns it. */
	private View pause(GameScene scene) throws Exception {
		tapWhenReady((View) field(scene, "pauseButton"));
		assertTrue(waitFor(() -> scene.isMenuVisible() && scene.getGamePauseLevel() > 0, 5));
		return waitShown(PauseDialog.class);
	}

	/** The game and its scene are still the ones the level select resumes. */
	private void resumable(GameScene scene) {
		assertSame(scene.getGame(), app.getCurrentGame());
		assertSame(scene, app.getCurrentGameScene());
		assertTrue(scene.getGame().canResume());
	}

	/** Goes back into the game as the level select does for the game in progress. */
	private GameScene back(GameScene scene) throws Exception {
		onMain(() -> {
			app.gotoGameScene(Point.makePoint(240, 160));
			return null;
		});
		assertTrue(waitFor(() -> Director.getCurrentScene() == scene && scene.getGamePauseLevel() == 0, 10));
		return scene;
	}
}
