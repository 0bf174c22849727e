/*
 * Keeps a cube in step with a physics brick fragment. It registers itself as a listener on that
 * fragment. Each update copies the fragment's position and orientation and spawns smoke puffs in
 * the room at a fixed interval. When the fragment explodes, the cube makes an explosion, plays a
 * sound and removes itself.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.BrickFragment;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.ui.objects.Cube;
import com.welronix.util.Random;

public class BrickFragment3D extends Cube implements BrickFragment.Listener
{
	public BrickFragment3D(BrickFragment boundFragment, Room3D room)
	{
		this.room = room;
		brickFragment = boundFragment;
		brickFragment.addListener(this);

		setColor(0.64705884f, 0.43137255f, 0.23921569f, 1);
		setScale(brickFragment.getRadius());
		
		// A random first delay in [0, 1) staggers the smoke from fragments created at the same
		// moment.
		timeToSmokeSpawn = Random.sharedRandom.nextFloat();
	}

	@Override
	public boolean needsUpdates()
	{
		return true;
	}

	@Override
	public void update(float elapsedTime)
	{
		float px = brickFragment.currentState.position.x;
		float py = brickFragment.currentState.position.y;
		float pz = brickFragment.currentState.position.z;
		setPosition(px, py, pz);
		setRotationArbitrary(brickFragment.currentState.orientation.m);

		timeToSmokeSpawn -= elapsedTime;
		// A long frame can owe several puffs. For example, with a timer at 0.5 and dt = 3, the
		// timer goes to -2.5, and the loop emits three puffs before the timer is positive again at
		// 1.25.
		while (timeToSmokeSpawn <= 0)
		{
			room.makeSmoke(px, py, pz, 1);
			timeToSmokeSpawn += SMOKE_INTERVAL;
		}
	}

	@Override
	public void exploded(BrickFragment fragment, PhysicsObject object)
	{
		// The explosion takes its position from the fragment argument, not from the cube's own
		// copied position.
		room.makeExplosion(fragment.currentState.position.x, fragment.currentState.position.y, fragment.currentState.position.z, 4);
		SoundManager.play("explosion_secondary.ogg");

		removeFromParent();
	}

	private Room3D room;
	private BrickFragment brickFragment;
	
	private float timeToSmokeSpawn;
	private static final float SMOKE_INTERVAL = 1.25f;
}
