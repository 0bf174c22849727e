// Stand-in for the studio's online leaderboard service (com.welronix.highscores); see HighScores.
package com.welronix.highscores;

public interface ScoreResultListener {
	/**
	 * listName is the best list the score reached ("overall", "weekly", "daily" or "personal"),
	 * or null; place is its 0-based index there; error 0 means accepted.
	 */
	void resultsReturned(String listName, int place, int error);
}
