/*
 * Accumulates points and a hit multiplier for one scoring chain, and counts how many users, such
 * as bullets, hold it open. Each open must be matched by one close. When the count returns to
 * exactly zero the game finalizes the combo, and closing past zero throws.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

public class Combo implements PLSavable {
	public static final int BALL = 0;
	public static final int MISSILE = 1;
	public static final int LASER = 2;
	public static final int SHOTGUN = 3;
	public static final int EXPLOSION = 4;
	public static final int CHEAT = 5;
	
	private Game game;
	private int pointsPerBrick = 5;

	public int damageType;
	private int points;
	private int hitMultiplier;
	private int users;
	
	/**
	 * Used for state loading, which supplies game through initWithStateLoader.
	 */
	public Combo() {
	}
	
	public Combo(Game game) {
		this.game = game;
		game.addOpenCombo(this);
	}
	
	/** Indicate that the combo is being used. */
	public void open(Object who) {
		users++;
	}

	/** Indicate that the combo is no longer in use. */
	public void close(Object who) {
		users--;
		if (users == 0)
			game.finalizeCombo(this);
		else if (users < 0)
			throw new IllegalStateException("Combo closed too many times.");
	}
	
	public void addPoints(int p) {
		points += p;
	}
	
	public void increaseHitMultiplier() {
		hitMultiplier++;
	}
	
	public int getPoints() {
		return points;
	}
	
	public int getHitMultiplier() {
		return hitMultiplier;
	}
	
	/* The points scaled by the hit multiplier. */
	public int getTotalScore() {
		// hitMultiplier starts at 0, so the total stays 0 until the multiplier is raised; 30
		// points at multiplier 2 give 60.
		return hitMultiplier * points;
	}

	
	public void brokeBrick(PhysicsBrick brick) {
		addPoints(pointsPerBrick);
	}
	
	public int getPointsPerBrick() {
		return pointsPerBrick;
	}
	
	public	void	setPointsPerBrick(int ppb)
	{
		pointsPerBrick = ppb;
	}
	
	public void setHitMultiplier( int i )
	{
		hitMultiplier = i;
	}

	/**
	 * The open count is restored too, so holders that were open when saved can still close it
	 * after loading.
	 */
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		game = (Game) loader.getObject("game");
		users = loader.getInt("users");
		points = loader.getInt("points");
		hitMultiplier = loader.getInt("hitMultiplier");
		pointsPerBrick = loader.getInt("pointsPerBrick");
	}

	public void saveState(PLStateSaver saver) {
		saver.set("game", game);
		saver.set("users", users);
		saver.set("points", points);
		saver.set("hitMultiplier", hitMultiplier);
		saver.set("pointsPerBrick", pointsPerBrick);
	}
}
