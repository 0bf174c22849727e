// Stand-in for the studio's online leaderboard service (com.welronix.highscores), which can't be
// reached here: an in-process replacement of the server. It keeps every score put online in
// memory, ranks them per board (ScoreTables), answers name checks, and calls back on the engine's
// main thread.
package com.welronix.highscores;

import com.welronix.ui.Director;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class HighScores {
	public interface NameResultListener {
		/** name is null when the server knows none for this device. */
		void nameReturned(String name, int err);
	}

	public interface NameAvailabilityListener {
		/** whyNot 2 means another player has the name. */
		void nameAvailable(boolean available, int whyNot);
	}

	/** This device's player; other players are known by their names. */
	static final String PLAYER = "this device";
	private static HighScores instance;
	/** ScoreTables by "category/subcategory". */
	private final Hashtable boards = new Hashtable();

	/** Starts a fresh, empty server. */
	public static void initialize(int gameId, String secret) {
		instance = new HighScores();
	}

	public static HighScores getInstance() {
		return instance;
	}

	public synchronized ScoreTables get(int category, int subcategory) {
		String key = category + "/" + subcategory;
		ScoreTables board = (ScoreTables) boards.get(key);
		if (board == null) {
			board = new ScoreTables();
			boards.put(key, board);
		}
		return board;
	}

	/** Answers with the name of this device's latest score on any board, or null. */
	public void fetchNameFromServer(final NameResultListener listener) {
		Score latest = null;
		Vector all = allScores();
		for (int i = 0; i < all.size(); i++) {
			Score s = (Score) all.elementAt(i);
			if (PLAYER.equals(s.player) && (latest == null || !s.date.before(latest.date)))
				latest = s;
		}
		final String name = latest != null ? latest.getName() : null;
		post(new Runnable() {
			public void run() {
				listener.nameReturned(name, 0);
			}
		});
	}

	/** A name is taken when another player has a score under it, in any letter case. */
	public void checkNameAvailable(String name, final NameAvailabilityListener listener) {
		boolean taken = false;
		Vector all = allScores();
		for (int i = 0; i < all.size() && !taken; i++) {
			Score s = (Score) all.elementAt(i);
			taken = !PLAYER.equals(s.player) && s.getName().equalsIgnoreCase(name);
		}
		final boolean available = !taken;
		post(new Runnable() {
			public void run() {
				listener.nameAvailable(available, available ? 0 : 2);
			}
		});
	}

	private synchronized Vector allScores() {
		Vector all = new Vector();
		for (Enumeration e = boards.elements(); e.hasMoreElements();) {
			ScoreTables board = (ScoreTables) e.nextElement();
			synchronized (board) {
				all.addAll(board.scores);
			}
		}
		return all;
	}

	/** Every answer reaches its listener on the engine's main thread. */
	static void post(Runnable r) {
		Director.runOnMainThread(r);
	}
}
