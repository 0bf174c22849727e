package com.welronix.brickbreaker_demobuynow.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.game.Combo;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.game.PhysicsBrick;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.highscores.HighScoresManager;
import com.welronix.brickbreaker_demobuynow.menu.HighScoresMenu;
import com.welronix.brickbreaker_demobuynow.menu.HighScoresView;
import com.welronix.brickbreaker_demobuynow.menu.MainMenuView;
import com.welronix.brickbreaker_demobuynow.menu.ScoreZoneSelectView;
import com.welronix.brickbreaker_demobuynow.scene.main.MenuTitleView;
import com.welronix.brickbreaker_demobuynow.views.NameInputView;
import com.welronix.brickbreaker_demobuynow.views.NotificationView;
import com.welronix.brickbreaker_demobuynow.views.PromptView;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.node.Label;
import com.welronix.util.IterableVector;
import com.welronix.util.Queue;
import com.welronix.util.Rect;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** The leaderboards and what cheating keeps off them; the stand-in server starts empty with each launch. */
public class LeaderboardTest extends MenuDevice {
	private static final String TODAY = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date());

	/** The overall daily, weekly and all-time lists and each zone's lists show the scores play put online. */
	@Test
	public void boardsListTheScoresPutOnline() throws Exception {
		preset("lastSelectedScoreTab", 1);
		begin();
		int first = clearLevel(0), second = clearLevel(1);
		tap(control(MainMenuView.class, 2));
		final View scores = waitShown(HighScoresView.class);
		final String top = row(1, first + second) + row(2, first) + "3. --";
		// The overall board, today's list first; the right arrow and a swipe go on to this week's and all time.
		String[] titles = Strings.getStringArray("LeaderboardsBoardTitles");
		for (int i = 0; i < titles.length; i++) {
			final String title = titles[i];
			assertTrue(waitFor(() -> board().startsWith(top) && texts(scores).contains(title), 5));
			if (i == 0)
				tap(shown(v -> v.getClass().getSimpleName().equals("RotatedButton")));
			else if (i == 1)
				swipe();
		}
		// The Zones tab offers the zones; the second zone shows its own board, and is remembered.
		tap(button("Zones"));
		waitShown(ScoreZoneSelectView.class);
		tap(control(ScoreZoneSelectView.class, 1));
		assertTrue(waitFor(() -> board().startsWith(row(1, second) + "2. --"), 5));
		assertEquals(1, prefs().getInt("scoreZoneSelectLastZoneIndex"));
		// The zone's tab is kept, and the title names the zone.
		assertEquals(3, prefs().getInt("lastSelectedScoreTab"));
		final String zone = LevelSet.getLevelSetAtIndex(1).getName().toUpperCase();
		assertTrue(waitFor(() -> texts(shown(MenuTitleView.class)).contains(zone), 5));
	}

	/** The edit button asks for a name, checks that it is free, and keeps it. */
	@Test
	public void editingTheNameChecksItAndKeepsIt() throws Exception {
		begin();
		tap(control(MainMenuView.class, 2));
		waitShown(HighScoresView.class);
		tap(shown(styled("HighScoresView.editButton")));
		final View input = waitShown(NameInputView.class);
		assertEquals("Tester", ((NameInputView) input).getInput());
		for (int i = 0; i < 6; i++)
			key(KeyEvent.KEYCODE_DEL);
		type("Brickie");
		assertTrue(waitFor(() -> texts(input).contains(Strings.getString("NameInputAvailable")), 5));
		tap(control(NameInputView.class, PromptView.OK_BUTTON));
		assertTrue(waitFor(() -> shown(NameInputView.class) == null, 5));
		assertEquals("Brickie", HighScoresManager.getName());
		assertEquals("Brickie", prefs().getString("nameForHighscores"));
	}

	/** A cleared level's total and zone scores go online by themselves; each result slides in as a notification that a tap dismisses. */
	@Test
	public void scoresGoOnlineWithNotificationsThatATapDismisses() throws Exception {
		begin();
		int score = clearLevel(0);
		String points = String.valueOf(score), first = Strings.getStringArray("LeaderboardsPlaceOrdinalStrings")[0];
		dismiss(Strings.getString("LeaderboardsNewTotalHighScoreTitle"), Strings.getFormattedString("LeaderboardsAllTimeDescription", points, first));
		dismiss(Strings.getFormattedString("LeaderboardsNewZoneHighScoreTitle", LevelSet.getLevelSetAtIndex(0).getName()), Strings.getFormattedString("LeaderboardsAllTimeDescription", points, first));
		assertTrue(waitFor(() -> shown(NotificationView.class) == null, 5));
	}

	/** A level cleared with a cheat on is flagged, kept off the boards, and the player is told. */
	@Test
	public void aCheatedScoreIsFlaggedAndKeptOffTheBoards() throws Exception {
		preset("lastSelectedScoreTab", 1);
		begin();
		type("gemerate");
		assertTrue(waitFor(() -> CheatCodes.addGemsCheatActive, 5));
		clearLevel(0);
		String zone = LevelSet.getLevelSetAtIndex(0).getIdentifier();
		assertTrue(Profile.getProfile().getZoneData(zone).getCheated());
		assertTrue(Profile.getProfile().getCheated());
		dismiss(Strings.getString("LeaderboardsDisabledCheatedTitle"), Strings.getString("LeaderboardsDisabledCheatedDescription"));
		tap(control(MainMenuView.class, 2));
		waitShown(HighScoresView.class);
		assertTrue(waitFor(() -> board().startsWith("1. --") && shown(v -> v instanceof Label && ((Label) v).getText().equals(Strings.getString("LeaderboardsFetchingPleaseWait"))) == null, 5));
	}

	/** Waits for the notification with that heading and detail, and taps it away. */
	private void dismiss(final String heading, final String detail) throws Exception {
		View note = waitShown(v -> v instanceof NotificationView && labels(v).equals(Arrays.asList(heading, detail)));
		tap(note);
		assertTrue(waitFor(() -> shown(v -> v == note) == null, 2));
	}

	/**
	 * Starts at the main menu with online scores on under the name Tester. The game's statics
	 * outlive a test (the profile, the submission history, cheats, a notification left on show):
	 * they start as a new process has them.
	 */
	private void begin() throws Exception {
		preset("onlineHighScoresPrompted", true);
		preset("nameForHighscores", "Tester");
		startAtMainMenu();
		onMain(() -> {
			Profile.getProfile().reset();
			HighScoresManager.resetSubmissionHistory();
			for (String name : new String[] { "displayedNotification", "queue" }) {
				Field f = NotificationView.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, f.getType() == Queue.class ? new Queue() : null);
			}
			return null;
		});
	}

	/** One row of a list as board() gives it. */
	private static String row(int place, int score) {
		return place + ". Tester|" + score + "|" + TODAY + "|";
	}

	/** The shown list's rows: name, score and date labels, "|" after each. */
	private String board() {
		try {
			return onMain(() -> {
				View list = find(Director.getCurrentScene(), HighScoresMenu.class::isInstance);
				StringBuilder b = new StringBuilder();
				for (String text : list != null ? labels(list) : new ArrayList<String>())
					b.append(text).append('|');
				return b.toString();
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A finger drawn leftwards across the list, once it is at rest. */
	private void swipe() throws Exception {
		Rect r = screenRect(waitShown(HighScoresMenu.class));
		float y = r.getYf() + r.getHeightf() / 2;
		drag(r.getXf() + r.getWidthf() * 0.8f, y, r.getXf() + r.getWidthf() * 0.2f, y);
	}

	/** Clears the zone's first level as balls clear it, and returns the zone's total; the game then puts its scores online. */
	private int clearLevel(final int zone) throws Exception {
		return onMain(() -> {
			Game game = new Game(LevelSet.getLevelSetAtIndex(zone));
			game.gotoLevel(0);
			IterableVector.Enumerator bricks = game.getRoom().getBricks().objectEnumerator();
			while (bricks.hasMoreElements())
				((PhysicsBrick) bricks.nextElement()).damage(Integer.MAX_VALUE, new Combo(game));
			bricks.finishEnumeration();
			assertTrue(game.isLevelCompleted());
			return Profile.getProfile().getZoneData(game.getLevelSet().getIdentifier()).getTotalScore();
		});
	}
}
