/*
 * Draws a game item as a spinning, colored gem model chosen by item type, and registers with the
 * Item for its collection event. Once collected it shows the value as floating text, releases six
 * sparkles and shrinks away over about a third of a second. While uncollected it blinks during the
 * last tenth of the item's lifespan and removes itself when that runs out. AtlasItem3D repeats
 * this behaviour for atlas-batched models in the game room's gem group. The static specular arrays
 * are the material values GameRoom3D switches between when drawing items lit.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Item;
import com.welronix.ui.Object3D;
import com.welronix.ui.objects.AtlasModel;
import com.welronix.ui.objects.Model;
import com.welronix.util.RGBAColor;

import javax.microedition.khronos.opengles.GL10;

public class Item3D extends Object3D implements Item.CollectionListener {
    /**
     * Collection progress per second; 3 makes the shrink last about 0.33 s.
     */
    private static final float COLLECTION_RATE = 3;
    private Model model;
    private Item item;
    private Room3D room;
    private boolean collected;
    private float collectedPercent;
    public static float[] specularOnValue = { 0.6f, 0.6f, 0.6f, 1 };
    public static float[] specularOffValue = { 0f, 0f, 0f, 1 };

    /**
     * Indexed by item type; together with gemColors this covers types 0 to 5.
     */
    private static final String[] modelNames = { "emerald.cmdl", "round.cmdl", "trillion.cmdl", "bonus_gem.cmdl", "bonus_gem.cmdl", "bonus_gem.cmdl" };

    private static final RGBAColor[] gemColors = { new RGBAColor(0.3647059f, 0.9098039f, 0.19607843f, 0.75f),
            new RGBAColor(0.9098039f, 0.000f, 0.47058824f, 0.75f), new RGBAColor(0.89411765f, 0.654902f, 0.000f, 0.75f),
            new RGBAColor(0.7411765f, 0.19607843f, 0.9098039f, 0.75f), new RGBAColor(1f, 0.9411765f, 0.000f, 0.75f),
            new RGBAColor(0.000f, 0.5921569f, 0.89411765f, 0.75f) };
	
	public Item3D(Item boundItem, Room3D room3D) {
        room = room3D;
        int type = boundItem.getType();
        model = Model.getModelNamed(modelNames[type]);
		model.setColor(gemColors[type]);
		item = boundItem;
        // Scale is the item's diameter, while AtlasItem3D scales by the radius alone.
        setScale(boundItem.getRadius() * 2);
		item.addListener(this);
		setPosition(item.currentState.position.x, item.currentState.position.y, item.currentState.position.z);
	}

	public boolean needsUpdates() {
		return true;
	}

	public void removeTransparency() {
        model.setOpacity(1);
	}

	public void update(float elapsed) {
		if (collected) {
			// With 0.1 s frames, progress goes 0.3, 0.6, 0.9, giving 70%, 40% and 10% of the
			// diameter, and 1.2 removes the item.
			collectedPercent += COLLECTION_RATE * elapsed;
			if (collectedPercent < 1) {
                setScale(item.getRadius() * 2 * (1 - collectedPercent));
			} else {
				removeFromParent();
			}
		} else {
			rotateParentY(elapsed);
            // Past its lifespan the item is dropped; past 90% of it, visibility flips every frame,
            // which makes it blink.
            if (item.getTimeAlive() > item.getLifespan()) {
                removeFromParent();
            } else if (item.getTimeAlive() > item.getLifespan() * 0.9f) {
                visible = !visible;
            }
		}
		super.update(elapsed);
	}

	public void doRender(GL10 gl) {
        model.render(gl);
	}

	public void collected(Item item) {
		collected = true;
		// Text and sparkles appear at the item's position at the moment of collection.
		room.displayText("+" + item.getValue(), getX(), getY(), getZ());
		spawnSparkles(getX(), getY(), getZ(), room);
	}

	private static void spawnSparkles(float x, float y, float z, Room3D room) {
		for (int i = 0; i < 6; i++) {
			// Six sparkles spaced 60 degrees apart, from 0 to 300 degrees.
			Sparkle3D sparkle = new Sparkle3D(x, y, z, i * (float) Math.PI / 3);
			room.getBlendingSorter().addChild(sparkle);
		}
	}

	public static class AtlasItem3D extends AtlasModel implements Item.CollectionListener {
		private GameRoom3D room;
		private Item item;
		private boolean collected;
		private float collectedPercent;
		/**
		 * Its own flag drives the opacity; it starts false, so the first blink frame shows the
		 * item at 0.65.
		 */
		private boolean visible;

		public AtlasItem3D(Item boundItem, GameRoom3D room3D) {
            super(modelNames[boundItem.getType()], room3D.getGemGroup(), null);
            setColor(gemColors[boundItem.getType()]);
			room = room3D;
			item = boundItem;
			// Scale is the radius here, half of what Item3D uses.
			setScale(boundItem.getRadius());
			item.addListener(this);
			setPosition(item.currentState.position.x, item.currentState.position.y, item.currentState.position.z);
		}

		public void collected(Item item) {
			collected = true;
			room.displayText("+" + item.getValue(), getX(), getY(), getZ());
			spawnSparkles(getX(), getY(), getZ(), room);
		}

	    public boolean needsUpdates() {
	        return true;
	    }

	    public void update(float elapsed) {
	        if (collected) {
	            collectedPercent += COLLECTION_RATE * elapsed;
	            if (collectedPercent < 1) {
	                // The shrink runs from the full radius toward zero at the same rate as in
	                // Item3D.
	                setScale(item.getRadius() * (1 - collectedPercent));
	            } else {
	                removeFromParent();
	            }
	        } else {
	            rotateParentY(elapsed);
	            if (item.getTimeAlive() > item.getLifespan()) {
	                removeFromParent();
	            } else if (item.getTimeAlive() > item.getLifespan() * 0.9f) {
	                visible = !visible;
	                // Blinks between 0.65 opacity and fully hidden.
	                this.setOpacity(visible ? 0.65f : 0);
	            }
	        }
	        super.update(elapsed);
	    }	    
	}
}
