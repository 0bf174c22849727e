// Stand-in for the studio's online leaderboard service (com.welronix.highscores); see HighScores.
package com.welronix.highscores;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One board (a category and subcategory): the server side keeps every score put on it, the client
 * side the lists fetched from it. A list is the board's scores ranked highest first, earlier
 * submissions first on a tie: "overall" all of them, "weekly" and "daily" those of the last 7
 * days and 24 hours, "personal" this device's, each cut to LIST_LENGTH.
 */
public class ScoreTables {
	/** The lists in the order a result names them: the first one a score reaches is its best. */
	private static final String[] LISTS = { "overall", "weekly", "daily", "personal" };
	private static final int LIST_LENGTH = 10;
	private static final long DAY = 24 * 60 * 60 * 1000L;
	private static final Comparator HIGHEST_FIRST = new Comparator() {
		public int compare(Object a, Object b) {
			return Long.compare(((Score) b).getScore(), ((Score) a).getScore());
		}
	};

	/** Every score on the board, in the order put (server side). */
	final Vector scores = new Vector();
	private final Hashtable lists = new Hashtable();

	public synchronized ScoreList getScoreList(String listName) {
		ScoreList list = (ScoreList) lists.get(listName);
		if (list == null) {
			list = new ScoreList();
			lists.put(listName, list);
		}
		return list;
	}

	/** Fetches every list the client holds; each one's listeners hear of it on the main thread. */
	public synchronized void refresh() {
		for (Enumeration e = lists.keys(); e.hasMoreElements();) {
			String listName = (String) e.nextElement();
			Vector ranked = ranked(listName);
			ranked.setSize(Math.min(ranked.size(), LIST_LENGTH));
			((ScoreList) lists.get(listName)).refreshed(ranked);
		}
	}

	/**
	 * Puts the score on the board as this device's and answers on the main thread with the best
	 * list it reached and its place there. The timeout is moot in process.
	 */
	public void putScoreOnline(Score score, double timeoutSeconds, final ScoreResultListener listener) {
		String best = null;
		int place = 0;
		synchronized (this) {
			score.player = HighScores.PLAYER;
			score.date = new Date();
			scores.addElement(score);
			for (int i = 0; i < LISTS.length && best == null; i++) {
				int at = ranked(LISTS[i]).indexOf(score);
				if (at >= 0 && at < LIST_LENGTH) {
					best = LISTS[i];
					place = at;
				}
			}
			for (Enumeration e = lists.elements(); e.hasMoreElements();)
				((ScoreList) e.nextElement()).setStale();
		}
		final String listName = best;
		final int at = place;
		HighScores.post(new Runnable() {
			public void run() {
				listener.resultsReturned(listName, at, 0);
			}
		});
	}

	private Vector ranked(String listName) {
		long now = System.currentTimeMillis();
		Vector ranked = new Vector();
		for (int i = 0; i < scores.size(); i++) {
			Score s = (Score) scores.elementAt(i);
			long age = now - s.date.getTime();
			if (listName.equals("overall") || listName.equals("weekly") && age < 7 * DAY || listName.equals("daily") && age < DAY
					|| listName.equals("personal") && HighScores.PLAYER.equals(s.player))
				ranked.addElement(s);
		}
		Collections.sort(ranked, HIGHEST_FIRST);
		return ranked;
	}
}
