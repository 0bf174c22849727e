package com.welronix.brickbreaker_demobuynow.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.view.MotionEvent;

import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.highscores.HighScoresManager;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.brickbreaker_demobuynow.scene.TouchDebugScene;
import com.welronix.brickbreaker_demobuynow.scene.main.MainScene;
import com.welronix.brickbreaker_demobuynow.util.Sound;
import com.welronix.brickbreaker_demobuynow.views.InputView;
import com.welronix.brickbreaker_demobuynow.views.PromptView;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.TextField;
import com.welronix.ui.node.Label;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

/** Cheat codes typed on the keyboard, the cheat console and the debug scenes. */
public class CheatTest extends MenuDevice {
	private static final String ZONE = "com.welronix.brickbreaker_demobuynow.levelsets.";
	private static final String TUTORIAL = "Tutorial:newGameMessageDisplayed";

	/** Cheats and the profile are statics, kept by the next test in this sandbox unless undone. */
	@After
	public void undoCheats() throws Exception {
		CheatCodes.disableAllCheats();
		CheatCodes.holdToCatch = CheatCodes.targetsVisibleEverywhere = CheatCodes.addGoldLevelToScoreCheatActive = false;
		CheatCodes.setCheatConsoleEnabled(false);
		Field f = Profile.class.getDeclaredField("sharedProfile");
		f.setAccessible(true);
		f.set(null, null);
	}

	@Test
	public void typedCodesDoWhatTheirBranchSays() throws Exception {
		startWithSoundsOn();
		CheatCodes.disableAllCheats();
		// A toggle, typed after other letters: the window ends with the code.
		cheat("xyzballstop", () -> CheatCodes.ballStopCheatActive);
		assertTrue(CheatCodes.cheated);
		cheat("ballstop", () -> !CheatCodes.ballStopCheatActive);
		// Zone cheats: the zones before the cut-off, or all zones with a medal.
		int egypt = status("egypt");
		cheat("tombbreaker", () -> status("jungle") == Level.STATUS_COMPLETE);
		assertEquals(egypt, status("egypt"));
		cheat("seeingstars", () -> status("space") == Level.STATUS_COMPLETE_GOLD);
		// Utility codes beep but mark nothing cheated.
		CheatCodes.cheated = false;
		onMain(() -> { Preferences.getSharedPreferences().set(TUTORIAL, true); return null; });
		cheat("resettutorial", () -> !Preferences.getSharedPreferences().getBoolean(TUTORIAL));
		onMain(() -> { HighScoresManager.setName("Zed"); return null; });
		cheat("reseths", () -> HighScoresManager.getName() == null && !HighScoresManager.getOnlineHighScoresEnabled());
		cheat("switchcatch", () -> CheatCodes.holdToCatch);
		assertFalse(CheatCodes.cheated);
		// In a game (its first-game tutorial seen), pending specials reach the paddle, the ball and the room.
		onMain(() -> {
			Preferences.getSharedPreferences().set(TUTORIAL, true);
			return startLevel(LevelSet.getLevelSetAtIndex(0), 0);
		});
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof GameScene, 10));
		final Game game = app.getCurrentGame();
		cheat("zapzap", () -> game.getRoom().getPaddle().getSpecial() == Paddle.SPECIAL_LASER);
		cheat("ballboom", () -> ((Ball) game.getRoom().getBalls().elementAt(0)).getSpecialType() == Ball.SPECIAL_BOMB);
		cheat("invincible", () -> game.getRoom().getCurrentSafetyWall() != null);
		cheat("live4ever", () -> game.getLives() > 100);
		cheat("imdonenow", game::isLevelCompleted);
	}

	@Test
	public void consoleTakesCodesAndSettings() throws Exception {
		startWithSoundsOn();
		CheatCodes.disableAllCheats();
		CheatCodes.setCheatConsoleEnabled(false);
		// The corner opens nothing until the console is enabled.
		tap(10, 10);
		pass(0.5);
		assertNull(field());
		String entry = "tdf=0.5,maxFPS=30,maxDT:0.2,showfps=1,ballspeed=2,initiallives=5,playmovie=youwin.m4v,superscope";
		enterInConsole(entry);
		assertEquals(0.5f, CheatCodes.timeDistortionFactor, 0);
		assertEquals(2f, CheatCodes.ballSpeed, 0);
		assertEquals(5, CheatCodes.initialLives);
		assertTrue(CheatCodes.cheated);
		assertEquals(30f, director("maxFrameRate"));
		assertEquals(0.2f, director("maxDT"));
		assertEquals(true, director("showFPS"));
		assertEquals(entry, Preferences.getSharedPreferences().getString("lastCheat"));
		// The movie replaces the game's view, and the game's view comes back after it.
		assertTrue(waitFor(() -> glView() == null, 10));
		assertTrue(waitFor(() -> glView() != null, 10));
		// Typing "console" opens it again, with the last entry.
		type("console");
		assertTrue(waitFor(() -> field() != null, 10));
		assertEquals(entry, field().getText());
		tap(button(1));
		assertTrue(waitFor(() -> field() == null, 10));
	}

	@Test
	public void consoleSkipsAMovieTheLayoutDoesNotName() throws Exception {
		startWithSoundsOn();
		enterInConsole("playmovie=nosuch.m4v,superscope");
		// No video shows: the game's view stays and the menu goes on.
		pass(1);
		assertTrue(glView() != null && Director.getCurrentScene() instanceof MainScene);
	}

	@Test
	public void debugTouchesLabelsEachTouch() throws Exception {
		startWithSoundsOn();
		cheat("debugtouches", () -> Director.getCurrentScene() instanceof TouchDebugScene);
		final Scene scene = Director.getCurrentScene();
		assertTrue(labels(scene).startsWith("Multitouch: false\nDistinct multi: false\nNavigation: NONE@"));
		// The wrapping label, given no width, fits its text: three whole lines.
		final Label stats = (Label) scene.getChildrenNodes().get(0);
		assertTrue(onMain(() -> stats.getWidth() > 0 && stats.getHeightf() == 3 * stats.getFont().getHeight()));
		touch(MotionEvent.ACTION_DOWN, 100, 60);
		assertTrue(waitFor(() -> labels(scene).endsWith("|First@100,60"), 5));
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 60, 300, 200);
		assertTrue(waitFor(() -> labels(scene).endsWith("|First@100,60|Second@300,200"), 5));
		touch(MotionEvent.ACTION_MOVE, 120, 80, 300, 200);
		assertTrue(waitFor(() -> labels(scene).endsWith("|First@120,80|Second@300,200"), 5));
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 120, 80, 300, 200);
		touch(MotionEvent.ACTION_UP, 120, 80);
		assertTrue(waitFor(() -> labels(scene).indexOf('|') < 0, 5));
		// Eight labels for the first eight fingers; a ninth gets none and the scene goes on.
		float[] xy = new float[18];
		for (int i = 0; i < 9; i++) {
			xy[2 * i] = 40 + 40 * i;
			xy[2 * i + 1] = 100;
			touch(i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | i << MotionEvent.ACTION_POINTER_INDEX_SHIFT, Arrays.copyOf(xy, 2 * i + 2));
		}
		assertTrue(waitFor(() -> labels(scene).endsWith("|Seventh@280,100|Eighth@320,100"), 5));
		touch(MotionEvent.ACTION_CANCEL, xy);
		assertTrue(waitFor(() -> labels(scene).indexOf('|') < 0, 5));
	}

	@Test
	public void debugSoundsPlaysItsBurst() throws Exception {
		startWithSoundsOn();
		int beeps = plays("cheatbeep"), hits = plays("force_field_hit"), explosions = plays("explosion_primary"), ends = plays("laser_end");
		type("debugsounds");
		assertTrue(waitFor(() -> plays("force_field_hit") == hits + 50 && plays("explosion_primary") == explosions + 50 && plays("laser_end") == ends + 50, 30));
		assertEquals(beeps, plays("cheatbeep"));
	}

	/**
	 * Turns the console on with its code, opens it from the corner, deletes what it offers (the
	 * last entry) and sends the entry, which ends with superscope: its flip shows the entry was taken.
	 */
	private void enterInConsole(String entry) throws Exception {
		cheat("imacheat", () -> Preferences.getSharedPreferences().getBoolean("imacheat"));
		tap(10, 10);
		assertTrue(waitFor(() -> field() != null, 10));
		for (int i = field().getText().length(); i > 0; i--)
			key(android.view.KeyEvent.KEYCODE_DEL);
		type(entry);
		boolean scope = CheatCodes.targetsVisibleEverywhere;
		tap(button(0));
		assertTrue(waitFor(() -> CheatCodes.targetsVisibleEverywhere != scope, 10));
	}

	/** Starts the game and waits for the main menu, the sounds on (a sound setting is a static, kept from an earlier test). */
	private void startWithSoundsOn() throws Exception {
		start(PHONE);
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof MainScene, 30));
		onMain(() -> {
			Sound.setSoundsEnabled(true);
			return null;
		});
	}

	/** The scene's labels as text@x,y, joined by "|" (read on the engine's main thread). */
	private String labels(Scene scene) {
		try {
			return onMain(() -> {
				StringBuilder b = new StringBuilder();
				for (Object n : scene.getChildrenNodes()) {
					Label l = (Label) n;
					b.append(b.length() > 0 ? "|" : "").append(l.getText()).append('@').append(l.getX()).append(',').append(l.getY());
				}
				return b.toString();
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Types the code and waits for its effect and its beep. */
	private void cheat(String code, BooleanSupplier effect) throws InterruptedException {
		int beeps = plays("cheatbeep");
		type(code);
		assertTrue(code, waitFor(() -> plays("cheatbeep") == beeps + 1 && effect.getAsBoolean(), 10));
	}

	/** The console's text field, once the console shows and has given it focus (else null). */
	private TextField field() {
		try {
			return onMain(() -> find(overlay(), InputView.class::isInstance) != null && overlay().getFocusedView() instanceof TextField ? (TextField) overlay().getFocusedView() : null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The console's button: 0 OK, 1 Cancel. */
	private Button button(int index) throws Exception {
		Field f = PromptView.class.getDeclaredField("buttons");
		f.setAccessible(true);
		return ((Button[]) f.get(find(overlay(), InputView.class::isInstance)))[index];
	}

	private static Object director(String name) throws Exception {
		Field f = Director.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static int status(String zone) {
		return Profile.getProfile().getZoneData(ZONE + zone).getLevelData(0).getStatus();
	}

	/** How often the sound pool played the raw resource. */
	private int plays(String sound) {
		try {
			Field f = Class.forName("com.welronix.brickbreaker_demobuynow.util.Sound$SoundEffect").getDeclaredField("pool");
			f.setAccessible(true);
			SoundPool pool = (SoundPool) f.get(null);
			int id = app.getResources().getIdentifier(sound, "raw", app.getPackageName());
			while (true) {
				try {
					return pool == null ? 0 : shadowOf(pool).getResourcePlaybacks(id).size();
				} catch (ConcurrentModificationException e) {
					// read again: the sound thread of debugsounds was playing meanwhile
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
