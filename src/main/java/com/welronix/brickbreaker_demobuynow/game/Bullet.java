/*
 * A small sphere that flies without gravity. It is spent on the first brick, ball or spike ball it
 * touches, or when it passes below z = -30. Each bullet opens its combo when built and closes it
 * once when it ends, so the combo stays open while any of its bullets is alive. Hits are reported
 * to the game and to registered listeners, and a brick hit that breaks the brick adds bonus points
 * to the shared combo.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Sphere;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Vector;

public class Bullet extends Sphere {
	public interface Listener {
		public void died(Bullet bullet);
		public void collided(Bullet bullet, PhysicsObject other, Vector3D where);
	}
	
	/**
	 * Scratch vector shared by all bullets, used for the world-space contact point.
	 */
	private static Vector3D temp = new Vector3D();
	
	private Vector listeners = new Vector(); // of Listener
	private boolean live = true;
	private Game game;
	private Combo combo;

	public Bullet() {
		super(0.15f);
	}
	
	public Bullet(Game game, Combo combo) {
		super(0.15f);
		this.combo = combo;
		combo.open(this);
		this.game = game;
		affectedByGravity = false;
	}

	public void update(float dt) {
		super.update(dt);
		// Once the bullet passes z = -30 it is removed from the game, listeners are told it died,
		// and its hold on the combo is released.
		if (currentState.position.z < -30) {
			game.killBullet(this);
			int count = listeners.size();
			for (int i = 0; i < count; i++)
				((Listener)listeners.elementAt(i)).died(this);
			live = false;
			combo.close(this);
		}
	}
	
	public void addListener(Listener listener) {
		listeners.addElement(listener);
	}
	
	public void removeListener(Listener listener) {
		listeners.removeElement(listener);
	}
	
	public boolean shouldCollideWith(PhysicsObject other, Vector3D where) {
		// A spent bullet hits nothing more, so a second contact in the same step cannot score or
		// close the combo again.
		if (!live)
			return false;
		if (other instanceof PhysicsBrick) {
			PhysicsBrick b = (PhysicsBrick) other;
			int damage = getDamage();
			// willBreak is asked before damage is applied, so the 10 bonus points depend on the
			// brick's state before this hit.
			if (b.willBreak(damage))
				combo.addPoints(10);
			((PhysicsBrick)other).damage(damage, combo);
			game.bulletHit(this, (PhysicsBrick)other);
			notifyListenersOfCollision(other, where);
			live = false;
			combo.close(this);
		} else if (other instanceof Ball) {
			game.bulletHit(this, (Ball)other);
			notifyListenersOfCollision(other, where);
			// This pushes the ball 2 units toward -z, then caps its speed at MAX_SPEED (compared
			// squared) so repeated hits cannot speed it up without bound.
			other.currentState.velocity.z -= 2;
			if (other.currentState.velocity.getSquaredMagnitude() > Ball.MAX_SPEED * Ball.MAX_SPEED)
				other.currentState.velocity.setMagnitude(Ball.MAX_SPEED);
			live = false;
			combo.close(this);
		} else if (other instanceof SpikeBall) {
			game.bulletHit(this, other);
			notifyListenersOfCollision(other, where);
			live = false;
			combo.close(this);
			((SpikeBall)other).destroy();
			// Only the spike ball case returns true; brick and ball hits are handled above and
			// fall through to return false.
			return true;
		}
		return false;
	}
	
	private void notifyListenersOfCollision(PhysicsObject other, Vector3D where) {
		// The first point of contact should be in world space.
		getObjectToWorldTransform().transform(where, temp);
		
		int count = listeners.size();
		for (int i = 0; i < count; i++)
			((Listener)listeners.elementAt(i)).collided(this, other, where);
	}

	private int getDamage() {
		return 20;
	}
	
	public void saveState(PLStateSaver saver) {
		super.saveState(saver);
		saver.set("game", game);
		saver.set("combo", combo);
		// live is written only while true, so a saved spent bullet has no live entry at all.
		if (live)
			saver.set("live", live);
	}
	
	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		super.initWithStateLoader(loader);
		game = (Game) loader.getObject("game", true);
		combo = (Combo) loader.getObject("combo", true);
		live = loader.getBoolean("live");
	}
}
