/*
 * Implements a temporary barrier that sends balls back into play. update ages it each step and,
 * once age passes LIFESPAN, removes it from the game's room and tells listeners it was destroyed.
 * A collision with a Ball plays a sound, notifies listeners and pushes the ball back.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.FixedBox;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Vector;

public class SafetyNetWall extends FixedBox {
	public static interface Listener {
		public void hit(SafetyNetWall wall, Ball ball, Vector3D impactPosition);
		public void destroyed(SafetyNetWall wall);
	}
	
	/**
	 * Lifetime in the same units as the dt passed to update.
	 */
	public static final float LIFESPAN = 30.0f;
	
	private Vector listeners;
	private Game game;
	private float age;
	
	public SafetyNetWall() {
	    super(1, 1, 1);
	    listeners = new Vector();
	}
	
	public SafetyNetWall(Game game) {
	    // 20 wide, room height plus 4 tall and 4 deep, placed at z = 2.
	    super(20, Room.ROOM_HEIGHT + 4, 4);
	    listeners = new Vector();
	    currentState.position.z = 2;
	    this.game = game;
	    moved();
	}
	
	public void update(float dt) {
	    age += dt;
	    // The test is strictly greater: with dt 0.5 from zero, the wall is removed on the step
	    // that takes age from 30.0 to 30.5.
	    if (age > LIFESPAN) {
	        game.getRoom().removeSafetyWall();
	        notifyWallDeath();
	    }
	}
	
	private void notifyWallDeath() {
	    int count = listeners.size();
	    for (int i = 0; i < count; i++) {
	        Listener listener = (Listener)listeners.elementAt(i);
	        listener.destroyed(this);
	    }
	}
	
	public void didCollideWithObject(PhysicsObject object, Vector3D position) {
		if (object instanceof Ball) {
			SoundManager.play("force_field_hit.ogg");
			notifyCollided((Ball)object, position);
			// Clamps the ball to at most one radius in z and turns a positive z velocity negative,
			// e.g. 4 becomes -4, so the ball heads away; a ball already moving away keeps its
			// velocity.
			if (object.currentState.position.z > object.getRadius())
				object.currentState.position.z = object.getRadius();
			if (object.currentState.velocity.z > 0)
				object.currentState.velocity.z = -(object.currentState.velocity.z);
		}
	}
	
	private void notifyCollided(Ball ball, Vector3D impactPosition) {
		int count = listeners.size();
		for (int i = 0; i < count; i++) {
			Listener listener = (Listener)listeners.elementAt(i);
			listener.hit(this, ball, impactPosition);
		}
	}
	
	/**
	 * Restarts the lifespan without touching position or listeners.
	 */
	public void reset() {
		age = 0;
	}
	
	public float getAge() {
	    return age;
	}

	public void addListener(Listener listener) {
		listeners.addElement(listener);
	}
	
	public void removeListener(Object listener) {
		listeners.removeElement(listener);
	}
	
	public void saveState(PLStateSaver saver) {
		super.saveState(saver);
		
		saver.set("game", game);
		saver.set("age", age);
	}
	
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		age = loader.getFloat("age");
		game = (Game)loader.getObject("game", true);
	}
}
