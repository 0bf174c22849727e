/*
 * Makes a fixed scenery object whose 3D model and physics objects bob up and down together.
 * setupObject3D stores the model and its resting height. setupObject builds one physics object per
 * descriptor at the boat's position, rotation and scale, adds each to the room's simulator,
 * records each object's resting y, and registers an Updater. Each update moves the model and every
 * recorded object by the same vertical offset. Saving keeps the object list and the wave phase,
 * while loadObject restores them and registers a new Updater; update reads boatModel, so
 * setupObject3D must run before the first update.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.Box;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsSimulator;
import com.welronix.brickbreaker_demobuynow.object3d.Room3D;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.objects.Model;

import java.util.Hashtable;
import java.util.Vector;

public class Boat extends FixedEnvironmentalObject
{
	private Model boatModel;
	private float boatModelY;
	private Vector myObjects;
	/**
	 * Phase of the bobbing wave in radians; starting at -π/2 makes sin equal -1, so the first
	 * offset is 0 and the boat begins at its recorded height.
	 */
	private float cycle = (float)-Math.PI / 2;
	
	/**
	 * Radians added per unit of dt, so one full bob takes 2π / 2 = π units.
	 */
	private static final float CYCLE_SPEED = 2.0f;
	
	public Boat()
	{
	}

	private Boat(Boat originalBoat, Hashtable customizationDict)
	{
		super(originalBoat, customizationDict);
	}
	
	public Boat(Hashtable boatPlist)
	{
		init(boatPlist);
	}
	
	public void init(Hashtable boatPlist)
	{
		super.init(boatPlist);
	}
	
	public AmbientElement getCustomizedCopy(Hashtable customizationDict)
	{
		return new Boat(this, customizationDict);
	}

	public void setupObject3D(Room3D room)
	{
		Model boatModel = makeObject3D(false);
		this.boatModel = boatModel;
		this.boatModelY = boatModel.getY();
		
		room.getNonblendedThings().addChild(boatModel);
	}
	
	public void setupObject(GameRoom room)
	{
		PhysicsSimulator simulator = room.getPhysicsSimulator();

		int objectCount = physics.size();
		myObjects = new Vector();
		for (int i = 0; i < objectCount; i++)
		{
			PhysicsObjectDescriptor descriptor = (PhysicsObjectDescriptor)physics.elementAt(i);
			PhysicsObject object = descriptor.createObject(x, y, z, rx, ry, rz, scale);
			simulator.addObject(object);
			myObjects.addElement(new ObjectInfo(object));
		}
		
		room.addOtherUpdatable(new Updater());
	}
	
	// bobs the model and its physics objects up and down along a sine wave
	private void update(float dt)
	{
		cycle += Boat.CYCLE_SPEED * dt;
		// Wrapping by 2π keeps the phase within (-π, π] so the float never grows without bound.
		if (cycle > (float)Math.PI)
			cycle -= (float)Math.PI * 2;

		// Offset runs from 0 (sin = -1) to 0.5 (sin = 1), so the boat only rises above its resting
		// height, never sinks below it.
		float delta = (float)Math.sin(cycle) * 0.25f + 0.25f;
		boatModel.setY(boatModelY + delta);
		int objectCount = myObjects.size();
		for (int i = 0; i < objectCount; i++)
		{
			ObjectInfo info = (ObjectInfo)myObjects.elementAt(i);
			// Position is set from the stored resting y rather than added to, so offsets never
			// pile up across frames.
			info.o.currentState.position.y = info.y + delta;
			// After moving the object directly, its cached transforms and extremes are recomputed
			// so they match the new position.
			info.o.currentState.invalidateTransformations();
			info.o.recalculateExtremes();
		}
	}
	
	public static class SaverHelper implements PLSavable
	{
		Vector objects;
		float cycle;
		
		public SaverHelper()
		{
		}
		
		public SaverHelper(Boat boat)
		{
			// Holds the boat's own list rather than a copy, so the saved objects are the live
			// ones.
			objects = boat.myObjects;
			cycle = boat.cycle;
		}
		
		public void saveState(PLStateSaver saver)
		{
			saver.set("objects", objects);
			saver.set("cycle", cycle);
		}
		
		public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException
		{
			objects = stateLoader.getVector("objects");
			cycle = stateLoader.getFloat("cycle");
		}
	}
	
	public static class ObjectInfo implements PLSavable
	{
		PhysicsObject o;
		float y;
		
		public ObjectInfo()
		{
		}
		
		public ObjectInfo(PhysicsObject o)
		{
			this.o = o;
			y = o.currentState.position.y;
		}
		
		public void saveState(PLStateSaver saver)
		{
			saver.set("o", o);
			saver.set("y", y);
		}
		
		public void initWithStateLoader(PLStateLoader stateLoader) throws StateSaverException
		{
			o = (PhysicsObject)stateLoader.getObject("o", true);
			y = stateLoader.getFloat("y");
		}
	}
	
	/**
	 * Forwards each room update to the enclosing boat's private update.
	 */
	private class Updater extends Box
	{
		public void update(float dt)
		{
			Boat.this.update(dt);
		}
	}

	public PLSavable getObjectToSave()
	{
		return new SaverHelper(this);
	}

	/**
	 * Only the physics objects and phase come from the save; boatModel and boatModelY still come
	 * from setupObject3D.
	 */
	public void loadObject(GameRoom gameRoom, Object object)
	{
		SaverHelper helper = (SaverHelper)object;
		myObjects = helper.objects;
		cycle = helper.cycle;
		gameRoom.addOtherUpdatable(new Updater());
	}
}
