/*
 * Runs one game session over the levels of a level set. It owns the current Level and its
 * GameRoom, and tracks score, lives, key and treasure state and per-level counters. Event methods
 * such as brickBroken, collectSpecial and ballPassedPaddle update that state and then often call
 * checkForWin. update advances the level clock, applies pending cheat flags and hands the frame to
 * the room. gotoLevel resets the counters and builds a fresh room. levelCompleted folds bonuses
 * into the score and notifies listeners. saveState and initWithStateLoader write and read the same
 * keys.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsSimulator;
import com.welronix.brickbreaker_demobuynow.game.physics.Sphere;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.brickbreaker_demobuynow.highscores.HighScoresManager;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.IterableVector;
import com.welronix.util.Random;

import java.util.Vector;

public class Game implements PLSavable {

	private LevelSet levelSet;
	/**
	 * -1 means no level has been chosen yet. gotoLevel(-1) loads the bonus level but leaves this
	 * index unchanged.
	 */
	private int levelIndex = -1;
	private Level level;
	private GameRoom room;
	/**
	 * score holds the totals of completed levels, and levelScore holds the points earned in the
	 * current level only.
	 */
	private int score, levelScore;
	private int lives = CheatCodes.initialLives, specialsCollected;
	private int largestCombo;
	/**
	 * treasureOut records whether the room still holds a treasure brick, and keyOut whether a key
	 * is loose in the room. Together with haveKey they decide whether a broken brick may drop a
	 * key.
	 */
	private boolean haveKey, treasureOut, keyOut, levelCompleted, cheated;
	private double levelTime;
	/**
	 * Level time of the last progress, such as a brick broken, points scored or a special caught.
	 * A long gap after it spawns a free catch special.
	 */
	private double lastProgressTime;
	private int[] itemsCollected = new int[Item.TYPE_COUNT];
	private IterableVector listeners = new IterableVector();
	/**
	 * Counts down only while the clock is stopped. It releases the paddle's stickiness once it
	 * reaches zero.
	 */
	private float stickyTime;
	private int livesLostThisLevel;
	/**
	 * Level-final bonuses, added to the score only when the level completes.
	 */
	private Vector bonuses;
	private boolean clockRunning = false;
	private Vector openCombos = new Vector();

	/**
	 * Worked example: with progress at t=5, a special spawns once t passes 25, and
	 * lastProgressTime becomes t+20. With no further progress, the next one spawns only after t
	 * passes 65, so repeats are 40 seconds apart.
	 */
	private static final float TIME_BEFORE_FREE_CATCH_SPECIAL = 20, TIME_BETWEEN_FREE_CATCH_SPECIALS = 20;
	private static final float DEFAULT_STICKY_TIME = .4f;
	
	/**
	 * Shared scratch vector, reused by cheat gem placement and by intersection tests in
	 * makeFreeCatchSpecial.
	 */
	private static final Vector3D tempVector = new Vector3D();
	
	public static interface Listener {
		public void ballPassedPaddle(Ball ball, boolean lostLife);

		public void gameOver();

		public void levelCompleted();

		public void bonusEarned(Bonus b, float x, float y, float z);
	}

	public GameRoom getRoom() {
		return room;
	}

	/**
	 * The level clock advances only while clockRunning is set. On a timed level, each frame past
	 * the limit retries checkForWin. Holding a limited paddle powerup counts as progress, so no
	 * free special spawns meanwhile.
	 */
	public void update(float dt) {
		if (clockRunning) {
			levelTime += dt;
			Statistics.totalPlayTime += dt; 
			float timeLimit = level.getTimeLimit();
			if (timeLimit != 0 && levelTime >= timeLimit)
				checkForWin();
			if (room.getPaddle().hasLimitedPowerup())
				lastProgressTime = levelTime;
		} else if (stickyTime > 0) {
			stickyTime -= dt;
			if (stickyTime <= 0)
				room.getPaddle().setSticky(false);
		}

		// levelTime only advances while the clock runs, so this gap does not grow while the ball
		// waits on the paddle.
		if ((levelTime - lastProgressTime) > TIME_BEFORE_FREE_CATCH_SPECIAL) {
			lastProgressTime = levelTime + TIME_BETWEEN_FREE_CATCH_SPECIALS;
			makeFreeCatchSpecial();
		}

		if (CheatCodes.finishCurrentLevelCheatActive) { // to skip the current
			// level
			IterableVector bricks = room.getBricks();
			IterableVector.Enumerator enumerator = bricks.objectEnumerator();
			while (enumerator.hasMoreElements()) {
				PhysicsBrick brick = (PhysicsBrick) enumerator.nextElement();
				// Each brick gets its own Combo tagged CHEAT, so brickBroken counts it as
				// brokenByCheating.
				Combo combo = new Combo(this);
				combo.damageType = Combo.CHEAT;
				brick.damage(Integer.MAX_VALUE, combo);
			}
			enumerator.finishEnumeration();

			CheatCodes.finishCurrentLevelCheatActive = false;
		}

		if (CheatCodes.addLivesCheatActive) {
			for (int i = 0; i < 100; i++)
				oneUp();
			CheatCodes.addLivesCheatActive = false;
		}

		if (CheatCodes.addOtherSpecialCheat == Special.TYPE_SAFETY_NET) {
			room.createSafetyWall();
			CheatCodes.addOtherSpecialCheat = 0;
		}

		if (CheatCodes.getKeyCheatActive)
			haveKey = true;

		if (CheatCodes.addGemsCheatActive) {
			for (int i = 0; i < 30; i++) {
				// Spread in x over [-8, 8), y over [-6, 6) and z over (-16, -3]. The item type is
				// drawn from 0 to 2.
				tempVector.set((Random.sharedRandom.nextFloat() - .5f) * 16,
						(Random.sharedRandom.nextFloat() - .5f) * 12,
						-Random.sharedRandom.nextFloat() * 13 - 3);
				room.makeItem(tempVector, Random.sharedRandom.nextInt(3));
			}
			CheatCodes.addGemsCheatActive = false;
		}

		if (CheatCodes.addSpecialsCheatActive) {
			for (int i = 0; i < 30; i++) {
				float x = (Random.sharedRandom.nextFloat() - .5f) * 16;
				float y = (Random.sharedRandom.nextFloat() - .5f) * 12;
				float z = -Random.sharedRandom.nextFloat() * 13 - 3;
				room.makeSpecial(x, y, z, Random.sharedRandom.nextInt(Special.NUMBER_OF_TYPES));
			}
			CheatCodes.addSpecialsCheatActive = false;
		}

		room.update(dt);
	}

	/**
	 * Tries up to five random spots. A spot is rejected if its grid cell is occupied or a
	 * 1.5-radius sphere there overlaps any physics object. If all five fail, the last tried spot
	 * is still used.
	 */
	private void makeFreeCatchSpecial() {
		float x = 0, y = 0, z = 0;
		Sphere sphere = new Sphere(1.5f);
		for (int tryCount = 0; tryCount < 5; tryCount++) {
			x = (Random.sharedRandom.nextFloat() - .5f) * 14;
			y = (Random.sharedRandom.nextFloat() - .5f) * 10;
			z = Random.sharedRandom.nextFloat() * -11 - 3;

			sphere.currentState.position.set(x, y, z);
			sphere.recalculateExtremes();

			PhysicsSimulator simulator = room.getPhysicsSimulator();
			if (simulator.getGridObject(x, y, z) != null)
				continue;

			Vector objects = simulator.getObjects();
			int count = objects.size();
			boolean found = true;
			for (int i = 0; i < count; i++) {
				PhysicsObject obj = (PhysicsObject) objects.elementAt(i);
				if (obj.mightIntersect(sphere)
						&& obj.doesIntersect(sphere, tempVector)) {
					found = false;
					break;
				}
			}
			if (found) {
				break;
			}
		}
		room.makeSpecial(x, y, z, Special.TYPE_CATCH);
	}

	public double getLevelTime() {
		return levelTime;
	}

	private void loadLevel(Level aLevel) {
		// A new room never holds a key, so keyOut is cleared. The paddle starts sticky for
		// DEFAULT_STICKY_TIME of stopped-clock time.
		room = new GameRoom(this, aLevel);
		room.getPaddle().setSticky(true);
		stickyTime = DEFAULT_STICKY_TIME;
		treasureOut = room.hasTreasureBrick();
		keyOut = false;
	}

	public void addOpenCombo(Combo combo) {
		openCombos.addElement(combo);
	}

	/**
	 * Points go through addPoints, so they are dropped once levelCompleted is set. That is why
	 * levelCompleted finalizes open combos before setting the flag.
	 */
	public void finalizeCombo(Combo combo) {
		openCombos.removeElement(combo);
		if (combo.getHitMultiplier() > largestCombo)
			largestCombo = combo.getHitMultiplier();
		addPoints(combo.getTotalScore());
	}

	public int getScore() {
		return score;
	}

	public int getLevelScore() {
		return levelScore;
	}

	public void addListener(Listener listener) {
		listeners.addElement(listener);
	}

	public void removeListener(Listener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Any broken brick counts as progress. An exploding brick first damages its neighbours through
	 * blowUpBrick, then this brick's own cause is tallied, it is removed and any treasure it held
	 * is paid out.
	 */
	public void brickBroken(PhysicsBrick brick, Combo combo) {
		Statistics.bricksBroken++;
		lastProgressTime = levelTime;
		if (brick.isExploding()) {
			Statistics.explodingBricksBroken++;
			int originalType = combo.damageType;
			// Bricks destroyed by this explosion are recorded as EXPLOSION. The original type is then
			// restored, so this brick's own statistic below counts its real cause.
			combo.damageType = Combo.EXPLOSION;
			room.blowUpBrick(brick, combo);
			combo.damageType = originalType;
		}

		switch (combo.damageType) {
		case Combo.BALL:
			Statistics.brokenWithBall++;
			break;
		case Combo.MISSILE:
			Statistics.brokenWithMissile++;
			break;
		case Combo.LASER:
			Statistics.brokenWithLaser++;
			break;
		case Combo.SHOTGUN:
			Statistics.brokenWithShotgun++;
			break;
		case Combo.EXPLOSION:
			Statistics.brokenInExplosion++;
			break;
		case Combo.CHEAT:
			Statistics.brokenByCheating++;
			break;
		default:
		}
		// Bricks whose initial HP exceeds 100 count as strong.
		if (brick.getInfo().initialHP > 100)
			Statistics.strongBricksBroken++;

		room.removeBrick(brick);

		if (brick.isTreasure()) {
			Statistics.chestsOpened++;
			addPoints(brick.getTreasureValue());
			// Recomputed after removal, so opening the last chest stops further key drops.
			treasureOut = room.hasTreasureBrick();
			int[] itemTypes = brick.getItemTypes();
			for (int i = 0; i < itemTypes.length; i++) {
				itemsCollected[itemTypes[i]]++;
				Statistics.itemsCollected[itemTypes[i]]++;
			}
		}

		// One roll picks the drop from stacked bands. Worked example: with special 0.1, item 0.2
		// and key 0.05, a roll of 0.05 gives a special, 0.25 an item, and 0.32 a key. The key
		// drops only if treasure remains and no key is out or held. A roll of 0.5 drops nothing.
		float selection = Random.sharedRandom.nextFloat();
		float specialFrequency = level.getSpecialFrequency(brick);
		float itemFrequency = level.getItemFrequency(brick);
		if (selection < specialFrequency) {
			int specialType = level.getSpecialType(brick);
			if (specialType != Special.TYPE_NONE) {
				// The spike ball tutorial is shown only while breakable bricks remain.
				if (specialType == Special.TYPE_SPIKE_BALL
						&& room.getBreakableBrickCount() != 0)
					Tutorial.displayMessage(Tutorial.SPIKE_BALL);
				room.makeSpecial(brick, specialType);
			}
		} else if (selection < specialFrequency + itemFrequency) {
			int itemType = level.getItemType(brick);
			room.makeItem(brick, itemType);
		} else if (keyOut || haveKey || !treasureOut
				|| (selection >= specialFrequency + itemFrequency
						+ level.getKeyFrequency(brick))) {
		} else {
			room.makeKey(brick);
			keyOut = true;
		}
		checkForWin();
	}

	private void checkForWin() {
		float timeLimit = level.getTimeLimit();
		// Nothing is decided once the game is over, the level is already done, or no balls remain
		// in play.
		if (isGameOver() || levelCompleted || room.getBalls().size() == 0)
			return;
		if (CheatCodes.stayOnCurrentLevelCheatActive)
			return;
		// An untimed level ends when its breakable bricks are gone. A timed level ends at its
		// limit, whatever bricks remain.
		if ((timeLimit == 0 && room.getBreakableBrickCount() == 0)
				|| (timeLimit > 0 && levelTime >= timeLimit)) {
			if (CheatCodes.addGoldLevelToScoreCheatActive) {
				CheatCodes.addGoldLevelToScoreCheatActive = false;
				levelScore += level.getGoldLevel();
			}
			levelCompleted();
		}
	}

	private void levelCompleted() {
		room.getPaddle().endFiring();
		// Walks backwards because finalizeCombo removes each combo from openCombos as it goes.
		for (int i = openCombos.size() - 1; i >= 0; i--)
			finalizeCombo((Combo) openCombos.elementAt(i));
		clockRunning = false;
		levelCompleted = true;
		Vector otherBonuses = Bonus.checkForBonuses(this);
		int count = otherBonuses.size();
		for (int i = 0; i < count; i++)
			bonuses.addElement(otherBonuses.elementAt(i));
		// The level total, including level-final bonuses, is folded into the running score here.
		score += getLevelScoreIncludingFinalBonuses();

		Profile.getProfile().completedLevelInGame(this);
		if (HighScoresManager.getPromptedForOnlineHighScores()
				&& HighScoresManager.getOnlineHighScoresEnabled()
				&& !HighScoresManager.hasNameError())
			HighScoresManager.submitScores();

		IterableVector.Enumerator enumerator = listeners.objectEnumerator();
		while (enumerator.hasMoreElements()) {
			Listener listener = (Listener) enumerator.nextElement();
			listener.levelCompleted();
		}
		enumerator.finishEnumeration();
	}

	/**
	 * The item type indexes both the per-level and the global item counters.
	 */
	public void collectItem(Item item) {
		addPoints(item.getValue());
		int type = item.getType();
		itemsCollected[type]++;
		Statistics.itemsCollected[type]++;
		room.removeItem(item);
	}

	public void collectKey(Key key) {
		// A key is worth 10 points. Clearing keyOut lets a later brick drop another key once this
		// one is used.
		addPoints(10);
		haveKey = true;
		room.removeKey(key);
		keyOut = false;
		SoundManager.play("key_get.ogg");
	}

	public void killItem(Item item) {
		room.removeItem(item);
	}

	public void killSpecial(Special special) {
		room.removeSpecial(special);
	}

	public void killKey(Key key) {
		// Clearing keyOut re-enables key drops.
		room.removeKey(key);
		keyOut = false;
	}

	/**
	 * Safety nets and extra lives take effect here. Paddle powers are passed to the paddle by
	 * type, and any other type only scores.
	 */
	public void collectSpecial(Special special) {
		lastProgressTime = levelTime;
		addPoints(special.getPointValue());
		specialsCollected++;
		Statistics.specialsCollected++;
		room.removeSpecial(special);
		switch (special.getType()) {
		case Special.TYPE_SAFETY_NET:
			room.createSafetyWall();
			break;
		case Special.TYPE_EXTRA_LIFE:
			oneUp();
			break;
		case Special.TYPE_LARGE_PADDLE:
		case Special.TYPE_LASER:
		case Special.TYPE_SHOTGUN:
		case Special.TYPE_MISSILE:
		case Special.TYPE_CATCH:
		case Special.TYPE_PADDLE_REVERSE:
			room.getPaddle().setSpecial(special.getType());
			break;
		default:
		}
	}

	/**
	 * Only positive points count as progress. After completion, points stop reaching levelScore.
	 */
	private void addPoints(int points) {
		if (points > 0)
			lastProgressTime = levelTime;
		if (!levelCompleted)
			levelScore += points;
	}

	private void oneUp() {
		lives++;
	}

	public void missileHit(Missile missile, PhysicsObject other, Combo combo) {
		// Each brick hit by a missile is worth 10 points, with radial damage 100 around the
		// missile's position.
		combo.setPointsPerBrick(10);
		room.doRadialDamageToBricks(missile.currentState.position.x,
				missile.currentState.position.y, missile.currentState.position.z,
				100, combo);
		room.removeMissile(missile);
	}

	public void killBullet(Bullet bullet) {
		room.removeBullet(bullet);
	}

	public void bulletHit(Bullet bullet, PhysicsObject other) {
		room.removeBullet(bullet);
	}

	public void brickDebrisHit(BrickFragment brickFragment, PhysicsObject other) {
		room.removeBrickFragment(brickFragment);
	}

	public void blowUpBall(Ball ball, Combo combo, boolean huge) {
		// A huge blast does radial damage 1000, and a normal one 150.
		if (huge)
			room.doRadialDamageToBricks(ball.currentState.position.x,
					ball.currentState.position.y,
					ball.currentState.position.z, 1000, combo);
		else
			room.doRadialDamageToBricks(ball.currentState.position.x,
					ball.currentState.position.y,
					ball.currentState.position.z, 150, combo);
	}

	public Level getLevel() {
		return level;
	}

	public int getLives() {
		return lives;
	}

	public boolean hasKey() {
		return haveKey;
	}

	public void useKey() {
		haveKey = false;
	}

	/**
	 * Costs a life, stops the clock and makes the paddle sticky again. Returns false, after
	 * notifying listeners of game over, when no lives remain. Otherwise it resets the room and
	 * rechecks the win, since losing the ball may be the last event of a level.
	 */
	public boolean resetPaddleAndBall() {
		boolean resumed = true;
		lives--;
		livesLostThisLevel++;
		lastProgressTime = levelTime;
		clockRunning = false;
		stickyTime = DEFAULT_STICKY_TIME;
		room.getPaddle().setSticky(true);
		if (lives > 0) {
			room.resetPaddleAndBall();
			checkForWin();
		} else {
			Statistics.gameOvers++;
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((Listener) listeners.elementAt(i)).gameOver();
			resumed = false;
		}
		return resumed;
	}

	/**
	 * Listeners are told a life is lost only when this was the room's last ball and the level is
	 * not complete. The life itself is taken in resetPaddleAndBall.
	 */
	public void ballPassedPaddle(Ball ball) {
		lastProgressTime = levelTime;
		int count = listeners.size();
		if (room.getBalls().size() == 1 && !levelCompleted) {
			Statistics.misses++;
			Paddle paddle = room.getPaddle();
			int special = paddle.getSpecial();
			// these paddle specials survive a missed ball
			if (special == Paddle.SPECIAL_LASER || special == Paddle.SPECIAL_MISSILE
					|| special == Paddle.SPECIAL_SHOTGUN) {
			} else
				room.getPaddle().setSpecial(Paddle.SPECIAL_NONE);
			for (int i = 0; i < count; i++)
				((Listener) listeners.elementAt(i)).ballPassedPaddle(ball,
						true);
		} else
			for (int i = 0; i < count; i++)
				((Listener) listeners.elementAt(i)).ballPassedPaddle(ball,
						false);
	}

	public boolean gotoNextLevel() {
		return gotoLevel(levelIndex + 1);
	}

	public void gotoBonusLevel() {
		gotoLevel(-1);
	}

	/**
	 * Counters, including lives, are reset before any level loads. An index past the end, or a
	 * missing bonus level, marks the level completed and returns false.
	 */
	public boolean gotoLevel(int index) {
		resetLevelCounters();

		if (index >= 0) {
			levelIndex = index;
			if (levelIndex < levelSet.getLevelCount()) {
				level = levelSet.getLevel(levelIndex);
				loadLevel(level);
				return true;
			}
		} else {
			level = levelSet.getBonusLevel();
			if (level != null) {
				loadLevel(level);
				return true;
			}
		}
		levelCompleted = true;
		return false;
	}

	/**
	 * Lives return to CheatCodes.initialLives on every level change, and the cheat record is reset
	 * with them.
	 */
	private void resetLevelCounters() {
		for (int i = 0; i < Item.TYPE_COUNT; i++)
			itemsCollected[i] = 0;
		levelScore = 0;
		levelTime = 0;
		lastProgressTime = 0;
		score += levelScore;
		specialsCollected = 0;
		livesLostThisLevel = 0;
		clockRunning = false;

		largestCombo = 0;

		stickyTime = DEFAULT_STICKY_TIME;

		haveKey = false;
		levelCompleted = false;

		if (bonuses == null)
			bonuses = new Vector();
		else
			bonuses.removeAllElements();

		lives = CheatCodes.initialLives;
		CheatCodes.resetCheated();
	}

	public Game() {
	}

	public int getSpecialsCollected() {
		return specialsCollected;
	}

	public int[] getItemsCollected() {
		return itemsCollected;
	}

	public Vector getBonuses() {
		return bonuses;
	}

	public int getLivesLostThisLevel() {
		return livesLostThisLevel;
	}

	public void switchBlocks(int switchID) {
		room.switchBlocks(switchID);
		checkForWin();
	}

	public int getLargestCombo() {
		return largestCombo;
	}

	/**
	 * Level-final bonuses wait in bonuses until completion. Others score immediately, and
	 * listeners get the position where they were earned.
	 */
	public void addBonus(Bonus bonus, float x, float y, float z) {
		if (bonus.isLevelFinal()) {
			bonuses.addElement(bonus);
		} else {
			addPoints(bonus.getValue());
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				Listener listener = (Listener) listeners.elementAt(i);
				listener.bonusEarned(bonus, x, y, z);
			}
		}
	}

	/**
	 * Worked example: levelScore 500 with stored bonuses of 100 and 250 gives 850.
	 */
	public int getLevelScoreIncludingFinalBonuses() {
		int bonusScore = 0;
		int count = bonuses.size();
		for (int i = 0; i < count; i++)
			bonusScore += ((Bonus) bonuses.elementAt(i)).getValue();
		return levelScore + bonusScore;
	}

	public boolean isGameOver() {
		return lives < 1;
	}

	public boolean canResume() {
		return !isGameOver() && !levelCompleted;
	}

	public LevelSet getLevelSet() {
		return levelSet;
	}

	public int getCurrentLevelIndex() {
		return levelIndex;
	}

	public boolean getCheated() {
		return cheated;
	}

	/**
	 * Creating a game clears every active cheat.
	 */
	public Game(LevelSet aLevelSet) {
		bonuses = new Vector();
		CheatCodes.resetCheats();
		levelSet = aLevelSet;
	}

	public void ballsReleased(Paddle paddle, Vector caughtBalls) {
		// Releasing balls from the paddle starts the level clock.
		clockRunning = true;
	}

	/**
	 * A level time of zero means the clock has not run yet in this level. saveState then writes
	 * only the set and the index.
	 */
	public boolean isPristine() {
		return levelTime == 0;
	}

	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		levelSet = LevelSet.getLevelSetWithIdentifier(loader
				.getString("levelSet"));
		if (levelSet == null)
			throw new StateSaverException(
					"Couldn't get the level set specified ("
							+ loader.getString("levelSet") + ")");
		levelIndex = loader.getInt("levelIndex");
		level = (Level) loader.getObject("level", false);
		// A save with no level object came from a pristine level, so the level at the saved index
		// is rebuilt fresh.
		if (level == null)
			gotoLevel(levelIndex);
		else {
			room = (GameRoom) loader.getObject("room", true);
			// treasureOut and keyOut are not saved. They are recomputed from the restored room,
			// with keyOut set if any object in it is a Key.
			treasureOut = room.hasTreasureBrick();
			Vector objects = room.getAllObjects();
			for (int k = 0; k < objects.size(); k++)
				keyOut |= objects.elementAt(k) instanceof Key;
			score = loader.getInt("score");
			levelScore = loader.getInt("levelScore");
			largestCombo = loader.getInt("largestCombo");
			specialsCollected = loader.getInt("specialsCollected");
			int i;
			for (i = 0; i < itemsCollected.length; i++)
				itemsCollected[i] = loader.getInt("itemsCollected" + i);
			haveKey = loader.getBoolean("haveKey");
			lives = loader.getInt("lives");
			levelTime = loader.getDouble("levelTime");
			lastProgressTime = loader.getDouble("lastProgressTime");
			livesLostThisLevel = loader.getInt("livesLostThisLevel");
			bonuses = loader.getVector("bonuses");
			if (bonuses == null)
				bonuses = new Vector();
			clockRunning = loader.getBoolean("clockRunning");
			levelCompleted = loader.getBoolean("levelCompleted");
			cheated = loader.getBoolean("prosperfree");

			// The saved ambient data lines up with the level's ambient elements by index. If none
			// was saved, each element receives null.
			Vector savedElementData = loader.getVector("environmentData");
			Vector elements = level.getAmbientElements();
			int count = elements.size();
			for (i = 0; i < count; i++) {
				AmbientElement element = (AmbientElement) elements
						.elementAt(i);
				element.loadObject(room, savedElementData == null ? null
						: savedElementData.elementAt(i));
			}
		}
	}

	public void saveState(PLStateSaver saver) {
		saver.set("levelSet", levelSet.getIdentifier());
		saver.set("levelIndex", levelIndex);
		if (!isPristine()) {
			saver.set("level", level);
			saver.set("room", room);
			saver.set("score", score);
			saver.set("levelScore", levelScore);
			saver.set("largestCombo", largestCombo);
			saver.set("specialsCollected", specialsCollected);
			int i;
			for (i = 0; i < itemsCollected.length; i++)
				saver.set("itemsCollected" + i, itemsCollected[i]);
			saver.set("haveKey", haveKey);
			saver.set("lives", lives);
			saver.set("levelTime", levelTime);
			saver.set("lastProgressTime", lastProgressTime);
			saver.set("livesLostThisLevel", livesLostThisLevel);
			saver.set("bonuses", bonuses);
			saver.set("clockRunning", clockRunning);
			saver.set("levelCompleted", levelCompleted);
			// Marked as cheated if this game or the global cheat state has cheated.
			saver.set("prosperfree", cheated ||CheatCodes.cheated);

			Vector savedElementData = null;
			Vector elements = level.getAmbientElements();
			int count = elements.size();
			for (i = 0; i < count; i++) {
				PLSavable toSave = ((AmbientElement) elements.elementAt(i))
						.getObjectToSave();
				// The vector is created at the first element that has data and padded with nulls
				// for the earlier ones, so indexes stay aligned. For elements [A, B, C] where only
				// B saves, the result is [null, B's data, null].
				if (toSave != null && savedElementData == null) {
					savedElementData = new Vector();
					if (i > 0)
						savedElementData.setSize(i);
				}
				if (savedElementData != null)
					savedElementData.addElement(toSave);
			}
			if (savedElementData != null)
				saver.set("environmentData", savedElementData);
		}
	}

	public boolean isClockRunning() {
		return clockRunning;
	}

	public boolean isLevelCompleted() {
		return levelCompleted;
	}
}
