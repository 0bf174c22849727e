/*
 * Animates one particle of an explosion. About one in three particles is smoke from the start, and
 * the rest are fire that switches to smoke at half of its life. The velocity has two parts in a
 * random direction: a constant drift, and a faster burst that decays each frame. Meanwhile the
 * sprite grows, and its color and alpha fade to zero over a lifespan of 1 to 2 s, after which the
 * particle removes itself.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.ui.TextureAtlas;
import com.welronix.util.Random;

public class Explosion extends Sprite3D
{
	private boolean changed;

	public Explosion()
	{
		float t1;
		float magnitude;

		t1 = Random.sharedRandom.nextFloat();
		// The value 1 - t1 * t1 leans toward larger magnitudes. For example, t1 = 0.5 gives 0.75.
		magnitude = 1 - t1 * t1;

		setAtlas(TextureAtlas.getAtlasNamed("particles.atlas"));
		if (Random.sharedRandom.nextInt(3) == 0)
		{
			changed = true;
			setImageName("smoke.png");
			// Smoke goes further than fire
			magnitude *= 1.5f;
		}
		else
		{
			setImageName("fire.png");
		}
		float t2 = Random.sharedRandom.nextFloat();
		float longitude = t2 * (float) Math.PI;
		// Longitude covers [0, pi). Latitude is the acos of a uniform value in [-1, 1), which
		// spreads the vertical component evenly.
		float latitude = (float) Math.acos(2 * Random.sharedRandom.nextFloat() - 1);

		float sinlat = (float) Math.sin(latitude);
		vxl = (float) (Math.cos(longitude) * sinlat) * magnitude;
		vyl = (float)	Math.cos(latitude) * magnitude;
		vzl = (float) (Math.sin(longitude) * sinlat) * magnitude;
		
		// The burst velocity is EXPLOSION_SPEED times the drift velocity, and only the burst part
		// decays.
		vxe = vxl * EXPLOSION_SPEED;
		vye = vyl * EXPLOSION_SPEED;
		vze = vzl * EXPLOSION_SPEED;
		
		lifespan = Random.sharedRandom.nextFloat() * (EXPLOSION_MAX_LIFE-EXPLOSION_MIN_LIFE) + EXPLOSION_MIN_LIFE;
		oneOverLifespan = 1 / lifespan;		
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
		if (!changed && age > lifespan * 0.5f)
		{
			setImageName("smoke.png");
			changed = true;
		}
		if (age > lifespan)
		{
			removeFromParent();
		}

		// The per-frame factors are cached in static fields that all explosions share, so pow is
		// only recomputed when the frame time changes.
		if (lastDT != dt)
		{
			lastDT = dt;
			// The burst keeps 0.005 of its speed per second and the scale doubles per second. For
			// example, one frame of 0.5 s multiplies the burst by about 0.071 and the scale by
			// about 1.41.
			lastDecay = (float) Math.pow(0.005, dt);
			lastScaleFactor = (float) Math.pow(2.0, dt);
		}
		vxe *= lastDecay;
		vye *= lastDecay;
		vze *= lastDecay;
		x += (vxe + vxl) * dt;
		y += (vye + vyl) * dt;
		z += (vze + vzl) * dt;

		scaleX *= lastScaleFactor;
		scaleY *= lastScaleFactor;

		// Color and alpha fall linearly from 255 to 0 over the lifespan. Halfway through, the
		// value is 127.
		byte alpha = (byte) (255 - 255 * age * oneOverLifespan);
		a = alpha;
		b = alpha;
		g = alpha;
		r = alpha;
		colorDirty = true;
	}

	private float vxl;
	private float vyl;
	private float vzl;
	private float vxe;
	private float vye;
	private float vze;
	private float lifespan;
	private float oneOverLifespan;
	private float age;

	private static float lastScaleFactor;
	private static float lastDecay;
	private static float lastDT;

	private static final float	EXPLOSION_SPEED	= 5.0f;
	private static final float	EXPLOSION_MAX_LIFE = 2.0f;	// Maximum explosion splash lifetime (seconds)
	private static final float	EXPLOSION_MIN_LIFE = 1.0f;  // Minimum Explosion splash lifetime
}
