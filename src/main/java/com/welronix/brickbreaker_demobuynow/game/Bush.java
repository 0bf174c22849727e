/*
 * Ambient bush scenery built from instanced leaf models that shake and rustle when a ball passes
 * through the bush's box, deflecting that ball once per visit. setupObject3D builds the leaves and
 * the interaction box, and setupObject or loadObject hands an Updater to the room so update runs
 * each frame. Both must happen before update is called. A deflected ball stays in immuneBalls
 * until it leaves the box, so it is deflected only once per pass.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.Sphere;
import com.welronix.brickbreaker_demobuynow.object3d.Room3D;
import com.welronix.brickbreaker_demobuynow.util.Sound;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.system.Image;
import com.welronix.system.PropertyListFetcher;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.Texture2D;
import com.welronix.ui.objects.Group3D;
import com.welronix.ui.objects.Model;
import com.welronix.util.MathUtilities;
import com.welronix.util.Random;

import java.util.Hashtable;
import java.util.Vector;

public class Bush implements AmbientElement {
	private static final float MINIMUM_SHAKE_MAGNITUDE = 0.02f;
	
	/**
	 * Cache of 0.33^dt shared by every leaf of every bush, recomputed only when the step length
	 * changes.
	 */
	private static float decayDT;
	private static float decayFactor;
	private static final int leafUID = Object3D.getUID();
	private static final Sound bushSound = SoundManager.load("bush_rustle.ogg");
	
	private float minX, maxX, maxY;
	private float minZ, maxZ;
	private float x, y, z;
	private int leafCount = 7;
	private float minRotation, maxRotation = (float)(Math.PI*2);
	
	private Leaf[] leaves;
	private GameRoom room;
	
	// To prevent a fast ball from rebounding repeatedly
	// off this bush, we keep track of the balls
	// that have recently hit this bush and don't allow them
	// to bounce again until they have left it.
	private Vector immuneBalls = new Vector();
	
	/**
	 * A sphere used only as a hook into the room's updatables, forwarding each step to the bush.
	 */
	private class Updater extends Sphere {

		public void update(float dt) {
			Bush.this.update(dt);
		}
		
	}
	
	private class Leaf {
		public Model model;
		private float shakeSpeed;
		private float shakeMagnitude;
		private float shakePosition;
		private boolean shaking;
		private float naturalLeafRotation;
		private float axisRotation;
		
		public Leaf() {
			model = Model.getModelNamed("leaf.cmdl");
			model.uid = leafUID;
			model.setPosition(x, y, z);

			// Length is in [1, 4). shakeSpeed is inversely proportional to it, so a leaf of length
			// 2 sways at 15 radians per second and longer leaves sway more slowly.
			float length = Random.sharedRandom.nextFloat() * 3 + 1;
			shakeSpeed = 30 / length;
			float width = 1 + Random.sharedRandom.nextFloat() * 0.25f;
			model.setScale(length, length * width, 1);
			axisRotation = Random.sharedRandom.nextFloat() * (maxRotation - minRotation) + minRotation;
			// Resting tilt lies between 0.125 and about 0.91 radians.
			naturalLeafRotation = Random.sharedRandom.nextFloat() * (float) Math.PI * 0.25f + 0.125f;

			model.rotateParentY(axisRotation);
			model.rotateX(naturalLeafRotation);
			model.texture = (Texture2D) Image.getImage("jungle_leaf.ctx").getNativeObject();
		}
		public void update(float dt) {
			if (shaking) {
				if (decayDT != dt) {
					decayFactor = (float)MathUtilities.pow(0.33, dt);
					decayDT = dt;
				}
				// Each step keeps 0.33^dt of the swing. One shake of PI/6 (about 0.52) falls to
				// about 0.17 after a second and stops near three seconds, when it drops under
				// MINIMUM_SHAKE_MAGNITUDE.
				shakeMagnitude *= decayFactor;
				shakePosition += shakeSpeed*dt;
				if (shakeMagnitude < MINIMUM_SHAKE_MAGNITUDE) {
					shakeMagnitude = 0;
					shakePosition = 0;
					shaking = false;
				}
				// Rotation is rebuilt from scratch each step, so the sway replaces the previous
				// frame's tilt instead of adding to it.
				model.resetRotation();
				model.rotateParentY(axisRotation);
				model.rotateX(naturalLeafRotation + shakeMagnitude*(float)Math.sin(shakePosition));
			}
		}
		public void shake() {
			bushSound.play();
			// Shakes stack: hitting a bush that is still shaking adds another PI/6 to the current
			// swing.
			shakeMagnitude += (float)(Math.PI/6);
			shaking = true;
		}
	}

	private static class LeafGroup extends Group3D {
		public LeafGroup() {
			super(new OpenGLState(new OpenGLState.Changer[] {
					new OpenGLState.CullFacesChanger(false)
			}));
			uid = leafUID;
		}
	}
	
	public Bush() {
	}
	
	/**
	 * Starts from the template's values. init then keeps each current value as the default for its
	 * key, so only keys present in dict change anything.
	 */
	protected Bush(Bush obj, Hashtable dict) {
		x = obj.x;
		y = obj.y;
		z = obj.z;
		leafCount = obj.leafCount;
		minRotation = obj.minRotation;
		maxRotation = obj.maxRotation;
		init(dict);
	}
	
	public Bush(Hashtable dict) {
		this();
		init(dict);
	}
	
	public void init(Hashtable dict) {
		x = getFloat(dict, "x", x);
		y = getFloat(dict, "y", y);
		z = getFloat(dict, "z", z);
		leafCount = getInt(dict, "leafCount", leafCount);
		minRotation = getFloat(dict, "minRotation", minRotation);
		maxRotation = getFloat(dict, "maxRotation", maxRotation);
	}

	private int getInt(Hashtable dict, String key, int defaultValue) {
		return PropertyListFetcher.convertToInt(dict.get(key), defaultValue);
	}
	
	private float getFloat(Hashtable dict, String key, float defaultValue) {
		return PropertyListFetcher.convertToFloat(dict.get(key), defaultValue);
	}

	public AmbientElement getCustomizedCopy(Hashtable customizationDict) {
		return new Bush(this, customizationDict);
	}

	public void setupObject3D(Room3D room) {
		// Create identical leaves using instancing.
		
		Group3D parent = room.getNonblendedThings();
		Group3D leafGroup = new LeafGroup();
		parent.addChild(leafGroup);
		leaves = new Leaf[leafCount];
		
		for (int i = 0; i < leafCount; i++) {
			leaves[i] = new Leaf();
			leafGroup.addChild(leaves[i].model);
		}
				
		// Figure out all of the extents for interaction.
		maxX = x + 1.5f;
		// These extents span 1.5 units each way from the bush centre in x and z, with only an
		// upper bound in y.
		minX = x - 1.5f;
		maxY = y + 1.5f;
		maxZ = z + 1.5f;
		minZ = z - 1.5f;
	}

	public void setupObject(GameRoom gameRoom) {
		gameRoom.addOtherUpdatable(new Updater());
		this.room = gameRoom;
	}

	/**
	 * Checks the balls and makes them bounce.
	 */
	public void update(float dt) {
		Vector balls = room.getBalls();
		int count = balls.size();
		for (int i = 0; i < count; i++) {
			Ball ball = (Ball) balls.elementAt(i);
			boolean immune = immuneBalls.contains(ball);
			// The test compares bounding extents. There is no lower y check, so any ball below
			// maxY within the x and z span counts as inside.
			if (ball.maxX < minX || ball.minX > maxX || ball.minY > maxY
				|| ball.maxZ < minZ || ball.minZ > maxZ) {
				// No collision
				if (immune)
					immuneBalls.removeElement(ball);
			} else if (!immune) {
				deflect(ball);
				shake();
			}
		}
		for (int i = 0; i < leaves.length; i++)
			leaves[i].update(dt);
	}

	/** Randomly changes the ball's direction and slows it down. */
	private void deflect(Ball ball) {
		ball.randomizeDirection((float)(Math.PI/12));
		// Speed drops by 10% but never below 5, so 20 becomes 18 while 5 stays 5.
		float newSpeed = 0.9f * ball.currentState.velocity.getMagnitude();
		if (newSpeed < 5)
			newSpeed = 5;
		ball.currentState.velocity.setMagnitude(newSpeed);
		immuneBalls.addElement(ball);
	}

	/**
	 * Shakes the leaves of the bush.
	 */
	private void shake() {
		for (int i = 0; i < leaves.length; i++)
			leaves[i].shake();
	}
	
	public PLSavable getObjectToSave() {
		return null;
	}

	public void loadObject(GameRoom gameRoom, Object object) {
		gameRoom.addOtherUpdatable(new Updater());
		this.room = gameRoom;
	}

}
