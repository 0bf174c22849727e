/*
 * Models a collectible gem that ages only while the game clock runs and asks the game to remove it
 * once its age reaches its lifespan. On the first touch by a Ball it reports the pickup to the
 * game, plays its type's sound and calls each listener, but it never lets the contact bounce the
 * ball. The type sets the point value, name and sound, and save and load round-trip the game,
 * type, lifespan, age and collected flag.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.FixedSphere;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Vector;

public class Item extends FixedSphere {
	
	public interface CollectionListener {
		public void collected(Item item);
	}
	
	public static final int TYPE_COUNT = 6;
	
	private Game game;
	private int type;
	private float timeAlive;
	private float lifespan = 20;
	private boolean collected;
	private Vector listeners = new Vector();
	
	public static float RADIUS = 1.f;
	
	/**
	 * Indexed by type on collection, so type must be 0 to 5 when an item is collected.
	 */
	private static final String[] COLLECTION_SOUND = {
		"gem_get.ogg",
		"gem_get.ogg",
		"gem_get.ogg",
		"gem_get.ogg",
		"gem_get.ogg",
		"gem_get.ogg",
	};
	
	/**
	 * Leaves game null, so game must be set through initWithStateLoader before update or a
	 * collision runs.
	 */
	public Item() {
		super(RADIUS);
	}
	
	public Item(Game game, int type) {
		super(RADIUS);
		this.type = type;
		this.game = game;
		if (game != null) {
			// With a limit of 90, a type 4 item lives 90 while a type 1 item keeps the default 20;
			// a limit of 0 means none.
			float timeLimit = game.getLevel().getTimeLimit();
			
			// Types above 2 last until the level's time limit, if it has one
			if (type > 2 && timeLimit != 0.f)
				lifespan = timeLimit;
		}
	}
	
	public void update(float timeStep) {
		if (game.isClockRunning()) {
			timeAlive += timeStep;
			if (timeAlive >= lifespan) {
				game.killItem(this);
			}
		}
	}
	
	/**
	 * The collected flag makes a second touch do nothing, and the method returns false in every
	 * case, including the touch that collects.
	 */
	public boolean shouldCollideWith(PhysicsObject object, Vector3D collisionPoint) {
		if (!collected && object instanceof Ball) {
			collected = true;
			game.collectItem(this);
			SoundManager.play(COLLECTION_SOUND[type]);
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				CollectionListener listener = (CollectionListener)listeners.elementAt(i);
				listener.collected(this);
			}
		}
		return false;
	}
	
	public void addListener(CollectionListener listener) {
		listeners.addElement(listener);
	}
	
	public void removeListener(CollectionListener listener) {
		listeners.removeElement(listener);
	}
	
	public int getType() {
		return type;
	}
	
	public float getLifespan() {
		return lifespan;
	}
	
	
	public float getTimeAlive() {
		return timeAlive;
	}
	
	public int getValue() {
		return getValueForType(type);
	}
	
	/**
	 * Types 0 to 2 are worth 100, 150 and 200, types 3 and 4 are worth 20 and 30, and every other
	 * number, negatives included, is worth 40.
	 */
	public static int getValueForType(int type) {
		switch (type) {
			case 0:
				return 100;
			case 1:
				return 150;
			case 2:
				return 200;
			case 3:
				return 20;
			case 4:
				return 30;
			default:
				return 40;
		}		
	}
	
	public static String getNameForType(int type) {
		switch (type) {
			case 0:
				return "Gem1";
			case 1:
				return "Gem2";
			default:
				return "Gem3";
		}
	}
	
	public void saveState(PLStateSaver stateSaver) {
		super.saveState(stateSaver);
		
		stateSaver.set("game", game);
		stateSaver.set("type", type);
		stateSaver.set("lifespan", lifespan);
		stateSaver.set("timeAlive", timeAlive);
		// collected is written only when true.
		if (collected)
			stateSaver.set("collected", collected);
	}

	public void initWithStateLoader(PLStateLoader stateLoader)
			throws StateSaverException {
		super.initWithStateLoader(stateLoader);
		
		this.game = (Game)stateLoader.getObject("game", true);
		this.type = stateLoader.getInt("type");
		this.lifespan = stateLoader.getFloat("lifespan");
		this.timeAlive = stateLoader.getFloat("timeAlive");
		this.collected = stateLoader.getBoolean("collected");
	}
}
