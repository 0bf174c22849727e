/*
 * Drives one smoke puff: a textured sprite that drifts at a fixed random velocity, doubles in size
 * with each second of elapsed time and fades out linearly, removing itself from its parent once
 * its age passes its random lifespan.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.ui.TextureAtlas;
import com.welronix.util.Random;

public class Smoke extends Sprite3D
{	
	private float vx;
	private float vy;
	private float vz;
	private float lifespan;
	private float age;
	private float oneOverLifespan;
	public Smoke()
	{
		this(1.0f, 1.0f, 2.0f, 4.0f, 0.5f);
	}
	
	public Smoke(float speed, float size, float minLifespan, float maxLifespan, float maxInitialAgePercent)
	{
		vx = (Random.sharedRandom.nextFloat() * 2.0f - 1.0f) * speed;
		vy = (Random.sharedRandom.nextFloat() * 2.0f - 1.0f) * speed;
		vz = (Random.sharedRandom.nextFloat() * 2.0f - 1.0f) * speed;
		
		lifespan = Random.sharedRandom.nextFloat() * (maxLifespan-minLifespan) + minLifespan;
		// The puff starts part-way through its life, at up to maxInitialAgePercent of its
		// lifespan, so puffs spawned together do not fade in step; with the defaults, a 3-second
		// puff starts at up to 1.5 seconds.
		age = Random.sharedRandom.nextFloat() * lifespan * maxInitialAgePercent;
		oneOverLifespan = 1.0f / lifespan;
		
		scaleX = scaleY = size;
		
		setAtlas(TextureAtlas.getAtlasNamed("particles.atlas"));
	}
	
	public boolean needsUpdates()
	{
		return true;
	}
	
	/**
	 * Shared by every puff, so Math.pow runs only when dt changes, usually once per frame.
	 */
	private static float lastScaleFactor;
	private static float lastScaleFactorDT;
	public void update(float dt)
	{
		age += dt;
		if (age > lifespan) removeFromParent();
		
		x += vx * dt;
		y += vy * dt;
		z += vz * dt;
		
		if (lastScaleFactorDT != dt)
		{
			lastScaleFactor = (float)Math.pow(2.0, dt);
			lastScaleFactorDT = dt;
		}
		
		scaleX *= lastScaleFactor;
		scaleY *= lastScaleFactor;
		
		r = g = b = a = (byte)(255.0f - (255.0f * age * oneOverLifespan));
		colorDirty = true;
	}

}
