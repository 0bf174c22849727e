/*
 * Shows a missile model that copies its game missile's position and orientation on each update and
 * trails exhaust puffs. On collision it spawns an explosion, plays a sound, vibrates and removes
 * itself.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Missile;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.brickbreaker_demobuynow.util.Sound;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.system.Image;
import com.welronix.ui.Object3D;
import com.welronix.ui.Texture2D;
import com.welronix.ui.objects.Model;

public class Missile3D extends Object3D implements Missile.Listener {
	/**
	 * Starts at 0, so the first update spawns a puff immediately.
	 */
	float timeToSmokeSpawn;
	private Room3D room;
	private Missile missile;
	public Missile3D(Missile boundMissile, Room3D room) {
		this.room = room;
		this.missile = boundMissile;
		missile.addListener(this);
		Model missileModel = Model.getModelNamed("missile.cmdl");
		
		missileModel.setScale(1.0f);
		missileModel.texture = (Texture2D)Image.getImage("paddle_missile.ctx").getNativeObject();
		addChild(missileModel);
		
	}
	
	@Override
	public boolean needsUpdates() {
		return true;
	}
	
	@Override
	public void update(float dt) {
		float x = missile.currentState.position.x;
		float y = missile.currentState.position.y;
		float z = missile.currentState.position.z;
		setPosition(x, y, z);
		setRotationArbitrary(missile.currentState.orientation.m);
		timeToSmokeSpawn -= dt;
		// Spawns one puff per 0.35 seconds of elapsed time, so a long frame spawns several. For
		// example, dt of 0.8 starting from 0 spawns three puffs and leaves 0.25.
		while (timeToSmokeSpawn <= 0) {
            // Exhaust appears half the missile's depth along +z from its centre, while collided()
            // places the explosion half the depth along -z.
            room.makeMissileExhaust(x, y, z + missile.getDepth() * 0.5f);
            timeToSmokeSpawn += 0.35f;
        }
	}

	@Override
	public void collided(Missile missile, PhysicsObject other, Vector3D impactPoint) {
		float x = missile.currentState.position.x;
		float y = missile.currentState.position.y;
		float z = missile.currentState.position.z;
		room.makeExplosion(x, y, z + -missile.getDepth() * 0.5f, 30);
		SoundManager.play("explosion_primary.ogg");
		Sound.vibrate();
		removeFromParent();
	}
}
