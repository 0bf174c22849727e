/*
 * Models a collectible key sphere with a fixed lifespan of 30. Unlike Item, it ages on every
 * update whether or not the game clock runs, and then asks the game to remove it. The first Ball
 * touch reports the pickup to the game and calls each listener in order, and later touches do
 * nothing. Save and load round-trip the game reference, lifespan, age and collected flag.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.FixedSphere;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Vector;

public class Key extends FixedSphere {
	
	
	public interface CollectionListener {
		public void collected(Key item);
	}
	
	private Game game;
	private float timeAlive;
	private float lifespan = 30;
	private boolean collected;
	private Vector listeners = new Vector();	
	
	/**
	 * Leaves game null, so it must be loaded before update or a collision reaches the game.
	 */
	public Key() {
		super(1);
	}
	
	public Key(Game game) {
		super(1);
		this.game = game;
	}
	
	public void update(float timeStep) {
		timeAlive += timeStep;
		if (timeAlive >= lifespan) {
			game.killKey(this);
		}
	}
	
	/**
	 * Returns false in every case, including the touch that collects the key.
	 */
	public boolean shouldCollideWith(PhysicsObject object, Vector3D collisionPoint) {
		if (!collected && object instanceof Ball) {
			collected = true;
			game.collectKey(this);
			// count is read once, so a listener added during a callback is not called this time.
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
	
	public float getLifespan() {
		return lifespan;
	}
	
	
	public float getTimeAlive() {
		return timeAlive;
	}
	
	public void saveState(PLStateSaver stateSaver) {
		super.saveState(stateSaver);
		
		stateSaver.set("game", game);
		stateSaver.set("lifespan", lifespan);
		stateSaver.set("timeAlive", timeAlive);
		if (collected)
			stateSaver.set("collected", collected);
	}

	public void initWithStateLoader(PLStateLoader stateLoader)
			throws StateSaverException {
		super.initWithStateLoader(stateLoader);
		
		this.game = (Game)stateLoader.getObject("game", true);
		this.lifespan = stateLoader.getFloat("lifespan");
		this.timeAlive = stateLoader.getFloat("timeAlive");
		this.collected = stateLoader.getBoolean("collected");
	}
}
