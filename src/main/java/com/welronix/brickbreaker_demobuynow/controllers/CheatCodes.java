/*
 * Collects typed characters into a 13-slot rolling buffer and, when the end of the buffer spells a
 * known code word, sets or toggles public static flags that game code reads, marks the session as
 * cheated and plays a beep. Key events feed one character at a time. When the console preference
 * is on, a touch in the top-left corner pauses any GameScene and opens a text prompt. Each
 * comma-separated entry from the prompt goes first to the name=value setter and otherwise into the
 * same buffer. Some codes act at once: they rewrite level statuses in the profile, push debug
 * scenes, clear high-score settings or start a sound-test thread. The reset methods put flags back
 * to their defaults.
 */
package com.welronix.brickbreaker_demobuynow.controllers;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.game.Special;
import com.welronix.brickbreaker_demobuynow.game.Tutorial;
import com.welronix.brickbreaker_demobuynow.highscores.HighScoresManager;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.brickbreaker_demobuynow.scene.LevelEditorScene;
import com.welronix.brickbreaker_demobuynow.scene.TouchDebugScene;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.brickbreaker_demobuynow.views.InputView;
import com.welronix.system.Preferences;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.scene.SceneDelegateAdapter;
import com.welronix.util.Point;

public class CheatCodes extends SceneDelegateAdapter {
	/**
	 * Set to true by cheatActivated(true), cleared by resetCheats and disableAllCheats, and
	 * recomputed from the flags by resetCheated.
	 */
	public static boolean cheated = false;

	public static boolean ballStopCheatActive = false;
	/**
	 * These three hold a Paddle or Special type constant, with 0 meaning none pending;
	 * resetCheated counts any nonzero value as an active cheat.
	 */
	public static int addPaddleSpecialCheat = 0;
	public static int addBallSpecialCheat = 0;
	public static int addOtherSpecialCheat = 0;
	/**
	 * Every ball-special code sets this to 1 next to addBallSpecialCheat.
	 */
	public static int applyBallSpecialCheatRepeats = 0;
	public static boolean megaCatchSpecialCheatActive = false;
	public static boolean addGoldLevelToScoreCheatActive = false;
	public static boolean finishCurrentLevelCheatActive = false;
	public static boolean targetsVisibleEverywhere = false;
	public static boolean addLivesCheatActive = false;
	public static boolean holdToCatch = false;
	public static boolean addGemsCheatActive = false;
	public static boolean addSpecialsCheatActive = false;
	public static boolean getKeyCheatActive = false;
	public static boolean reduceLivesCheatActive = false;
	public static boolean boostSpecialsCheatActive = false;
	public static boolean stayOnCurrentLevelCheatActive = false;
	/**
	 * These defaults (1.0f, 3, 1.0f) are repeated in disableAllCheats and resetCheated, so all
	 * three places must change together.
	 */
	public static float ballSpeed = 1.0f;
	public static int initialLives = 3;
	public static float timeDistortionFactor = 1.0f;

	/**
	 * Read from preferences once, when the class loads; setCheatConsoleEnabled updates both the
	 * preference and this field.
	 */
	private static boolean cheatConsoleEnabled = Preferences.getSharedPreferences().getBoolean("imacheat");
	/**
	 * Prefilled into the console prompt so the previous entry can be edited and resent.
	 */
	private String lastCheat = Preferences.getSharedPreferences().getString("lastCheat");

	/**
	 * Sole instance, since the constructor is private.
	 */
	public static final CheatCodes SHARED_INSTANCE = new CheatCodes();

	private CheatCodes()
	{

	}

	/**
	 * Thirteen slots fit the longest codes, such as "finalfrontier"; slots never written still
	 * hold '\0', and entered rejects any code longer than the buffer.
	 */
	private char lastChars[] = new char[13];

	@Override
	public boolean touchDown(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		// Show the cheater console if the touch was in the upper-left hand corner
		if(cheatConsoleEnabled)
		{
			// Only the first touch in the event is checked.
			Point point = touches[0].getLocation();
			int x = point.getX();
			int y = point.getY();
			// Bounds are inclusive, so the hot zone is a 36 by 36 pixel square from the origin.
			if(x >= 0 && y >= 0 && x <= 35 && y <=35)
				showCheatConsole();
		}
		// Reports false in every case, including when the console opens.
		return false;
	}

	private void showCheatConsole()
	{
		Scene scene = Director.getCurrentScene();
		// The game stays paused while the prompt is up and is unpaused afterwards, but only when
		// the current scene is a GameScene.
		if(scene instanceof GameScene)
			((GameScene)scene).pauseGame();
		String cheat = InputView.input(Strings.getString("CheatCodePrompt"), lastCheat);
		if(scene instanceof GameScene)
			((GameScene)scene).unpauseGame();
		if(cheat != null){
			lastCheat = cheat;
			if(lastCheat == null){
				Preferences.getSharedPreferences().remove("lastCheat");
			}else{
				Preferences.getSharedPreferences().set("lastCheat", cheat);
			}
		}
		if(cheat != null)
		{
			// For example "ballspeed=2,zapzap": the first part goes to performSet and the second
			// is copied into the buffer and checked as a code.
			String[] x = cheat.split(",");
			for(int j = 0; j < x.length; j++)
			{
				if(x[j] == null) continue;
				// performSet returns true only for timeDistortionFactor, so any other assignment
				// is also written into the buffer and matched as a code.
				if(parseCommand(x[j])) continue;
				// Only the last 13 characters of a long entry are kept.
				if(x[j].length() > lastChars.length)
					x[j] = x[j].substring(x[j].length() - lastChars.length);
				int len = x[j].length();
				// Right-aligns the entry in the buffer, so "woah" fills slots 9 to 12 and slots 0
				// to 8 keep their earlier characters.
				for(int k = 0; k < len; k++)
					lastChars[lastChars.length - (len - k)] = x[j].charAt(k);
				checkCheats();
			}
		}

	}

	private boolean parseCommand(String string)
	{
		// '=' takes precedence and ':' is tried only when there is no '='; index > 0 needs a
		// nonempty name, and the length test needs at least one character after the separator. For
		// "tdf=0.5" the index is 3, giving name "tdf" and value "0.5".
		int index = string.indexOf('=');
		if(index == -1)
			index = string.indexOf(':');
		if(index > 0 && string.length() > index + 1)
			return performSet(string.substring(0, index).trim(), string.substring(index + 1).trim());
		return false;
	}

	private boolean performSet(String variable, String value)
	{
		try
		{
			if(variable.equalsIgnoreCase("timeDistortionFactor") || variable.equalsIgnoreCase("tdf"))
			{
				timeDistortionFactor = Float.parseFloat(value);
				cheatActivated();
				return true;
			}
			if(variable.equalsIgnoreCase("maxFPS"))
			{
				float f = Float.parseFloat(value);
				// Values between 0 and 0.1 are raised to 0.1, while zero and negative values are
				// passed through unchanged.
				if(f < .1f && f > 0)
					f = 0.1f;
				Director.setMaxFrameRate(f);
				cheatActivated();
			}
			else if(variable.equalsIgnoreCase("maxDT"))
			{
				float f = Float.parseFloat(value);
				Director.setMaximumDT(f);
				cheatActivated();
			}
			else if(variable.equalsIgnoreCase("showfps"))
				Director.setShowFPS(value.equalsIgnoreCase("true") || value.equals("1"));
			else if(variable.equalsIgnoreCase("playmovie"))
				BrickBreakerApplication.getBrickbreakerApplication().playVideo(value, true, null);
			else if(variable.equalsIgnoreCase("ballspeed"))
			{
				ballSpeed = Float.parseFloat(value);
				cheatActivated();
			}
			else if(variable.equalsIgnoreCase("initiallives"))
			{
				initialLives = Integer.parseInt(value);
				cheatActivated();
			}
		}
		catch(NumberFormatException x)
		{

		}
		return false;
	}

	@Override
	public boolean keyEvent(Scene scene, KeyEvent event) {
		// Move all of the existing characters down one place
		for(int i = 0; i < lastChars.length - 1; i++)
			lastChars[i] = lastChars[i + 1];
		// Add the new character
		lastChars[lastChars.length - 1] = event.getCharacter();
		checkCheats();
		return false;
	}

	private void checkCheats()
	{
		// Only the first matching branch runs; because matching is on the buffer's tail, the code
		// just completed is the one that fires.
		if(entered("ballstop"))
		{
			// Toggles, so entering the same code again turns it back off.
			ballStopCheatActive = !ballStopCheatActive;
			cheatActivated();
		}
		else if(entered("ballsplit"))
		{
			// Queues a ball special for game code to pick up; the later ball-special codes follow
			// the same pattern.
			addBallSpecialCheat = Special.TYPE_MULTI_BALL;
			applyBallSpecialCheatRepeats = 1;
			cheatActivated();
		}
		else if(entered("ballboom"))
		{
			addBallSpecialCheat = Special.TYPE_BOMB_BALL;
			applyBallSpecialCheatRepeats = 1;
			cheatActivated();
		}
		else if(entered("cantstopme"))
		{
			addBallSpecialCheat = Special.TYPE_CANNON_BALL;
			applyBallSpecialCheatRepeats = 1;
			cheatActivated();
		}
		else if(entered("hugeball"))
		{
			addBallSpecialCheat = Special.TYPE_GIANT_BALL;
			applyBallSpecialCheatRepeats = 1;
			cheatActivated();
		}
		else if(entered("graviball"))
		{
			addBallSpecialCheat = Special.TYPE_GRAVITY_BALL;
			applyBallSpecialCheatRepeats = 1;
			cheatActivated();
		}
		else if(entered("madball"))
		{
			addBallSpecialCheat = Special.TYPE_CRAZY_BALL;
			applyBallSpecialCheatRepeats = 1;
			cheatActivated();
		}
		else if(entered("bullettime"))
		{
			addBallSpecialCheat = Special.TYPE_SLOW_TIME;
			applyBallSpecialCheatRepeats = 1;
			cheatActivated();
		}
		else if(entered("woah"))
		{
			addBallSpecialCheat = Special.TYPE_SLOW_BALL;
			applyBallSpecialCheatRepeats = 1;
			cheatActivated();
		}
		else if(entered("giddyup"))
		{
			addBallSpecialCheat = Special.TYPE_FAST_BALL;
			applyBallSpecialCheatRepeats = 1;
			cheatActivated();
		} 
		else if(entered("zapzap"))
		{
			addPaddleSpecialCheat = Paddle.SPECIAL_LASER;
			cheatActivated();
		}
		else if(entered("blastaway"))
		{
			addPaddleSpecialCheat = Paddle.SPECIAL_SHOTGUN;
			cheatActivated();
		}
		else if(entered("rocketon"))
		{
			addPaddleSpecialCheat = Paddle.SPECIAL_MISSILE;
			cheatActivated();
		}
		else if(entered("catch22"))
		{
			addPaddleSpecialCheat = Paddle.SPECIAL_CATCH;
			cheatActivated();
		}
		else if(entered("catch748"))
		{
			addPaddleSpecialCheat = Paddle.SPECIAL_CATCH;
			// catch748 also sets the mega-catch flag, which no code here toggles off; only
			// disableAllCheats clears it.
			megaCatchSpecialCheatActive = true;
			cheatActivated();
		}
		else if(entered("supersizeme"))
		{
			addPaddleSpecialCheat = Paddle.SPECIAL_LARGE;
			cheatActivated();
		}
		else if(entered("backwards"))
		{
			addPaddleSpecialCheat = Paddle.SPECIAL_REVERSE;
			cheatActivated();
		}
		else if(entered("invincible"))
		{
			addOtherSpecialCheat = Special.TYPE_SAFETY_NET;
			cheatActivated();
		}
		else if(entered("dodgeball"))
		{
			addBallSpecialCheat = Special.TYPE_SPIKE_BALL;
			applyBallSpecialCheatRepeats = 1;
			cheatActivated();
		}
		else if(entered("superscope"))
		{
			targetsVisibleEverywhere = !targetsVisibleEverywhere;
			cheatActivated();
		}
		else if(entered("imdonenow"))
		{
			finishCurrentLevelCheatActive = !finishCurrentLevelCheatActive;
			cheatActivated();
		}
		else if(entered("golden"))
		{
			// Both flags flip independently, so if imdonenow is already on, golden turns the
			// finish flag off while turning gold scoring on.
			addGoldLevelToScoreCheatActive = !addGoldLevelToScoreCheatActive;
			finishCurrentLevelCheatActive = !finishCurrentLevelCheatActive;
			cheatActivated();
		}
		else if(entered("cantwin"))
		{
			stayOnCurrentLevelCheatActive = !stayOnCurrentLevelCheatActive;
			cheatActivated();
		} 
		else if(entered("live4ever"))
		{
			addLivesCheatActive = !addLivesCheatActive;
			cheatActivated();
		}
		else if(entered("skeleton"))
		{
			getKeyCheatActive = !getKeyCheatActive;
			cheatActivated();
		}
		else if(entered("gemerate"))
		{
			addGemsCheatActive = !addGemsCheatActive;
			cheatActivated();
		}
		else if(entered("superduper"))
		{
			addSpecialsCheatActive = !addSpecialsCheatActive;
			cheatActivated();
		}
		else if(entered("imspecial"))
		{
			boostSpecialsCheatActive = !boostSpecialsCheatActive;
			cheatActivated();
		}
		else if(entered("diequick"))
		{
			reduceLivesCheatActive = !reduceLivesCheatActive;
			cheatActivated();
		}
		else if(entered("goanywhere"))
		{
			// No cut-off is given, so every level in every set gets the status.
			completeAllLevels(Level.STATUS_COMPLETE);
			cheatActivated();
		}
		else if(entered("chillout"))
		{
			// Marks every set that comes before the igloo set, stopping at the igloo set itself;
			// the codes below do the same for their named sets.
			completeAllLevels(Level.STATUS_COMPLETE, "com.welronix.brickbreaker_demobuynow.levelsets.igloo");
			cheatActivated();
		}
		else if(entered("safari"))
		{
			completeAllLevels(Level.STATUS_COMPLETE, "com.welronix.brickbreaker_demobuynow.levelsets.jungle");
			cheatActivated();
		}
		else if(entered("tombbreaker"))
		{
			completeAllLevels(Level.STATUS_COMPLETE, "com.welronix.brickbreaker_demobuynow.levelsets.egypt");
			cheatActivated();
		}
		else if(entered("arthurstime"))
		{
			completeAllLevels(Level.STATUS_COMPLETE, "com.welronix.brickbreaker_demobuynow.levelsets.medieval");
			cheatActivated();
		}
		else if(entered("underthesea"))
		{
			completeAllLevels(Level.STATUS_COMPLETE, "com.welronix.brickbreaker_demobuynow.levelsets.underwater");
			cheatActivated();
		}
		else if(entered("finalfrontier"))
		{
			completeAllLevels(Level.STATUS_COMPLETE, "com.welronix.brickbreaker_demobuynow.levelsets.space");
			cheatActivated();
		}
		else if(entered("alloyedmedal"))
		{
			completeAllLevels(Level.STATUS_COMPLETE_BRONZE);
			cheatActivated();
		}
		else if(entered("silverbullet"))
		{
			completeAllLevels(Level.STATUS_COMPLETE_SILVER);
			cheatActivated();
		}
		else if(entered("seeingstars"))
		{
			completeAllLevels(Level.STATUS_COMPLETE_GOLD);
			cheatActivated();
		}
		else if(entered("console"))
		{
			// Opens the console only when it is enabled; cheatActivated(false) only beeps and does
			// not mark the session as cheated.
			if(cheatConsoleEnabled)
				showCheatConsole();
			cheatActivated(false);
		}
		else if(entered("imacheat"))
		{
			// Persists the console setting, so it stays on when the class is next loaded.
			setCheatConsoleEnabled(true);
			cheatActivated(false);
		}
		else if(entered("reseths"))
		{
			HighScoresManager.setPromptedForHighScoresEnabled(false);
			HighScoresManager.setOnlineHighScoresEnabled(false);
			HighScoresManager.setName(null);
			HighScoresManager.resetSubmissionHistory();
			cheatActivated(false);
		}
		else if(entered("resettutorial"))
		{
			Tutorial.resetTutorial();
			cheatActivated(false);
		}
		else if(entered("switchcatch"))
		{
			holdToCatch = !holdToCatch;
			cheatActivated(false);
		}
		else if(entered("debugtouches"))
		{
			Director.pushScene(new TouchDebugScene());
			cheatActivated(false);
		}
		else if(entered("leveleditor"))
		{
			Director.pushScene(new LevelEditorScene());
			cheatActivated(false);
		}
		else if(entered("debugsounds"))
		{
			// Plays 250 sounds, cycling through five. The pause starts at 1 s and shrinks by 4%
			// each step, to about 16 ms after 100 steps, for about 25 s of sleep in total. This
			// branch does not call cheatActivated.
			new Thread(new Runnable() {
				@Override
				public void run() {
					float delay = 1.0f;
					for(int i = 0; i < 250; i++)
					{
						switch(i % 5)
						{
						case 0:
							SoundManager.doLaserStart();
							break;
						case 1:
							SoundManager.play("force_field_hit.ogg");
							break;
						case 2:
							SoundManager.play("explosion_primary.ogg");
							break;
						case 3:
							SoundManager.doLaserEnd();
							break;
						case 4:
							SoundManager.play("metal_hit.ogg");
							break;
						}
						try
						{
							Thread.sleep((long)(delay * 1000));
						}
						catch(InterruptedException e)
						{
							// An interrupt ends the loop early without printing the finished
							// message.
							return;
						}
						delay *= 0.96f;
					}
					System.out.println("Sound testing thread finished successfully");

				}

			}, "Sound testing thread").start();
		}
	}

	/**
	 * Clears only some of the flags; megaCatch, targets, gems, ballSpeed, initialLives and the
	 * others are left as they are, whereas disableAllCheats clears them all.
	 */
	public static void resetCheats()
	{
		cheated = false;
		ballStopCheatActive = false;
		addPaddleSpecialCheat = 0;
		addBallSpecialCheat = 0;
		applyBallSpecialCheatRepeats = 0;
		finishCurrentLevelCheatActive = false;
		addLivesCheatActive = false;
	}

	private void cheatActivated()
	{
		cheatActivated(true);
	}

	private void cheatActivated(boolean shouldSetCheated)
	{
		if(shouldSetCheated)
			cheated = true;

		// Every recognised code beeps, whether or not it marks the session as cheated.
		SoundManager.play("cheatbeep.ogg");
	}

	private boolean entered(String cheatCode){
		if (cheatCode.length() > lastChars.length)
			return false;
		// j is the offset at which the code must start for it to end in the last slot; the loop
		// runs cheatCode.length() times. For "woah", j = 9 and slots 9 to 12 are compared.
		int j = lastChars.length - cheatCode.length();
		for (int i = 0; i < lastChars.length - j; i++){
			if(cheatCode.charAt(i) != lastChars[i + j])
				return false;
		}
		return true;
	}

	private void completeAllLevels(int status)
	{
		completeAllLevels(status, null);
	}

	/**
	 * If cutOffAt names no set, every set is processed.
	 */
	private void completeAllLevels(int status, String cutOffAt)
	{
		int levelSetCount = LevelSet.getLevelSetCount();
		for(int i = 0; i < levelSetCount; i++)
		{
			LevelSet levelSet = LevelSet.getLevelSetAtIndex(i);
			if(cutOffAt != null && cutOffAt.equals(levelSet.getIdentifier()))
				break;
			// Each level index from 0 to the set's level count minus 1 is written through this
			// zone data.
			Profile.ZoneData zoneData = Profile.getProfile().getZoneData(levelSet.getIdentifier());
			int levelCount = levelSet.getLevelCount();
			for(int j = 0; j < levelCount; j++)
				zoneData.getLevelData(j).setStatus(status);
		}
	}

	public static void setCheatConsoleEnabled(boolean enabled)
	{
		// The preference is written before the static field is updated.
		Preferences.getSharedPreferences().set("imacheat", enabled);
		cheatConsoleEnabled = enabled;
	}

	public static void disableAllCheats()
	{
		ballStopCheatActive = false;
		addBallSpecialCheat = 0;
		applyBallSpecialCheatRepeats = 0;
		addPaddleSpecialCheat = 0;
		megaCatchSpecialCheatActive = false;
		addOtherSpecialCheat = 0;
		addGoldLevelToScoreCheatActive = false;
		targetsVisibleEverywhere = false;
		finishCurrentLevelCheatActive = false;
		addLivesCheatActive = false;
		addGemsCheatActive = false;
		addSpecialsCheatActive = false;
		getKeyCheatActive = false;
		reduceLivesCheatActive = false;
		boostSpecialsCheatActive = false;
		stayOnCurrentLevelCheatActive = false;
		ballSpeed = 1.0f;
		initialLives = 3;
		cheated = false;
		timeDistortionFactor = 1.0f;
		// Also restores the director's maximum frame step to 1/15 s, about 0.067 s.
		Director.setMaximumDT(1 / 15f);
	}

	public static void resetCheated()
	{
		// holdToCatch is not part of this check, so switchcatch never counts as cheating.
		cheated = (ballStopCheatActive || addBallSpecialCheat != 0 || addPaddleSpecialCheat != 0 ||
				megaCatchSpecialCheatActive || finishCurrentLevelCheatActive || addLivesCheatActive ||
				addGoldLevelToScoreCheatActive || addOtherSpecialCheat != 0 || targetsVisibleEverywhere ||
				addGemsCheatActive || addSpecialsCheatActive || getKeyCheatActive || reduceLivesCheatActive ||
				boostSpecialsCheatActive || stayOnCurrentLevelCheatActive || timeDistortionFactor != 1.0f ||
				ballSpeed != 1.0f || initialLives != 3);
	}

}
