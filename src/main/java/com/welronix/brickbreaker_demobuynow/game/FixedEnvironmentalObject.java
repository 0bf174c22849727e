/*
 * Reads a scenery description from a property-list dictionary: an optional model and blended model
 * with their textures, plus a list of physics shape descriptors. setupObject3D places the models
 * in the room's non-blended and blended groups. setupObject turns each descriptor into a fixed
 * physics object in the simulator, using the object's position, rotation in degrees and scale.
 * Customized copies shift position and rotation and multiply scale from a template. Nothing is
 * saved or loaded for it.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.Box;
import com.welronix.brickbreaker_demobuynow.game.physics.FixedBox;
import com.welronix.brickbreaker_demobuynow.game.physics.FixedCylinder;
import com.welronix.brickbreaker_demobuynow.game.physics.FixedSphere;
import com.welronix.brickbreaker_demobuynow.game.physics.FixedUnalignedBox;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsSimulator;
import com.welronix.brickbreaker_demobuynow.object3d.Room3D;
import com.welronix.system.Image;
import com.welronix.system.PropertyListFetcher;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.ui.Texture2D;
import com.welronix.ui.objects.Model;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A fixed piece of scenery with optional plain and blended models and
 * static physics shapes (spheres, boxes and cylinders).
 */
public class FixedEnvironmentalObject implements AmbientElement {
	private String modelName;
	private String texture;
	private String blendedModelName;
	private String blendedTexture;
	/**
	 * Descriptors hold positions in the object's local space; they become simulator objects only
	 * in setupObject.
	 */
	protected Vector physics;
	
	protected float x, y, z;
	protected float rx, ry, rz;
	protected float scale = 1;
	
	private static float getFloat(Hashtable dict, Object key) {
		return PropertyListFetcher.convertToFloat(dict.get(key));
	}
	
	public FixedEnvironmentalObject() {
	}
	
	/**
	 * Template copy: the customization dict is applied as offsets, so x 3 on a template at x 10
	 * puts the copy at 13. Scale multiplies, so 2 on a template scale of 1.5 gives 3.
	 */
	protected FixedEnvironmentalObject(FixedEnvironmentalObject obj, Hashtable dict) {
		modelName = obj.modelName;
		texture = obj.texture;
		blendedModelName = obj.blendedModelName;
		blendedTexture = obj.blendedTexture;
		// The copy shares the template's descriptor list. Descriptors are not changed after init,
		// and each createObject call receives the copy's own offset, rotation and scale.
		physics = obj.physics;
		x = obj.x;
		y = obj.y;
		z = obj.z;
		rx = obj.rx;
		ry = obj.ry;
		rz = obj.rz;
		scale = obj.scale;
		
		x += getFloat(dict, "x");
		y += getFloat(dict, "y");
		z += getFloat(dict, "z");
		Hashtable rotationDict = (Hashtable) dict.get("rotation");
		if (rotationDict != null) {
			rx += getFloat(rotationDict, "x");
			ry += getFloat(rotationDict, "y");
			rz += getFloat(rotationDict, "z");
		}
		// Scale is multiplied only when the key is present, so a missing key leaves the template's
		// scale unchanged.
		if (dict.containsKey("scale"))
			scale *= getFloat(dict, "scale");
	}
	
	public FixedEnvironmentalObject(Hashtable dict) {
		init(dict);
	}
	
	public void init(Hashtable dict) {
		modelName = (String) dict.get("model");
		texture = (String) dict.get("texture");
		blendedModelName = (String) dict.get("blendedModel");
		blendedTexture = (String) dict.get("blendedTexture");
		physics = new Vector();
		Vector physicsDicts = (Vector) dict.get("physics");
		if (physicsDicts != null) {
			int count = physicsDicts.size();
			for (int i = 0; i < count; i++) {
				Hashtable physicsDict = (Hashtable) physicsDicts.elementAt(i);
				Object type = physicsDict.get("type");
				// Entries are matched on their type string. Any other type is reported on standard
				// error and skipped, so the remaining entries still load.
				if (type.equals("Sphere"))
					physics.addElement(new SphereDescriptor(physicsDict));
				else if (type.equals("Box"))
					physics.addElement(new FixedBoxDescriptor(physicsDict));
				else if (type.equals("Cylinder"))
					physics.addElement(new FixedCylinderDescriptor(physicsDict));
				else {
					System.err.println("Unknown type: " + type + ". Ignoring.");
				}
			}
		}
	}

	public AmbientElement getCustomizedCopy(Hashtable customizationDict) {
		return new FixedEnvironmentalObject(this, customizationDict);
	}

	public void setupObject3D(Room3D room) {
		Model model = makeObject3D(false);
		if (model != null)
			room.getNonblendedThings().addChild(model);
		
		Model blendedModel = makeObject3D(true);
		if (blendedModel != null)
			room.getBlendedThings().addChild(blendedModel);
	}
	
	/**
	 * Both branches position, scale and rotate the model the same way. The flag only picks which
	 * name and texture are used, and null is returned when that name is absent.
	 */
	protected Model makeObject3D(boolean blended) {
		if (!blended) {
			if (modelName != null) {
				Model model = Model.getModelNamed(modelName);
				model.texture = (Texture2D) Image.getImage(texture).getNativeObject();
				model.setPosition(x, y, z);
				model.setScale(scale);
				// Angles are stored in degrees and converted here, so 90 becomes PI/2. Rotations
				// are applied in X, Y, Z order.
				model.rotateX(rx / 180 * (float) Math.PI);
				model.rotateY(ry / 180 * (float) Math.PI);
				model.rotateZ(rz / 180 * (float) Math.PI);
				return model;
			}
		} else {
			if (blendedModelName != null) {
				Model model = Model.getModelNamed(blendedModelName);
				model.texture = (Texture2D) Image.getImage(blendedTexture).getNativeObject();
				model.setPosition(x, y, z);
				model.setScale(scale);
				model.rotateX(rx / 180 * (float) Math.PI);
				model.rotateY(ry / 180 * (float) Math.PI);
				model.rotateZ(rz / 180 * (float) Math.PI);
				return model;
			}
		}
		return null;
	}
	
	/**
	 * Each call adds a fresh set of physics objects to the simulator.
	 */
	public void setupObject(GameRoom room) {
		PhysicsSimulator simulator = room.getPhysicsSimulator();
		int count = physics.size();
		for (int i = 0; i < count; i++) {
			PhysicsObjectDescriptor descriptor = (PhysicsObjectDescriptor) physics.elementAt(i);
			PhysicsObject object = descriptor.createObject(x, y, z, rx, ry, rz, scale);
			simulator.addObject(object);
		}
	}
	
	public PLSavable getObjectToSave() {
		return null;
	}

	public void loadObject(GameRoom gameRoom, Object object) {
	}
	
	abstract static class PhysicsObjectDescriptor {
		/**
		 * Local offset of the shape from the object's origin, scaled along with the shape's size.
		 */
		float x, y, z;

		public PhysicsObjectDescriptor(Hashtable dict) {
			x = getFloat(dict, "x");
			y = getFloat(dict, "y");
			z = getFloat(dict, "z");
		}
		public abstract PhysicsObject createObject(float ox, float oy, float oz, float rx, float ry, float rz, float scale);
	}
	
	private static class SphereDescriptor extends PhysicsObjectDescriptor {
		float r;
		
		public SphereDescriptor(Hashtable dict) {
			super(dict);
			r = getFloat(dict, "radius");
		}

		public PhysicsObject createObject(float ox, float oy, float oz, float rx, float ry, float rz, float scale) {
			FixedSphere s = new FixedSphere(r*scale);
			// The local position is scaled, then shifted: x 2, scale 1.5 and object x 10 give 13.
			// The object's rotation is not applied to this offset.
			s.currentState.position.set(x*scale+ox, y*scale+oy, z*scale+oz);
			s.moved();
			return s;
		}
		
	}

	private static class FixedBoxDescriptor extends PhysicsObjectDescriptor {
		float w, h, d;
		float myRx, myRy, myRz;
		
		public FixedBoxDescriptor(Hashtable dict) {
			super(dict);
			w = getFloat(dict, "w");
			h = getFloat(dict, "h");
			d = getFloat(dict, "d");
			myRx = getFloat(dict, "rx");
			myRy = getFloat(dict, "ry");
			myRz = getFloat(dict, "rz");
		}

		public PhysicsObject createObject(float ox, float oy, float oz, float rx, float ry, float rz, float scale) {
			Box box;
			// With no net rotation on any axis, an axis-aligned FixedBox is used. Otherwise a
			// FixedUnalignedBox is turned about X, then Y, then Z by each nonzero sum of its own
			// and the object's angle.
			if (myRx + rx == 0 && myRy + ry == 0 && myRz + rz == 0) {
				FixedBox box1 = new FixedBox(w*scale, h*scale, d*scale);
				box = box1;
				box1.currentState.position.set(x*scale+ox, y*scale+oy, z*scale+oz);
				box1.moved();
			} else {
				FixedUnalignedBox box1 = new FixedUnalignedBox(w*scale, h*scale, d*scale);
				box = box1;
				if (myRx + rx != 0)
					box1.rotate((float)Math.PI * (myRx + rx) / 180, 1, 0, 0);
				if (myRy + ry != 0)
					box1.rotate((float)Math.PI * (myRy + ry) / 180, 0, 1, 0);
				if (myRz + rz != 0)
					box1.rotate((float)Math.PI * (myRz + rz) / 180, 0, 0, 1);
				box1.currentState.position.set(x*scale+ox, y*scale+oy, z*scale+oz);
				box1.moved();
			}
			return box;
		}
		
	}

	private static class FixedCylinderDescriptor extends PhysicsObjectDescriptor {
		float r, h;
		float myRx, myRy, myRz;
		
		public FixedCylinderDescriptor(Hashtable dict) {
			super(dict);
			r = getFloat(dict, "r");
			h = getFloat(dict, "h");
			myRx = getFloat(dict, "rx");
			myRy = getFloat(dict, "ry");
			myRz = getFloat(dict, "rz");
		}

		public PhysicsObject createObject(float ox, float oy, float oz, float rx, float ry, float rz, float scale) {
			// As with the box, its own and the object's angles are summed per axis and applied in
			// X, Y, Z order, and zero sums are skipped.
			FixedCylinder c = new FixedCylinder(r*scale, h*scale);
			c.currentState.position.set(x*scale+ox, y*scale+oy, z*scale+oz);
			if (myRx + rx != 0)
				c.rotate((myRx + rx) / 180 * (float) Math.PI, 1, 0, 0);
			if (myRy + ry != 0)
				c.rotate((myRy + ry) / 180 * (float) Math.PI, 0, 1, 0);
			if (myRz + rz != 0)
				c.rotate((myRz + rz) / 180 * (float) Math.PI, 0, 0, 1);
			return c;
		}
	}

}
