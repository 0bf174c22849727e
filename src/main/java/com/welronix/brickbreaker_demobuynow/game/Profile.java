/*
 * Keeps the player's persistent progress. A process-wide profile holds total play time, a running
 * total of best scores and one ZoneData per LevelSet, each with a LevelData per level. getProfile
 * loads it once from the Store under "profile" and registers a before-pause hook that calls save.
 * save writes the profile back only when a setter or completedLevelInGame has set the shared dirty
 * flag. Zone data is built lazily for every known LevelSet, and on load any set absent from the
 * saved data is added empty.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * User data for Brick Breaker.
 *
 * There's one of these stored in the global Store for this game.
 * It contains a list of {@link ZoneData} objects, which keep per-LevelSet
 * save data.
 */
public class Profile implements PLSavable {
	/**
	 * Progress for one LevelSet: a status plus one LevelData per level, with one extra slot when
	 * the set has a bonus level.
	 */
	public static class ZoneData implements PLSavable {
		private LevelSet set;
		private int status;
		private LevelData[] levels;
		
		public ZoneData() {
		}
		
		public void reset() {
			setStatus(0);
			for (int i = 0; i < levels.length; i++)
				levels[i].reset();
		}
		
		/**
		 * True if any level's best score was set while cheats were on.
		 */
		public boolean getCheated() {
			for (int i = 0; i < levels.length; i++)
				if (levels[i].cheated)
					return true;
			return false;
		}
	
		public int getTotalScore() {
			int score = 0;
			for (int i = 0; i < levels.length; i++)
				score += levels[i].bestScore;
			return score;
		}

		private ZoneData(LevelSet set) {
			this.set = set;
			// E.g. a set of 10 levels with a bonus level gets 11 LevelData entries.
			int levelCount = set.getLevelCount() + (set.hasBonusLevel() ? 1 : 0);
			levels = new LevelData[levelCount];
			for (int i = 0; i < levelCount; i++)
				levels[i] = new LevelData();
		}
		
		public int getStatus() {
			return status;
		}
		
		public void setStatus(int status) {
			this.status = status;
			// Setters here write the shared profile's dirty flag, so getProfile must have created
			// it first.
			sharedProfile.dirty = true;
		}
		
		public LevelData getLevelData(int index) {
			return levels[index];
		}
		
		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
			// The set is found by its saved identifier; an unknown id aborts loading with
			// StateSaverException.
			set = LevelSet.getLevelSetWithIdentifier(loader.getString("id", true));
			if (set == null)
				throw new StateSaverException("The specified set does not exist: " + loader.getString("id", false));
			Vector levelData = loader.getVector("levels", true);
			int savedCount = levelData.size();
			int count = set.getLevelCount() + (set.hasBonusLevel() ? 1 : 0);
			int diff = count - savedCount;
			// Sized to the larger of the current and saved counts; saved entries are copied in,
			// and when the set has grown the slots from savedCount up to count get fresh
			// LevelData. With 8 saved and 10 now, slots 8 and 9 are new; with 10 saved and 8 now,
			// the array keeps all 10 and the loop runs zero times.
			levels = new LevelData[Math.max(count, savedCount)];
			levelData.copyInto(levels);
			for (int i = count - diff; i < count; i++)
				levels[i] = new LevelData();
			status = loader.getInt("status");
		}
		
		public void saveState(PLStateSaver saver) {
			saver.set("levels", levels);
			saver.set("id", set.getIdentifier());
			saver.set("status", status);
		}
	}
	
	public static class LevelData implements PLSavable {
		private int bestScore;
		private int status;
		private boolean cheated;
		
		public LevelData() {
		}
		
		public void reset() {
			bestScore = 0;
			status = 0;
			cheated = false;
		}
		
		public int getBestScore() {
			return bestScore;
		}
		
		public void setBestScore(int score) {
			bestScore = score;
			// Records whether cheats were active when this score was set; the flag holds until the
			// next setBestScore or reset.
			cheated = CheatCodes.cheated;
			sharedProfile.dirty = true;
		}
		
		public int getStatus() {
			return status;
		}
		
		/**
		 * Sets the current score star value.
		 * 
		 * @param star - the value of the stars to set
		 */
		public void setStatus(int star) {
			status = star;
			sharedProfile.dirty = true;
		}
		
		public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
			bestScore = loader.getInt("bestScore");
			status = loader.getInt("status");
			cheated = loader.getBoolean("c");
		}

		public void saveState(PLStateSaver saver) {
			saver.set("bestScore", bestScore);
			// Status is stored as a byte, and the cheat flag is written under key c only when
			// true.
			saver.set("status", (byte)status);
			if (cheated)
				saver.set("c", true);
		}
	}
	
	private double totalTime;
	private int totalScore;
	private Hashtable zoneData;
	
	/**
	 * Set by the mutators here and in the nested classes; save() clears it after writing.
	 */
	private boolean dirty;
	
	private void doInitialization() {
		int count = LevelSet.getLevelSetCount();
		zoneData = new Hashtable(count);
		for (int i = 0; i < count; i++) {
			LevelSet zone = LevelSet.getLevelSetAtIndex(i);
			zoneData.put(zone.getIdentifier(), new ZoneData(zone));
		}
	}
	
	private static Profile sharedProfile;
	
	/**
	 * Creates the shared profile on first use, decoding it from the stored bytes if present and
	 * otherwise starting fresh; a decode error is printed and also yields a fresh profile. The
	 * pause hook is registered only on this first call.
	 */
	public static Profile getProfile() {
		if (sharedProfile == null) {
			byte[] data = Store.readData("profile");
			if (data != null) {
				try {
					sharedProfile = (Profile)PLStateLoader.decodeObjectWithData(data);
				} catch (StateSaverException e) {
					System.err.println("Error reading profile data.");
					e.printStackTrace();
					sharedProfile = new Profile();
				}
			} else
				sharedProfile = new Profile();
			
			ConcreteApplication.getConcreteApplication().runBeforePause(new Runnable() {
				public void run() {
					save();
				}
			});
		}
		return sharedProfile;
	}

	/**
	 * Clears out all saved, stored, or otherwise persisted data.
	 */
	public void reset() {
		// Zeroes the totals, turns off cheats and resets every zone and level; dirty is not set
		// here but by ZoneData.setStatus inside each zone's reset.
		totalTime = 0;
		totalScore = 0;
		CheatCodes.disableAllCheats();

		// A fresh Profile has no zone map until the first call that needs it builds one entry per
		// LevelSet.
		if (zoneData == null)
			doInitialization();
		
		Enumeration elements = zoneData.elements();
		while (elements.hasMoreElements()) {
			ZoneData current = (ZoneData) elements.nextElement();
			current.reset();
		}
	}
	
	public double getTotalTime() {
		return totalTime;
	}
	
	public int getTotalScore() {
		return totalScore;
	}
	
	public boolean getCheated() {
		if (zoneData == null)
			doInitialization();
		
		Enumeration elements = zoneData.elements();
		while (elements.hasMoreElements()) {
			ZoneData data = (ZoneData) elements.nextElement();
			if (data.getCheated())
				return true;
		}
		
		return false;
	}
	
	public LevelData getLevelData(String zoneId, int levelIndex) {
		return getZoneData(zoneId).getLevelData(levelIndex);
	}
	
	public ZoneData getZoneData(String zoneId) {
		if (zoneData == null)
			doInitialization();
		
		// Returns null for an identifier with no entry.
		return (ZoneData)zoneData.get(zoneId);
	}
	
	public void completedLevelInGame(Game game) {
		Level level = game.getLevel();
		LevelSet zone = game.getLevelSet();
		
		ZoneData levelSetData = getZoneData(zone.getIdentifier());
		LevelData levelData = levelSetData.getLevelData(zone.indexOfLevel(level));

		// Best score only rises: with old 1200 and new 1500, bestScore becomes 1500 and totalScore
		// grows by 300; a lower new score changes neither.
		int oldScore = levelData.getBestScore();
		int newScore = game.getLevelScoreIncludingFinalBonuses();
		if (oldScore < newScore) {
			levelData.setBestScore(newScore);
			totalScore += newScore - oldScore;
		}
		
		int status;
		// Thresholds are checked from gold down, so a score that meets several gets the highest;
		// the stored status is replaced only by a numerically larger one.
		if (newScore >= level.getGoldLevel())
			status = Level.STATUS_COMPLETE_GOLD;
		else if (newScore >= level.getSilverLevel())
        	status = Level.STATUS_COMPLETE_SILVER;
        else if (newScore >= level.getBronzeLevel())
        	status = Level.STATUS_COMPLETE_BRONZE;
        else
        	status = Level.STATUS_COMPLETE;
		
		if (status > levelData.getStatus())
			levelData.setStatus(status);
			
		// Play time is added on every completion, even without a new best score.
		totalTime += game.getLevelTime();
		dirty = true;
	}
	
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		totalTime = loader.getDouble("totalTime");
		
		Vector keys = loader.getAllKeys();
		int count = keys.size();
		zoneData = new Hashtable(count - 2);
		for (int i = 0; i < count; i++) {
			String key = (String) keys.elementAt(i);
			// Only keys of the form zd:<id> are zone entries, and other keys such as totalTime are
			// skipped; totalScore is rebuilt by summing each zone's best scores rather than read.
			if (key.length() > 3 && key.substring(0, 3).equals("zd:")) {
				String zoneId = key.substring(3);
				ZoneData data = (ZoneData) loader.getObject(key);
				totalScore += data.getTotalScore();
				zoneData.put(zoneId, data);
			}
		}
		
		// Adds empty ZoneData for any LevelSet missing from the save, so getZoneData finds every
		// current set.
		count = LevelSet.getLevelSetCount();
		for (int i = 0; i < count; i++) {
			LevelSet set = LevelSet.getLevelSetAtIndex(i);

			if (!zoneData.containsKey(set.getIdentifier()))
				zoneData.put(set.getIdentifier(), new ZoneData(set));
		}
	}
	
	public void saveState(PLStateSaver saver) {
		saver.set("totalTime", totalTime);
		Enumeration enumeration = zoneData.keys();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			ZoneData data = (ZoneData) zoneData.get(key);
			// Each zone is written under zd: plus its identifier, the prefix initWithStateLoader
			// looks for.
			saver.set("zd:" + key, data);
		}
	}
	
	public static void save() {
		// Writes only when something changed since the last save, and relies on sharedProfile
		// already existing.
		if (sharedProfile.dirty) {
			Store.writeData("profile", PLStateSaver.encodedDataWithRootObject(sharedProfile));
			sharedProfile.dirty = false;			
		}
	}
}
