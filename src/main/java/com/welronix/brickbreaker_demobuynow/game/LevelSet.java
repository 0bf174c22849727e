/*
 * Loads level-set descriptions from property-list resources into a static registry, and answers
 * lookups by position or identifier. Each instance holds the ordered level file names, an optional
 * bonus level file and a list of unlock conditions, all parsed from a dictionary root. Status is
 * not kept in the instance: getStatus, refreshStatus and the unlock conditions read it from the
 * player profile's zone data for this identifier, and write changes back there. Unlock conditions
 * inspect other sets through the static registry, so they rely on the static initializer having
 * run.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.system.PropertyListFetcher;
import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.util.PropertyList;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class LevelSet {
	/**
	 * The order of this array is the registry order, which getLevelSetAtIndex and
	 * CountUnlockCondition walk. Each name is passed through the "data.filemap" lookup before it
	 * is loaded.
	 */
	private static String builtInLevelSetFiles[] = {
		"levelset_construction.plist",
		"levelset_igloo.plist",
		"levelset_jungle.plist",
		"levelset_egypt.plist",
		"levelset_medieval.plist",
		"levelset_underwater.plist",
		"levelset_space.plist"
	};

	/**
	 * Filled once by the static initializer below and never changed afterwards in the shown code.
	 */
	private static Vector levelSets = new Vector(LevelSet.builtInLevelSetFiles.length);

	private String identifier;
	private Vector levels;
	private String name;
	private int number;
	private String bonusLevel;
	private Vector unlockConditions;
	
	public static final int STATUS_LOCKED        =  0;
	public static final int STATUS_UNLOCKED      =  1;
	/**
	 * The status values form a bit pattern: completed is 3 (bits 0 and 1), bronze adds bit 2 for
	 * 7, silver adds bit 3 for 11, and gold sets both for 15. Masking any completed variant with 3
	 * gives 3, while unlocked (1) and locked (0) do not, which the unlock conditions rely on.
	 */
	public static final int STATUS_COMPLETED_ALL_BRONZE = (1 << 2) | 3;
	public static final int STATUS_COMPLETED_ALL_SILVER = (1 << 3) | 3;
	public static final int STATUS_COMPLETED_ALL_GOLD   = (1 << 2) | (1 << 3) | 3;
	public static final int STATUS_COMPLETED            =  3;
	
	static {
		for (int i = 0; i < LevelSet.builtInLevelSetFiles.length; i++) {
			try {
				// A file that fails to load is logged and skipped, so later sets move up one index
				// and the registry can hold fewer entries than the array.
				LevelSet.levelSets.addElement(new LevelSet(LevelSet.builtInLevelSetFiles[i]));
			} catch (Throwable t) {
				System.err.println("Error loading theme file \"" + LevelSet.builtInLevelSetFiles[i] + "\": " + t);
				t.printStackTrace();
			}
		}
	}

	public LevelSet() throws IOException {
		this("/levelset_construction.bplist");
	}

	public LevelSet(String fileName) throws IOException {
		// The file name is the key into the "data.filemap" dictionary, and the name itself is used
		// when no mapping exists.
		this(ResourceLoader.getInstance().loadResource(Layout.getDefaultResources().getChildDictionary("data.filemap", false).getString(fileName,fileName)));
	}

	private LevelSet(InputStream levelData) throws IOException {
		Object rootObject = new PropertyList(levelData).getRootObject();
		if (!(rootObject instanceof Hashtable)) {
			throw new IOException("Illegal root for Level file: must be dictionary but found " + rootObject);
		}
		Hashtable dict = (Hashtable) rootObject;
		// Any cast or parse failure inside this block, including a malformed prerequisite, is
		// rethrown as an IOException carrying the original message.
		try {
			levels = (Vector) dict.get("levels");
			identifier = (String) dict.get("id");
			Object numberObj = dict.get("number");
			Object nameObj = dict.get("name");
			if(nameObj != null ) {
				this.name = nameObj.toString();
			}else {
				this.name = "untitled";
			}
			// The number stays 0 when the key is absent or holds a non-Integer value.
			if( numberObj instanceof Integer ) {
				number = (Integer) numberObj;
			}
			bonusLevel = PropertyListFetcher.convertToString(dict.get("bonusLevel"));
			unlockConditions = new Vector();
			Vector prerequisites = (Vector) dict.get("prerequisites");
			if( prerequisites != null ) {
				for (int i = 0, count = prerequisites.size(); i < count; i++) {
					Hashtable conditionDict = (Hashtable) prerequisites.elementAt(i);
					unlockConditions.addElement(UnlockCondition.createCondition(conditionDict));
				}
			}
		} catch (Throwable t) {
			throw new IOException("Invalid level file: " + t);
		}
	}

	public static LevelSet getLevelSetWithIdentifier(String identifier) {
		int index = getIndexOfLevelSetWithIdentifier(identifier);
		return index < 0 ? null : (LevelSet) levelSets.elementAt(index);
	}

	public String getIdentifier() {
		return identifier;
	}

	public int getNumber() {
		return this.number;
	}
	
	public static LevelSet getLevelSetAtIndex(int index) {
		return index < 0 || index >= levelSets.size() ? null : (LevelSet) levelSets.elementAt(index);
	}

	public static int getLevelSetCount() {
		return levelSets.size();
	}
	
	/**
	 * Returns the first set whose identifier equals the argument, or -1 when none matches.
	 */
	public static int getIndexOfLevelSetWithIdentifier(String identifier) {
		int index = -1;

		for (int i = 0, count = levelSets.size(); i < count; i++) {
			LevelSet set = (LevelSet) levelSets.elementAt(i);
			if (set.getIdentifier().equals(identifier)) {
				index = i;
				break;
			}
		}

		return index;
	}

	public int getLevelCount() {
		return levels.size();
	}

	public Level getLevel(int index) {
		return getLevel(index, false);
	}

	/**
	 * On any failure the error is logged and an empty Level is returned instead, so callers get a
	 * Level object rather than an exception.
	 */
	public Level getLevel(int index, boolean forEditing) {
		Level result = null;
		try {
			result = new Level((String) levels.elementAt(index),forEditing);
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.println("Error reading level " + index);
			System.err.println("(\"" + levels.elementAt(index) + "\"");
			result = new Level();
		}
		return result;
	}
	
	public Level getBonusLevel() {
		Level result = null;
		try {
			result = new Level(bonusLevel,false);
		} catch (Throwable t) {
			t.printStackTrace();
			System.err.println("Error reading bonus level (" + bonusLevel + ")");
			result = new Level();
		}
		return result;
	}

	/**
	 * A set with no prerequisites is never reported locked, because getStatus promotes it to
	 * unlocked.
	 */
	public boolean isLocked() {
		return getStatus() == STATUS_LOCKED && unlockConditions.size() > 0;
	}

	public int getStatus() {
		Profile.ZoneData zoneData = Profile.getProfile().getZoneData(identifier);
		int result = zoneData.getStatus();
		// The promotion is written back to the profile, so the stored status changes on the first
		// read.
		if (result == STATUS_LOCKED && unlockConditions.size() == 0) {
			result = STATUS_UNLOCKED;
			zoneData.setStatus(result);
		}
		return result;
	}

	/**
	 * The bonus level becomes available only when every regular level has gold status. A set with
	 * zero levels and a bonus file yields true, because the minimum keeps its gold starting value.
	 */
	public boolean isBonusLevelAvailable() {
		if( bonusLevel == null ){
			return false;
		}
		
		int levelCount = levels.size();
		int minLevelStatus = Level.STATUS_COMPLETE_GOLD;
		Profile.ZoneData zoneData = Profile.getProfile().getZoneData(identifier);
		for (int i = 0; i < levelCount; i++) {
			int status = zoneData.getLevelData(i).getStatus();
			if (status < minLevelStatus) {
				minLevelStatus = status;
			}
		}
	
		return minLevelStatus == Level.STATUS_COMPLETE_GOLD;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Returns the status from before the refresh, so a caller can compare it with getStatus() to
	 * see whether anything changed.
	 */
	public int refreshStatus() {
		int oldStatus = getStatus();
		int status = oldStatus;
		if(oldStatus == STATUS_LOCKED) {
			boolean conditionsMet = true;
			for (int i = 0, count = unlockConditions.size(); i < count; i++) {
				UnlockCondition condition = (UnlockCondition) unlockConditions.elementAt(i);
				if (!condition.evaluate()) {
					conditionsMet = false;
					break;
				}
			}
			if(conditionsMet) {
				status = STATUS_UNLOCKED;
			}
		}
		
		if(status != STATUS_LOCKED) {
			int levelCount = levels.size();
			// Example: level statuses gold, silver, gold give a minimum of silver, which maps to
			// STATUS_COMPLETED_ALL_SILVER (11). A minimum that matches none of the four cases maps
			// to STATUS_UNLOCKED.
			int minLevelStatus = Level.STATUS_COMPLETE_GOLD;
			Profile.ZoneData zoneData = Profile.getProfile().getZoneData(identifier);
			for (int i = 0; i < levelCount; i++) {
				int levelStatus = zoneData.getLevelData(i).getStatus();
				if (levelStatus < minLevelStatus) {
					minLevelStatus = levelStatus;
				}
			}
			// Map the worst level status onto the zone status
			switch( minLevelStatus ) {
			case Level.STATUS_COMPLETE:
				status = STATUS_COMPLETED;
				break;
			case Level.STATUS_COMPLETE_BRONZE:
				status = STATUS_COMPLETED_ALL_BRONZE;
				break;
			case Level.STATUS_COMPLETE_SILVER:
				status = STATUS_COMPLETED_ALL_SILVER;
				break;
			case Level.STATUS_COMPLETE_GOLD:
				status = STATUS_COMPLETED_ALL_GOLD;
				break;
			default:
				status = STATUS_UNLOCKED;
			}
		}
			
		// The profile is written only when the status actually changes.
		if( oldStatus != status ) {
			Profile.ZoneData zone = Profile.getProfile().getZoneData(identifier);
			zone.setStatus(status);
		}
		return oldStatus;
	}

	public int indexOfLevel(Level level) {
		int result = -1;
		int levelCount = levels.size();
		// A regular level is found by matching its file name, and -1 means it does not belong to
		// this set.
		if (!level.isBonusLevel()) {
			String fileName = level.getFileName();
			for (int i = 0; i < levelCount; i++) {
				String levelFile = (String) levels.elementAt(i);
				if (fileName.equals(levelFile)) {
					result = i;
					break;
				}
			}
		} else {
			// The bonus level comes after all regular levels
			result = levelCount;
		}
		return result;
	}

	public boolean hasBonusLevel() {
		return bonusLevel != null;
	}
	
	private static abstract class UnlockCondition {
		public abstract boolean evaluate();

		public static UnlockCondition createCondition(Hashtable dict) {
			// A dictionary with an "id" key becomes an other-zone condition. Anything else becomes
			// a count condition, read from "minimumCompleteCount".
			return dict.containsKey("id") ? new OtherZoneUnlockCondition(dict) : new CountUnlockCondition(dict);
		}

		private static class CountUnlockCondition extends UnlockCondition {
			private int minimumCount;

			public CountUnlockCondition(Hashtable dict) {
				minimumCount = PropertyListFetcher.convertToInt(dict.get("minimumCompleteCount"));
			}

			public boolean evaluate() {
				int count = 0;
				for (int i = 0, levelSetCount = LevelSet.getLevelSetCount(); i < levelSetCount; i++) {
					LevelSet levelSet = LevelSet.getLevelSetAtIndex(i);
					// Any completed variant (3, 7, 11 or 15) passes this mask. The set being
					// refreshed is itself still locked at this point, so it does not count towards
					// its own unlock.
					if( (levelSet.getStatus() & STATUS_COMPLETED) == STATUS_COMPLETED ) {
						count++;
					}
				}
				return count >= minimumCount;
			}
		}

		private static class OtherZoneUnlockCondition extends UnlockCondition {
			private static final int COMPLETE = 1;
			private int unlockCondition = COMPLETE;
			private String identifier;

			public OtherZoneUnlockCondition(Hashtable dict) {
				identifier = (String) dict.get("id");

				String state = (String) dict.get("state");
				// Only "complete" is recognised; any other state leaves the default COMPLETE in
				// place.
				if (state.equals("complete")) {
					unlockCondition = COMPLETE;
				}
			}

			public boolean evaluate() {
				boolean result = false;
				switch (unlockCondition) {
				case COMPLETE:
					// The other set is looked up by identifier in the static registry, and its
					// status must carry both completed bits.
					result = (LevelSet.getLevelSetWithIdentifier(identifier).getStatus() & STATUS_COMPLETED) == STATUS_COMPLETED;
					break;
				default:
					System.out.println("Uknown unlock condition: " + unlockCondition);
				}
				return result;
			}
		}
	}
}
