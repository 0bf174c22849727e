package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.object3d.BlendingSorter;
import com.welronix.brickbreaker_demobuynow.object3d.Room3D;
import com.welronix.brickbreaker_demobuynow.object3d.Sprite3D;
import com.welronix.system.PropertyListFetcher;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.ui.Object3D;
import com.welronix.ui.TextureAtlas;
import com.welronix.util.Random;

import java.util.Hashtable;

/**
 * Ambient element that spawns drifting sprite particles inside a box, using parameters read from a
 * property dictionary.
 */
public class ParticleGenerator implements AmbientElement
{
	BlendingSorter sorter;
	private float timeUntilNextParticleSpawn;
	
	// Parameters that come from the properties file
	private String texture;
	private float x, y, z;
	private float width, height, depth;
	private float sizeX;
	private float sizeY;
	private float vx, vy, vz;
	private float vxWiggle, vyWiggle, vzWiggle;
	private float generateDelay;
	private float generateWiggle;
	
	private static float getFloat( Hashtable dict, Object key, float defValue )
	{
		return PropertyListFetcher.convertToFloat( dict.get( key ), defValue );
	}
	
	/**
	 * Private constructor that copies the parent's parameters and then applies the key-values
	 * 
	 * @param parent the object from which to copy the parameters
	 * @param dict the incoming key-value pairs from the properties
	 */
	private ParticleGenerator( ParticleGenerator parent, Hashtable dict )
	{
		// Copies every parameter from the parent. init then overrides only the keys present in
		// dict. The spawn timer and sorter are not copied.
		this.texture = parent.texture;

		this.x = parent.x;
		this.y = parent.y;
		this.z = parent.z;
		this.width = parent.width;
		this.height = parent.height;
		this.depth = parent.depth;
		this.sizeX = parent.sizeX;
		this.sizeY = parent.sizeY;
		this.vx = parent.vx;
		this.vy = parent.vy;
		this.vz = parent.vz;
		this.vxWiggle = parent.vxWiggle;
		this.vyWiggle = parent.vyWiggle;
		this.vzWiggle = parent.vzWiggle;
		this.generateDelay = parent.generateDelay;
		this.generateWiggle = parent.generateWiggle;

		init( dict );
	}

	public ParticleGenerator()
	{
	}
	
	/**
	 * Parse a dictionary of key values
	 * @param dict the incoming key-value pairs from the properties
	 */
	public ParticleGenerator(Hashtable dict)
	{
		this.init(dict);
	}

	/**
	 * Get my texture and other parameters for the particle generator
	 */
	public void init(Hashtable dict)
	{
		// Keys that are absent keep their current value. On a new generator that means 0 and a
		// null texture.
		if ( dict.containsKey( "particle" ) )
		{
			this.texture = (String)dict.get("particle");
		}
		
		this.x = getFloat( dict, "x", this.x );
		this.y = getFloat( dict, "y", this.y );
		this.z = getFloat( dict, "z", this.z );

		this.width = getFloat( dict, "w", this.width );
		this.height = getFloat( dict, "h", this.height );
		this.depth = getFloat( dict, "d", this.depth );

		this.vx = getFloat( dict, "vx", this.vx );
		this.vy = getFloat( dict, "vy", this.vy );
		this.vz = getFloat( dict, "vz", this.vz );

		this.vxWiggle = getFloat( dict, "vxwiggle", this.vxWiggle );
		this.vyWiggle = getFloat( dict, "vywiggle", this.vyWiggle );
		this.vzWiggle = getFloat( dict, "vzwiggle", this.vzWiggle );
		
		this.sizeX = getFloat( dict, "particleSizeX", this.sizeX );
		this.sizeY = getFloat( dict, "particleSizeY", this.sizeY );
		
		this.generateDelay = getFloat( dict, "generateDelay", this.generateDelay );
		this.generateWiggle = getFloat( dict, "generateWiggle", this.generateWiggle );
	}

	/**
	 * Get a customized copy of this ParticleGenerator that will utilize the incoming properties
	 */
	public AmbientElement getCustomizedCopy(Hashtable customizationDict)
	{
		return new ParticleGenerator(this, customizationDict);
	}

	/**
	 * Add the updater
	 */
	public void setupObject3D(Room3D room)
	{
		// An invisible Updater drives the spawn timing. Particles go to the room's blending
		// sorter, so this must run before any update, or spawnParticle has no sorter.
		Updater particleRoomObject = new Updater();
		particleRoomObject.visible = false;
		room.addChild(particleRoomObject);
		sorter = room.getBlendingSorter();
	}

	public void setupObject(GameRoom room)
	{
	}

	public PLSavable getObjectToSave()
	{
		// Nothing is saved for this element.
		return null;
	}

	public void loadObject(GameRoom room, Object object)
	{
	}
	
	/**
	 * Called by updater - keep count of when I need to spawn particles
	 */
	private void update(float dt)
	{
		this.timeUntilNextParticleSpawn -= dt;
		
		// Catches up on long frames. Example: with a delay of 0.1, no wiggle and dt of 0.35 from
		// 0, it spawns 4 particles and leaves the timer at 0.05. Each step must stay positive, so
		// generateDelay must exceed generateWiggle/2.
		while ( this.timeUntilNextParticleSpawn < 0 )
		{
			this.spawnParticle();
			this.timeUntilNextParticleSpawn += this.generateDelay + this.generateWiggle * ( Random.sharedRandom.nextFloat() - 0.5f );
		}
	}

	/**
	 * Create a particle at a random position in range (x...x+w), (y...y+h), (z...z+d) with particleSizeX, particleSizeY
	 * and a velocity in range (vx-vxWiggle/2..vx+vxWiggle/2), (vy-vyWiggle/2..vy+vyWiggle/2), (vz-vzWiggle/2..vz+vzWiggle/2)
	 */
	private void spawnParticle()
	{
		float x = this.x + this.width * Random.sharedRandom.nextFloat();
		float y = this.y + this.height * Random.sharedRandom.nextFloat();
		float z = this.z + this.depth * Random.sharedRandom.nextFloat();
		
		float vx = this.vx + this.vxWiggle * ( Random.sharedRandom.nextFloat() - 0.5f );
		float vy = this.vy + this.vyWiggle * ( Random.sharedRandom.nextFloat() - 0.5f );
		float vz = this.vz + this.vzWiggle * ( Random.sharedRandom.nextFloat() - 0.5f );
		
		Particle particle = new Particle( x, y, z, vx, vy, vz );

		this.sorter.addChild( particle );
	}

	/**
	 * Object that does the updating for the generator objects
	 */
	private class Updater extends Object3D
	{
		public boolean needsUpdates() 
		{
			return true;
		}

		public void update(float dt)
		{
			ParticleGenerator.this.update(dt);
		}
	}
	
	/**
	 * Particle is a simple image 
	 */
	private class Particle extends Sprite3D
	{
		private float vx, vy, vz;
		
		/**
		 * Constructor will make a particle with incoming x,y,z and velocity
		 */
		public Particle( float x, float y, float z, float vx, float vy, float vz )
		{
			super();
			
			this.x = x;
			this.y = y;
			this.z = z;
			
			this.vx = vx;
			this.vy = vy;
			this.vz = vz;
			
			// Size and texture are read from the generator when the particle is built. Later
			// changes do not affect existing particles.
			this.w = sizeX;
			this.h = sizeY;
			
			this.setAtlas( TextureAtlas.getAtlasNamed( "particles.atlas" ) );
			this.setImageName( ParticleGenerator.this.texture );
		}
		
		public boolean needsUpdates() {
			return true;
		}
		
		public void update( float dt )
		{
			this.x += dt * this.vx;
			this.y += dt * this.vy;
			this.z += dt * this.vz;
			
			// Remove the particle once it leaves the room
			if ( this.x > 8 || this.x < -8 || this.y > 6 || this.y < -6 || this.z > 0 || this.z < -16 )
			{
				this.removeFromParent();
			}
		}
	}
}
