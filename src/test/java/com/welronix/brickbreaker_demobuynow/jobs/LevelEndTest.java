package com.welronix.brickbreaker_demobuynow.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.controllers.MessageQueue;
import com.welronix.brickbreaker_demobuynow.game.Combo;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.game.PhysicsBrick;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.game.Statistics;
import com.welronix.brickbreaker_demobuynow.highscores.HighScoresManager;
import com.welronix.brickbreaker_demobuynow.menu.MainMenuView;
import com.welronix.brickbreaker_demobuynow.menu.levelselect.ZoneSelectView;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.brickbreaker_demobuynow.scene.main.MainScene;
import com.welronix.brickbreaker_demobuynow.views.GameOverView;
import com.welronix.brickbreaker_demobuynow.views.InputView;
import com.welronix.brickbreaker_demobuynow.views.NameInputView;
import com.welronix.brickbreaker_demobuynow.views.PromptView;
import com.welronix.brickbreaker_demobuynow.views.ScoreDialog;
import com.welronix.highscores.HighScores;
import com.welronix.highscores.ScoreList;
import com.welronix.highscores.ScoreTables;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Label;
import com.welronix.util.IterableVector;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

/** Losing lives and the game, the end of a level and what follows it. */
public class LevelEndTest extends InGame {
	@Test
	public void missesCostLivesAndTheLastEndsTheGame() throws Exception {
		begin();
		console("initiallives=2,tdf=3");
		GameScene scene = enter(0, 0);
		Game game = scene.getGame();
		int misses = Statistics.misses, gameOvers = Statistics.gameOvers;
		// The last ball past the paddle costs a life; a new ball waits on the paddle.
		miss(game);
		assertEquals(1, game.getLives());
		assertEquals(misses + 1, Statistics.misses);
		assertTrue(waitFor(() -> game.getRoom().getPaddle().hasCaughtBalls(), 5));
		assertNull(shown(GameOverView.class));
		// The last life ends the game; Retry plays the level again from its start.
		miss(game);
		View over = waitShown(GameOverView.class);
		assertTrue(game.isGameOver());
		assertEquals(gameOvers + 1, Statistics.gameOvers);
		tapWhenReady((View) field(over, "resetButton"));
		assertTrue(waitFor(() -> shown(GameOverView.class) == null, 5));
		assertEquals(2, game.getLives());
		assertFalse(game.isGameOver());
		assertEquals(0, game.getCurrentLevelIndex());
		// Game over again; Level select drops the game and leaves its scene.
		miss(game);
		miss(game);
		tapWhenReady((View) field(waitShown(GameOverView.class), "levelSelect"));
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof MainScene, 5));
		assertNull(app.getCurrentGame());
		assertNull(app.getCurrentGameScene());
	}

	@Test
	public void aClearedLevelIsScoredReplayedSubmittedSavedAndFollowedByTheNext() throws Exception {
		begin();
		// Online scores as on a first start: not asked yet, off, no name.
		type("reseths");
		GameScene scene = enter(0, 0);
		Game game = scene.getGame();
		String zone = game.getLevelSet().getIdentifier();
		int broken = Statistics.bricksBroken;
		// The score dialog counts the level's score and final bonuses; the profile and the statistics take them.
		View dialog = clear(game);
		int score = game.getLevelScoreIncludingFinalBonuses();
		assertTrue(game.getBonuses().size() > 0);
		assertTrue(score > game.getLevelScore());
		Label shownScore = (Label) field(dialog, "scoreValue");
		assertTrue(waitFor(() -> shownScore.getText().equals(String.valueOf(score)), 10));
		Profile.LevelData data = Profile.getProfile().getLevelData(zone, 0);
		assertEquals(score, data.getBestScore());
		assertEquals(score >= game.getLevel().getGoldLevel() ? Level.STATUS_COMPLETE_GOLD : score >= game.getLevel().getSilverLevel() ? Level.STATUS_COMPLETE_SILVER : Level.STATUS_COMPLETE_BRONZE, data.getStatus());
		assertEquals(score, Profile.getProfile().getTotalScore());
		assertEquals(broken + game.getLevel().getBricks().size(), Statistics.bricksBroken);
		// Reset plays the level again.
		skipTo((View) field(dialog, "resetButton"));
		assertTrue(waitFor(() -> !game.isLevelCompleted() && shown(ScoreDialog.class) == null, 5));
		assertEquals(0, game.getCurrentLevelIndex());
		assertEquals(0, game.getLevelScore());
		// Continue asks to put scores online; OK, then a name, submits them.
		dialog = clear(game);
		assertNull(Store.readData("savegame"));
		skipTo((View) field(dialog, "continueButton"));
		tapWhenReady(((Button[]) field(waitShown(PromptView.class), "buttons"))[PromptView.OK_BUTTON]);
		View name = waitShown(NameInputView.class);
		retype("Brickie");
		tapWhenReady(((Button[]) field(name, "buttons"))[PromptView.OK_BUTTON]);
		// The next level follows.
		assertTrue(waitFor(() -> game.getCurrentLevelIndex() == 1 && scene.getGamePauseLevel() == 0, 10));
		assertSame(scene, Director.getCurrentScene());
		assertTrue(HighScoresManager.getPromptedForOnlineHighScores());
		assertTrue(HighScoresManager.getOnlineHighScoresEnabled());
		assertEquals("Brickie", prefs().getString("nameForHighscores"));
		assertTrue(waitFor(() -> online(0).contains("Brickie " + score), 5));
		// The game, the profile and the statistics are saved.
		assertEquals(1, ((Game) PLStateLoader.decodeObjectWithData(Store.readData("savegame"))).getCurrentLevelIndex());
		assertEquals(score, ((Profile) PLStateLoader.decodeObjectWithData(Store.readData("profile"))).getLevelData(zone, 0).getBestScore());
		assertNotNull(Store.readData("stats"));
	}

	@Test
	public void allGoldOpensTheBonusLevelAndTheZonesEndGoesToZoneSelect() throws Exception {
		begin();
		// The bonus level is won by lasting 30 s of game time: the game runs 20 times as fast.
		console("tdf=20");
		GameScene scene = enter(0, 3);
		Game game = scene.getGame();
		type("seeingstars");
		type("imdonenow");
		continueFrom(dialog());
		// With every level of the zone gold, the zone's bonus level follows.
		assertTrue(waitFor(() -> game.getLevel().isBonusLevel() && scene.getGamePauseLevel() == 0, 10));
		launch(game);
		type("ballstop");
		continueFrom(dialog());
		// After the zone's last level: its zone select, and no game.
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof MainScene && shown(ZoneSelectView.class) != null, 10));
		assertNull(app.getCurrentGame());
	}

	@Test
	public void theLastZonesEndPlaysTheVideoAndTellsTheWorstMedal() throws Exception {
		begin();
		// The space zone's last level is won by lasting 60 s of game time.
		console("tdf=20");
		GameScene scene = enter(6, 2);
		Game game = scene.getGame();
		launch(game);
		type("ballstop");
		continueFrom(dialog());
		// The video replaces the game's view; then the main menu tells the worst medal of the zones (here: none).
		assertTrue(waitFor(() -> glView() == null, 10));
		assertTrue(waitFor(() -> glView() != null && Director.getCurrentScene() instanceof MainScene, 10));
		assertNull(app.getCurrentGame());
		assertNotNull(shown(MainMenuView.class));
		Vector messages = app.getMainScene().getMessageQueue().getMessages();
		assertEquals(Strings.getString("GameCompleted"), ((MessageQueue.Message) messages.lastElement()).message);
	}

	/** Waits for the score dialog, then goes on from it, saying no to online scores when asked. */
	private void continueFrom(View dialog) throws Exception {
		skipTo((View) field(dialog, "continueButton"));
		if (!HighScoresManager.getPromptedForOnlineHighScores())
			tapWhenReady(((Button[]) field(waitShown(PromptView.class), "buttons"))[PromptView.CANCEL_BUTTON]);
	}

	/** Taps the score dialog's animations on (each tap skips to its next stop) until the button shows; taps it. */
	private void skipTo(View button) throws Exception {
		for (int i = 0; i < 20 && shown(v -> v == button) == null; i++) {
			tap(240, 60);
			pass(0.2);
		}
		tapWhenReady(button);
	}

	/** The score dialog, once it shows. */
	private View dialog() throws Exception {
		View[] dialog = new View[1];
		assertTrue(waitFor(() -> (dialog[0] = shown(ScoreDialog.class)) != null, 10));
		return dialog[0];
	}

	/** Breaks every brick as a ball breaks it (no cheat, so the scores may go online) and waits for the score dialog. */
	private View clear(Game game) throws Exception {
		onMain(() -> {
			IterableVector.Enumerator bricks = game.getRoom().getBricks().objectEnumerator();
			while (bricks.hasMoreElements())
				((PhysicsBrick) bricks.nextElement()).damage(Integer.MAX_VALUE, new Combo(game));
			bricks.finishEnumeration();
			return null;
		});
		assertTrue(game.isLevelCompleted());
		return dialog();
	}

	/** This device's scores on the zone's board, as "name score" lines, fetched as the leaderboards fetch them. */
	private String online(int zone) {
		return main(() -> {
			ScoreTables board = HighScores.getInstance().get(HighScoresManager.ZONE_CATEGORY, zone + HighScoresManager.ZONE_SUB_CATEGORY_OFFSET);
			ScoreList list = board.getScoreList("personal");
			board.refresh();
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < list.getScoreCount(); i++)
				b.append(list.getScoreAt(i).getName()).append(' ').append(list.getScoreAt(i).getScore()).append('\n');
			return b.toString();
		});
	}
}

/** Tests in a game: levels entered as the level select enters them, lives lost, cheats typed. */
abstract class InGame extends MenuDevice {
	protected static final String[] TUTORIALS = { "newGame", "spikeBall", "switchBrick", "indestructibleBrick", "treasureBrick" };

	/** Cheats, settings and the console switch are the JVM's statics: none is left on for the next test. */
	@After
	public void disableCheats() {
		CheatCodes.disableAllCheats();
		CheatCodes.setCheatConsoleEnabled(false);
	}

	/** Starts at the main menu with a fresh profile (no cheats) and every tutorial seen. */
	protected void begin() throws Exception {
		startAtMainMenu();
		onMain(() -> {
			Profile.getProfile().reset();
			for (int i = 0; i < TUTORIALS.length; i++)
				prefs().set("Tutorial:" + TUTORIALS[i] + "MessageDisplayed", true);
			return null;
		});
	}

	/** Shows the zone's level select, then starts the level as its button does, and waits for the level intro to end. */
	protected GameScene enter(int zone, int level) throws Exception {
		GameScene scene = open(zone, level);
		assertTrue(waitFor(() -> scene.getGamePauseLevel() == 0, 10));
		return scene;
	}

	/** Shows the zone's level select, then starts the level as its button does. */
	protected GameScene open(int zone, int level) throws Exception {
		GameScene scene = onMain(() -> {
			LevelSet set = LevelSet.getLevelSetAtIndex(zone);
			app.getMainScene().gotoSelectLevel(set);
			return startLevel(set, level);
		});
		assertTrue(waitFor(() -> Director.getCurrentScene() == scene, 10));
		return scene;
	}

	/** Launches the ball (the trackball: the device has no multitouch), then keeps the paddle in a corner until the ball passes it. */
	protected void miss(Game game) throws Exception {
		int lives = game.getLives();
		launch(game);
		drag(240, 212, 100, 130);
		assertTrue(waitFor(() -> game.getLives() < lives, 20));
	}

	/** Presses the trackball until the ball leaves the paddle (it stays held for a moment after a start or a miss). */
	protected void launch(Game game) throws Exception {
		for (int i = 0; i < 20 && !game.isClockRunning(); i++) {
			ballClick();
			waitFor(game::isClockRunning, 0.3);
		}
		assertTrue(game.isClockRunning());
	}

	/** Enters the entry in the cheat console, which the codes imacheat and console open. */
	protected void console(String entry) throws Exception {
		type("imacheat");
		type("console");
		View input = waitShown(InputView.class);
		retype(entry);
		tap(((Button[]) field(input, "buttons"))[PromptView.OK_BUTTON]);
		assertTrue(waitFor(() -> shown(InputView.class) == null, 5));
	}

	/** Replaces the focused text field's text, key by key. */
	protected void retype(String text) {
		for (int i = 0; i < 40; i++)
			key(KeyEvent.KEYCODE_DEL);
		type(text);
	}

	/** Waits until the view shows, at rest and taking input, and taps it. */
	protected void tapWhenReady(View v) throws Exception {
		tap(waitShown(w -> w == v && takesInput(v)));
	}

	private static boolean takesInput(View v) {
		return v == null || v.isInteractionEnabled() && takesInput(v.getSuperView());
	}

	/** onMain for a condition. */
	protected <T> T main(Callable<T> task) {
		try {
			return onMain(task);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A field the game keeps private, found in the object's class or its superclasses. */
	protected static Object field(Object o, String name) throws Exception {
		for (Class c = o.getClass();; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null)
					throw e;
			}
		}
	}
}
