/*
 * Emits rising bubble sprites from a circular hole in a room and pushes nearby balls upward.
 * Settings come from a Hashtable through init, where each missing key keeps the current value, so
 * getCustomizedCopy layers overrides onto a copy of a template. setupObject or loadObject fixes
 * the room and centre. setupObject3D then adds a BubbleHole whose per-frame update drives the
 * generator, which spawns Particles into the room's blending sorter on a timer and lifts balls.
 * Particles move themselves and leave once above height 6.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.brickbreaker_demobuynow.object3d.BlendingSorter;
import com.welronix.brickbreaker_demobuynow.object3d.Room3D;
import com.welronix.brickbreaker_demobuynow.object3d.Sprite3D;
import com.welronix.system.Image;
import com.welronix.system.PropertyListFetcher;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.ui.Texture2D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.objects.Rectangle;
import com.welronix.util.MathUtilities;
import com.welronix.util.Random;

import java.util.Hashtable;
import java.util.Vector;

public class BubbleGenerator implements AmbientElement
{
	private String texture;
	private float x, y, z, width, height, depth;
	private GameRoom room;
	private float timeUntilNextParticleSpawn;
	private float vy, vyWiggle;

	private float generateDelay;
	private float generateWiggle;
	private float sizeX, sizeY;

	private float centerX, centerZ;

	BlendingSorter sorter;

	/**
	 * Per-second velocity decay shared by all particles, recomputed only when a frame's dt differs
	 * from the previous one.
	 */
	private static float lastDecay;
	private static float lastDecayDT;
	/**
	 * Share of spawns that produce a two-bubble cluster instead of one bubble.
	 */
	private static final float CLUSTER_PROBABILITY = 0.2f;
	
	private class Particle extends Sprite3D
	{
		private float vx, vz;
		private float centerX, centerZ;
		private float ax, az;
		private float vy;
		private float lastAccelUpdateHeight;
		/**
		 * Random start phase, so bubbles spawned together do not wobble in step.
		 */
		private float distortionCycle = Random.sharedRandom.nextFloat() * 2 * 3.1415927f;
		private float scale;
		private static final float maxDistortion = 0.15f;
		private static final float distortionSpeed = 2 * 4;

		public Particle(float x, float y, float z, float vy, float scale) {
			this.x = x;
			this.centerX = x;
			this.centerZ = z;
			this.y = y;
			this.z = z;
			this.vy = vy;

			w = BubbleGenerator.this.sizeX;
			h = BubbleGenerator.this.sizeY;
			
			this.setAtlas(TextureAtlas.getAtlasNamed("particles.atlas"));
			setImageName(BubbleGenerator.this.texture);
			lastAccelUpdateHeight = y;
			// Keep accelerations small
			ax = Random.sharedRandom.nextFloat() - 0.5f + (BubbleGenerator.this.x - x);
			az = Random.sharedRandom.nextFloat() - 0.5f + (BubbleGenerator.this.z - z);

			this.x += (Random.sharedRandom.nextFloat() - 0.5f) * 0.3f;
			this.z += (Random.sharedRandom.nextFloat() - 0.5f) * 0.3f;
			this.scale = scale;
		}

		@Override
		public boolean needsUpdates()
		{
			return true;
		}

		@Override
		public void update(float dt)
		{
			if(lastDecayDT != dt) {
				lastDecayDT = dt;
				// Horizontal velocity keeps 0.08 of itself per second; with dt 0.5 the factor is
				// about 0.28.
				lastDecay = (float)MathUtilities.pow(0.08, dt);
			}
			vx = vx * lastDecay + ax * dt;
			vz = vz * lastDecay + az * dt;

			x += vx * dt;
			y += vy * dt;
			z += vz * dt;
			// The pull is re-rolled after every 0.5 units of rise, so the sideways drift changes
			// in steps.
			if(y - lastAccelUpdateHeight > 0.5f) {
				lastAccelUpdateHeight = y;
				ax = Random.sharedRandom.nextFloat() - 0.5f + (centerX - x);
				az = Random.sharedRandom.nextFloat() - 0.5f + (centerZ - z);
			}

			distortionCycle += distortionSpeed * dt;

			// At 0, we want to be square, which means that we want expansion to be based on sin()
			float scaleX = (1f + (float)Math.sin(distortionCycle) * maxDistortion) * scale;
			float scaleY = (1f - (float)Math.sin(distortionCycle) * maxDistortion) * scale;

			w = BubbleGenerator.this.sizeX * scaleX;
			h = BubbleGenerator.this.sizeY * scaleY;

			if(y > 6) {
				removeFromParent();
			}
		}
	}

	/**
	 * Textured quad placed at the hole centre just above the generator's y; its update is what
	 * ticks the generator each frame.
	 */
	private class BubbleHole extends Rectangle {
		
		public BubbleHole() {
			super(1, 1);
			texture = (Texture2D)Image.getImage("underwater_bubblehole.ctx").getNativeObject();
			rotateParentX(-3.1415927f / 2);
			setScale(3);
			setPosition(BubbleGenerator.this.centerX, BubbleGenerator.this.y + 0.03f, BubbleGenerator.this.centerZ);
		}

		@Override
		public boolean needsUpdates() {
			return true;
		}
		
		@Override
		public void update(float dt) {
			BubbleGenerator.this.update(dt);
		}
	}
	
	private static float getFloat(Hashtable dict, Object key, float defVal) {
		return PropertyListFetcher.convertToFloat(dict.get(key), defVal);
	}
	
	/**
	 * Copies the template's settings and then applies the customisation, so keys missing from hash
	 * keep the template's values; room, centre and sorter are not copied.
	 */
	private BubbleGenerator(BubbleGenerator g, Hashtable hash) {
		
		texture = g.texture;
		x = g.x;
		y = g.y;
		z = g.z;
		width = g.width;
		height = g.height;
		depth = g.depth;
		sizeX = g.sizeX;
		sizeY = g.sizeY;
		vy = g.vy;
		vyWiggle = g.vyWiggle;
		generateDelay = g.generateDelay;
		generateWiggle = g.generateWiggle;
		
		init(hash);
	}

	public BubbleGenerator() {
		
	}
	
	public BubbleGenerator(Hashtable data) {
		init(data);
	}

	/**
	 * Keys missing from data keep each field's current value, which lets init layer over the copy
	 * constructor.
	 */
	public void init(Hashtable data) {
		if(data.containsKey("particle")) {
			texture = (String)data.get("particle");
		}
		x = getFloat(data, "x", x);
		y = getFloat(data, "y", y);
		z = getFloat(data, "z", z);
		width = getFloat(data, "w", width);
		height = getFloat(data, "h", height);
		depth = getFloat(data, "d", depth);
		vy = getFloat(data, "vy", vy);
		vyWiggle = getFloat(data, "vywiggle", vyWiggle);
		sizeX = getFloat(data, "particleSizeX", sizeX);
		sizeY = getFloat(data, "particleSizeY", sizeY);
		generateDelay = getFloat(data, "generateDelay", generateDelay);
		generateWiggle = getFloat(data, "generateWiggle", generateWiggle);
		
	}

	public AmbientElement getCustomizedCopy(Hashtable customization) {
		return new BubbleGenerator(this, customization);
	}

	/**
	 * BubbleHole reads centerX and centerZ when it is built, so setupObject or loadObject should
	 * run first to place it over the generator.
	 */
	public void setupObject3D(Room3D room) {
		BubbleHole updater = new BubbleHole();

		room.getBlendedThings().insertChild(updater, 0);
		
		sorter = room.getBlendingSorter();
	}

	public void setupObject(GameRoom newRoom) {
		room = newRoom;
		centerX = x;
		centerZ = z;
	}

	/**
	 * Spawns as many particles as the elapsed time covers, so a long frame catches up with
	 * several. Each wait is generateDelay plus up to half of generateWiggle either way, and that
	 * sum must stay positive for the loop to end.
	 */
	private void update(float dt) {
		timeUntilNextParticleSpawn -= dt;
		while(timeUntilNextParticleSpawn <= 0) {
			spawnParticle();
			timeUntilNextParticleSpawn += generateDelay + generateWiggle * (Random.sharedRandom.nextFloat() - 0.5f);
		}

		Vector balls = room.getBalls();
		int count = balls.size();

		for(int i = 0; i < count; i++) {
			Ball ball = (Ball)balls.elementAt(i);
			// Only balls that are not caught are pushed. Distance is horizontal from the hole
			// centre, less 0.5 and clamped at 0, so the inner half-unit gets the full effect.
			if(!ball.isCaught()) {
				Vector3D position = ball.currentState.position;
				float dx = centerX - position.x;
				float dz = centerZ - position.z;
				float distance = Math.max((float)Math.sqrt(dx*dx+dz*dz) - 0.5f, 0);
				if(distance < 1) {
					// Example: distance 0 gives force 5 and distance 0.5 gives 3.75, falling to 0
					// at distance 1.
					float force = (1 - distance * distance) * 5;
					ball.currentState.velocity.y += force * dt;
					// Below 6 minus 1.2 radii the ball is also moved up directly, scaled once more
					// by the falloff.
					if(ball.currentState.position.y < 6 - ball.getRadius() * 1.2f) {
						// force the ball to go above the hole
						ball.currentState.position.y += (1 - distance * distance) * force * dt * 0.5f;
					}
				}
			}
		}
	}

	private void spawnParticle() {
		float randX, randZ;
		// Rejection sampling picks a uniform point in a disc of radius 0.5, which the lines below
		// scale to radius 0.75 around the centre.
		do {
			randX = Random.sharedRandom.nextFloat() - 0.5f;
			randZ = Random.sharedRandom.nextFloat() - 0.5f;
		} while(randX * randX + randZ * randZ > 0.25f);
		float posX = centerX + randX * 1.5f;
		float posY = y;
		float posZ = centerZ + randZ * 1.5f;
		float vy = this.vy + this.vyWiggle * (Random.sharedRandom.nextFloat() - 0.5f);
		// Scale lies in [0.5, 1.5).
		float scale = Random.sharedRandom.nextFloat() + 0.5f;

		// A cluster pairs a bubble enlarged by 0.5 with a scale-1 bubble placed above it by (scale
		// + 1) × sizeY × 0.3.
		if(Random.sharedRandom.nextFloat() < CLUSTER_PROBABILITY) {
			sorter.addChild(new Particle(posX, posY, posZ, vy, scale + 0.5f));
			sorter.addChild(new Particle(posX, posY + (scale + 1) * sizeY * 0.3f, posZ, vy, 1));
		} else {
			sorter.addChild(new Particle(posX, posY, posZ, vy, scale));
		}
	}

	/**
	 * Nothing is saved, so loadObject ignores previousState and repeats setupObject's work.
	 */
	public PLSavable getObjectToSave()
	{
		return null;
	}

	public void loadObject(GameRoom newRoom, Object previousState)
	{
		room = newRoom;
		centerX = x;
		centerZ = z;
	}



}
