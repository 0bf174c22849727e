/*
 * Shows a bound physics bullet as a dark sphere that is sized by the bullet's radius. The sphere
 * listens to the bullet and copies its position on each update. It leaves the scene when the
 * bullet collides, with a puff of smoke, or when the bullet dies, without smoke.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Bullet;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.ui.objects.Sphere;

public class Bullet3D extends Sphere implements Bullet.Listener
{
	public Bullet3D(Bullet boundBullet, Room3D room)
	{
		this.room = room;
		bullet = boundBullet;
		bullet.addListener(this);

		setColor(0.2f, 0.2f, 0.2f, 1);
		setScale(bullet.getRadius());
	}

	@Override
	public boolean needsUpdates()
	{
		return true;
	}

	@Override
	public void update(float elapsedTime)
	{
		// The sphere only mirrors the physics state and keeps no motion of its own.
		float px = bullet.currentState.position.x;
		float py = bullet.currentState.position.y;
		float pz = bullet.currentState.position.z;
		setPosition(px, py, pz);
	}

	@Override
	public void collided(Bullet bullet, PhysicsObject object, Vector3D flashpoint)
	{
		float px = bullet.currentState.position.x;
		float py = bullet.currentState.position.y;
		float pz = bullet.currentState.position.z;
		// The smoke appears where the bullet was when it collided.
		room.makeSmoke(px, py, pz, 1);
	
		removeFromParent();
	}

	@Override
	public void died(Bullet bullet)
	{
		removeFromParent();
	}

	private Room3D room;
	private Bullet bullet;
}
