/*
 * Models one piece of debris flung from a broken brick as a small weightless sphere of radius 0.3
 * that ignores gravity and flies in a random direction. Each fragment opens its combo when
 * created. The first time it touches a brick, ball, wall or paddle, it reports the hit to the
 * game, tells its listeners, closes the combo and marks itself dead, after which it collides with
 * nothing. Bricks it touches take 100 damage counted as an explosion, and only a ball hit is
 * accepted as a physical collision. The game, combo and dead flag are saved alongside the sphere
 * state.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Sphere;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.Random;

import java.util.Vector;

public class BrickFragment extends Sphere
{
	private Combo combo;
	private Game game;
	private boolean dead;
	
	private Vector listeners = new Vector();
	
	public interface Listener
	{
		public void exploded(BrickFragment fragment, PhysicsObject object);
	}

	
	/**
	 * Used when loading; game and combo are filled in by initWithStateLoader.
	 */
	public BrickFragment()
	{
		super(0.3f);
	}
	
	public BrickFragment(Game game, float x, float y, float z, Combo combo)
	{
		super(0.3f);
		this.combo = combo;
		// Paired with the single combo.close made when the fragment first hits something; dead
		// stops a second close.
		combo.open(this);
		this.game = game;
		currentState.position.set(x, y, z);
		this.hasInfiniteMass = true;
		this.affectedByGravity = false;

		// Speed is 10 to 15, and taking acos of a uniform value in [-1, 1) spreads directions
		// evenly over a sphere; for example a draw of 0.5 gives acos(0) = π/2, so z velocity is 0
		// and the fragment flies in the xy plane.
		float speed = 10 + 5 * Random.sharedRandom.nextFloat();
		float angle1 = (float)Math.acos(Random.sharedRandom.nextFloat() * 2 - 1);
		float angle2 = Random.sharedRandom.nextFloat() * (float)Math.PI * 2;	

		currentState.velocity.z = speed * (float)Math.cos(angle1);
		float tmp = speed * (float)Math.sin(angle1);
		currentState.velocity.x = tmp * (float)Math.cos(angle2);
		currentState.velocity.y = tmp * (float)Math.sin(angle2);
		
		// Each spin component lies in [-0.1, 0.1).
		currentState.angularMomentum.x = Random.sharedRandom.nextFloat() * 0.2f - 0.1f;
		currentState.angularMomentum.y = Random.sharedRandom.nextFloat() * 0.2f - 0.1f;
		currentState.angularMomentum.z = Random.sharedRandom.nextFloat() * 0.2f - 0.1f;
	}
	
	public void addListener(Listener listener)
	{
		listeners.addElement(listener);
	}
	
	public void removeListener(Listener listener)
	{
		listeners.removeElement(listener);
	}

	public boolean shouldCollideWith(PhysicsObject other, Vector3D CollisionPoint)
	{
		// A dead fragment never collides again, so each fragment triggers at most one hit.
		if (dead)
			return false;
		
		if (other instanceof PhysicsBrick)
		{
			PhysicsBrick b = (PhysicsBrick)other;
			int originalType = combo.damageType;
			// EXPLOSION applies only to this hit, and the combo's usual type is restored right
			// after.
			combo.damageType = Combo.EXPLOSION;
			int damage = getDamage();
			// willBreak is checked before damage is applied, so the 5 combo points are granted for
			// the hit that breaks the brick.
			if (b.willBreak(damage))
				combo.addPoints(5);
			b.damage(damage, combo);
			combo.damageType = originalType;
			
			game.brickDebrisHit(this, (PhysicsBrick)other);
			notifyListenersOfCollision(other);
			combo.close(this);
			dead = true;
		}
		else if (other instanceof Ball)
		{
			game.brickDebrisHit(this, (Ball)other);
			notifyListenersOfCollision(other);
			combo.close(this);
			dead = true;
			// Only a ball gets true, so the ball physically reacts to debris; bricks, walls and
			// paddles absorb it without a collision response.
			return true;
		}
		else if (other instanceof Wall || other instanceof Paddle)
		{
			game.brickDebrisHit(this, other);
			notifyListenersOfCollision(other);
			combo.close(this);
			dead = true;
		}
		// Any other object, such as another fragment, is passed through and does not end this
		// fragment.
		return false;
	}

	private int getDamage()
	{
		return 100;
	}
	
	private void notifyListenersOfCollision(PhysicsObject other)
	{
		int listenerCount = listeners.size();
		for (int i = 0; i < listenerCount; i++)
			((Listener)listeners.elementAt(i)).exploded(this, other);
	}
	
	public void saveState(PLStateSaver saver)
	{
		super.saveState(saver);
		saver.set("game", game);
		saver.set("combo", combo);
		// dead is stored only when true, so a live fragment has no dead key in its saved data.
		if (dead)
			saver.set("dead", dead);
	}
	
	public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException
	{
		super.initWithStateLoader(stateLoader);
		game = (Game)stateLoader.getObject("game", true);
		combo = (Combo) stateLoader.getObject("combo", true);
		dead = stateLoader.getBoolean("dead");
	}

}
