// Stand-in for the studio's online leaderboard service (com.welronix.highscores); see HighScores.
package com.welronix.highscores;

public interface ScoreListListener {
	void refreshFailed(ScoreList list);

	void dataRefreshed(ScoreList list);
}
