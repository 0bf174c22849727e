/*
 * Describes score bonuses, each a display name, a point value and a flag telling whether it
 * belongs to end-of-level scoring. Fixed bonus types are indexed by int constants into static
 * tables of localized names, values and flags filled once in the static block. The int constructor
 * reads those tables, and checkForBonuses inspects a Game to build the list of bonuses earned: at
 * most one time medal, a perfect-run bonus, a no-specials bonus, a combo bonus and an extra-lives
 * bonus. Bonuses are saved and loaded as property lists.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Vector;

public class Bonus implements PLSavable
{
	private String name;
	private int value;
	
	private static final int REALLY_FAST = 0;
	private static final int FAST = 1;
	private static final int KINDA_FAST = 2;
	private static final int PERFECT = 3;
	private static final int NO_SPECIALS = 4;
	
	/**
	 * These two types are public and not level-final, so they are built outside checkForBonuses.
	 */
	public static final int LONG_SHOT = 5;
	public static final int GIANT_BOMB = 6;

	/**
	 * All three tables are sized by this count, so every type constant must be below it.
	 */
	private static int BONUS_TYPE_COUNT = 7;
	private static String[] BONUS_NAMES = new String[BONUS_TYPE_COUNT];
	private static int[] BONUS_VALUES = new int[BONUS_TYPE_COUNT];
	private static boolean[] IS_LEVEL_FINAL = new boolean[BONUS_TYPE_COUNT];
	static
	{
		BONUS_NAMES[REALLY_FAST] = Strings.getString("ReallyFastBonus");
		BONUS_VALUES[REALLY_FAST] = 200;
		IS_LEVEL_FINAL[REALLY_FAST] = true;
		BONUS_NAMES[FAST] = Strings.getString("FastBonus");
		BONUS_VALUES[FAST] = 100;
		IS_LEVEL_FINAL[FAST] = true;
		BONUS_NAMES[KINDA_FAST] = Strings.getString("KindaFastBonus");
		BONUS_VALUES[KINDA_FAST] = 50;
		IS_LEVEL_FINAL[KINDA_FAST] = true;
		
		BONUS_NAMES[PERFECT] = Strings.getString("PerfectBonus");
		BONUS_VALUES[PERFECT] = 100;
		IS_LEVEL_FINAL[PERFECT] = true;
		BONUS_NAMES[NO_SPECIALS] = Strings.getString("NoSpecialsBonus");
		BONUS_VALUES[NO_SPECIALS] = 200;
		IS_LEVEL_FINAL[NO_SPECIALS] = true;
		
		BONUS_NAMES[LONG_SHOT] = Strings.getString("LongShotBonus");
		BONUS_VALUES[LONG_SHOT] = 50;
		IS_LEVEL_FINAL[LONG_SHOT] = false;
		
		BONUS_NAMES[GIANT_BOMB] = Strings.getString("DoomsdayBallBonus");
		BONUS_VALUES[GIANT_BOMB] = 750;
		IS_LEVEL_FINAL[GIANT_BOMB] = false;
	}
	
	private boolean levelFinal;
	
	public Bonus()
	{
	}
	
	public Bonus(int bonusType)
	{
		// bonusType must be 0 to 6; any other value throws ArrayIndexOutOfBoundsException from the
		// table lookup.
		this(getBonusName(bonusType), getBonusValue(bonusType), IS_LEVEL_FINAL[bonusType]);
	}
	
	private static String getBonusName(int bonusType)
	{
		return BONUS_NAMES[bonusType];
	}

	private static int getBonusValue(int bonusType)
	{
		return BONUS_VALUES[bonusType];
	}
	
	public Bonus(String name, int value, boolean levelFinal)
	{
		this.name = name;
		this.value = value;
		this.levelFinal = levelFinal;
	}
	
	public String getName()
	{
		return name;
	}
	
	public int getValue()
	{
		return value;
	}

	public static Vector checkForBonuses(Game game)
	{
		Vector bonuses = new Vector();
		Bonus timeBonus = getTimeBonus(game);
		if (timeBonus != null)
			bonuses.addElement(timeBonus);
		
		// Awarded when no lives were lost during this level.
		if (game.getLivesLostThisLevel() == 0)
			bonuses.addElement(new Bonus(PERFECT));
		
		// Needs both an untimed level (time limit 0) and zero specials collected.
		if (game.getLevel().getTimeLimit() == 0 && game.getSpecialsCollected() == 0)
			bonuses.addElement(new Bonus(NO_SPECIALS));
		
		int maxCombo = game.getLargestCombo();
		// Value is ten points per combo step: a best combo of 12 gives "Nice Combo (x12)" worth
		// 120.
		if (maxCombo >= 10)
			bonuses.addElement(new Bonus(Strings.getFormattedString("Nice Combo (x%i)", String.valueOf(maxCombo)), maxCombo * 10, true));
		int remainingLives = game.getLives();
		// With a single life left no lives bonus is added.
		if (remainingLives > 1)
		{
			Bonus lifeBonus = getBonusForExtraLives(remainingLives);
			bonuses.addElement(lifeBonus);
		}
		return bonuses;
	}

	private static Bonus getBonusForExtraLives(int remainingLives)
	{
		int lifeValue;
		// With initialLives of 3: 2 lives left gives (2-1)*50 = 50, 3 gives 100, and 5 gives 100 +
		// 100*2 = 300.
		if (remainingLives < CheatCodes.initialLives)
			lifeValue = (remainingLives-1) * 50;
		else
			lifeValue = 100 + (100 * (remainingLives - CheatCodes.initialLives));

		return new Bonus(Strings.getFormattedString("%i Lives Left", String.valueOf(remainingLives)), lifeValue, true);
	}

	private static Bonus getTimeBonus(Game game)
	{
		Level level = game.getLevel();
		// Timed levels never earn a time medal.
		if (level.getTimeLimit() > 0)
			return null;
		
		double time = game.getLevelTime();
		// Thresholds are tested gold, then silver, then bronze, and the first one the level time
		// fits returns; a time above all three yields null.
		if (time <= getGoldTime(level))
			return new Bonus(REALLY_FAST);
		else if (time <= getSilverTime(level))
			return new Bonus(FAST);
		else if (time <= getBronzeTime(level))
			return new Bonus(KINDA_FAST);
		
		return null;
	}

	private static double getGoldTime(Level level)
	{
		return level.getGoldTime();
	}

	private static double getSilverTime(Level level)
	{
		return level.getSilverTime();
	}

	private static double getBronzeTime(Level level)
	{
		return level.getBronzeTime();
	}

	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException
	{
		name = stateLoader.getString("name", true);
		value = stateLoader.getInt("value");
		levelFinal = stateLoader.getBoolean("levelFinal");
	}

	public void saveState(PLStateSaver saver)
	{
		saver.set("name", name);
		saver.set("value", value);
		// levelFinal is written only when true, so a false flag is absent from the saved data.
		if (levelFinal)
			saver.set("levelFinal", levelFinal);
	}

	public boolean isLevelFinal()
	{
		return levelFinal;
	}
}
