package com.welronix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.highscores.HighScoresManager;
import com.welronix.highscores.HighScores;
import com.welronix.highscores.Score;
import com.welronix.highscores.ScoreList;
import com.welronix.highscores.ScoreListListener;
import com.welronix.highscores.ScoreTables;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/** Scores the game puts online rank at their places on the first zone's board and the overall board, a lower one under a higher. */
public class OnlineScoresTest extends Device {
	private static final String[] LISTS = { "daily", "weekly", "overall" };

	@Test
	public void aScoreRanksAtItsPlaceAndALowerOneUnderIt() throws Exception {
		start(PHONE);
		assertTrue(waitFor(() -> app.getMainScene() != null, 60));
		ScoreTables zone = HighScores.getInstance().get(HighScoresManager.ZONE_CATEGORY, HighScoresManager.ZONE_SUB_CATEGORY_OFFSET);
		ScoreTables total = HighScores.getInstance().get(HighScoresManager.OVERALL_CATEGORY, HighScoresManager.OVERALL_SUB_CATEGORY);
		submit(5000, 9000);
		submit(4000, 8000);
		for (String name : LISTS) {
			List<Score> zoneList = fetch(zone, name), totalList = fetch(total, name);
			assertEquals("Tester 5000", row(zoneList.get(0)));
			assertEquals("Tester 4000", row(zoneList.get(1)));
			assertEquals("Tester 9000", row(totalList.get(0)));
			assertEquals("Tester 8000", row(totalList.get(1)));
		}
	}

	/** Gives the first zone and the whole game these totals and lets the game submit them. */
	private void submit(final long zoneScore, final long totalScore) throws Exception {
		onMain(() -> {
			Profile profile = Profile.getProfile();
			profile.reset();
			profile.getLevelData(LevelSet.getLevelSetAtIndex(0).getIdentifier(), 0).setBestScore((int) zoneScore);
			Field total = Profile.class.getDeclaredField("totalScore");
			total.setAccessible(true);
			total.setInt(profile, (int) totalScore);
			HighScoresManager.setName("Tester");
			HighScoresManager.resetSubmissionHistory();
			HighScoresManager.submitScores();
			return null;
		});
	}

	/** The list as the leaderboard menu gets it. */
	private List<Score> fetch(final ScoreTables board, String name) throws Exception {
		ScoreList list = board.getScoreList(name);
		final AtomicBoolean refreshed = new AtomicBoolean();
		ScoreListListener listener = new ScoreListListener() {
			public void refreshFailed(ScoreList l) {
			}

			public void dataRefreshed(ScoreList l) {
				refreshed.set(true);
			}
		};
		list.addListener(listener);
		onMain(() -> {
			board.refresh();
			return null;
		});
		assertTrue(waitFor(refreshed::get, 10));
		list.removeListener(listener);
		List<Score> scores = new ArrayList<Score>();
		for (int i = 0; i < list.getScoreCount(); i++)
			scores.add(list.getScoreAt(i));
		return scores;
	}

	private static String row(Score s) {
		return s.getName() + " " + s.getScore();
	}
}
