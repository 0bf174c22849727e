/*
 * A ring particle that drifts in a random direction at a fixed speed and fades its colour and
 * opacity linearly to nothing over a random lifespan, removing itself once its age passes that
 * lifespan.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.ui.TextureAtlas;
import com.welronix.util.Random;

class LaserDecay extends Sprite3D
{
	private float vx, vy;
	private float lifespan;
	private float age;
	private float oneOverLifespan;
	private float red, green, blue;
	
	public LaserDecay(float speed, float size, float lifespanMin, float lifespanMax, float minInitialAge, float maxInitialAge, float r, float g, float b)
	{
		double angle = Math.PI * (Random.sharedRandom.nextFloat() * 2.0f);
		vx = (float)Math.cos(angle) * speed;
		vy = (float)Math.sin(angle) * speed;
		lifespan = Random.sharedRandom.nextFloat() * (lifespanMax - lifespanMin) + lifespanMin;
		// The starting age is a fraction of the lifespan. For example, a lifespan of 2 with a
		// drawn fraction of 0.25 starts at age 0.5, so the particle begins already a quarter
		// faded.
		age = (Random.sharedRandom.nextFloat() * (maxInitialAge - minInitialAge) + minInitialAge) * lifespan;
		oneOverLifespan = 1 / lifespan;
		
		scaleY = scaleX = size;
		
		setAtlas(TextureAtlas.getAtlasNamed("particles.atlas"));
		setImageName("ring.png");
		
		red = r;
		green = g;
		blue = b;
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
		
		// With lifespan 2 and age 0.5, percent is 0.75, so alpha becomes 191 and each colour
		// channel is scaled by 0.75.
		float percent = 1.0f - age * oneOverLifespan;
		byte opacity = (byte)(255 * percent);
		a = opacity;
		r = (byte)(red * percent * 255);
		g = (byte)(green * percent * 255);
		b = (byte)(blue * percent * 255);
		
		colorDirty = true;
	}
}
