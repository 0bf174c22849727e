// Stand-in for the studio's online leaderboard service (com.welronix.highscores); see HighScores.
package com.welronix.highscores;

import java.util.Vector;

/** The client's copy of one list of a board, as last fetched by ScoreTables.refresh. */
public class ScoreList {
	private final Vector listeners = new Vector();
	private Score[] scores = new Score[0];
	private boolean stale = true;

	/** A listener added twice is told once. */
	public synchronized void addListener(ScoreListListener listener) {
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	public synchronized void removeListener(ScoreListListener listener) {
		listeners.removeElement(listener);
	}

	/** True until fetched, and again after a score was put on its board. */
	public synchronized boolean isStale() {
		return stale;
	}

	public synchronized int getScoreCount() {
		return scores.length;
	}

	public synchronized Score getScoreAt(int index) {
		return scores[index];
	}

	synchronized void setStale() {
		stale = true;
	}

	/** Takes the fetched scores and tells the listeners on the main thread. */
	void refreshed(Vector fetched) {
		final Object[] told;
		synchronized (this) {
			scores = new Score[fetched.size()];
			fetched.copyInto(scores);
			stale = false;
			told = listeners.toArray();
		}
		HighScores.post(new Runnable() {
			public void run() {
				for (int i = 0; i < told.length; i++)
					((ScoreListListener) told[i]).dataRefreshed(ScoreList.this);
			}
		});
	}
}
