// Stand-in for the studio's online leaderboard service (com.welronix.highscores), replaced here by
// an in-process server; see HighScores.
package com.welronix.highscores;

import java.util.Date;

/** One submitted score: the name shown, the points, when it was put online and by whom. */
public class Score {
	private final String name;
	private final long score;
	Date date;
	/** The player who submitted it: HighScores.PLAYER for this device. */
	String player;

	public Score(String name, long score) {
		this.name = name;
		this.score = score;
	}

	public String getName() {
		return name;
	}

	public long getScore() {
		return score;
	}

	public Date getDate() {
		return date;
	}
}
