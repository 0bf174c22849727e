/*
 * A smoke puff that drifts with a random velocity, doubles in scale every second, and fades
 * linearly to transparent over a random lifespan, removing itself when its age exceeds that
 * lifespan.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.ui.TextureAtlas;
import com.welronix.util.Random;

public class MissileExhaust extends Sprite3D
{
	/**
	 * Cached value of 2 to the power dt, shared by every puff and recomputed only when dt changes.
	 */
	private static float lastScaleFactor;
	private static float lastScaleFactorDT;
	
	private float vx, vy, vz;
	private float lifespan;
	private float age;
	private float oneOverLifespan;
	
	public MissileExhaust()
	{
		vx = Random.sharedRandom.nextFloat() * 2 - 1;
		vy = Random.sharedRandom.nextFloat() * 2 - 1;
		vz = Random.sharedRandom.nextFloat() * 2 - 1;
		// Lifespan is between 2 and 4 seconds and the starting age is up to half of it, so a puff
		// can begin partly faded.
		lifespan = Random.sharedRandom.nextFloat() * 2 + 2;
		age = Random.sharedRandom.nextFloat() * lifespan * 0.5f;
		oneOverLifespan = 1 / lifespan;
		
		setAtlas(TextureAtlas.getAtlasNamed("particles.atlas"));
		setImageName("smoke.png");
	}
	
	@Override
	public boolean needsUpdates()
	{
		return true;
	}

	@Override
	public void update(float dt)
	{
		age += dt;
		if (age > lifespan)
			removeFromParent();

		x += vx * dt;
		y += vy * dt;
		z += vz * dt;
		
		// Cache the growth factor, since consecutive frames usually share the same dt
		if (lastScaleFactorDT != dt)
		{
			lastScaleFactor = (float)Math.pow(2, dt);
			lastScaleFactorDT = dt;
		}
		scaleX *= lastScaleFactor;
		scaleY *= lastScaleFactor;
		
		byte opacity = (byte)(255 - age * 255 * oneOverLifespan);
		a = opacity;
		b = opacity;
		g = opacity;
		r = opacity;
		
		colorDirty = true;
	}
}
