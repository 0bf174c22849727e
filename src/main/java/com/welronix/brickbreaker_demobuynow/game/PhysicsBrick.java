/*
 * Models one breakable brick as a fixed physics box whose hit points, switch behaviour and
 * visibility come from a BrickInfo type bitmask. Hits arrive through damage, which plays a sound
 * and may fire a switch across the game. It then either lowers hp or breaks the brick, telling the
 * Game first and then each registered listener. Collisions, visibility toggles and switch state
 * changes are also broadcast to the listener list. saveState and initWithStateLoader persist only
 * live values plus the BrickInfo index, and loading rebuilds every type flag from that info.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.game.physics.FixedBox;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.RGBAColor;
import com.welronix.util.Random;

import java.util.Vector;

public class PhysicsBrick extends FixedBox implements Brick {
	/**
	 * Raw Vector of Listener objects; each notification loop casts elements back and reads the
	 * size once first, so a listener added during a callback is not called in that pass.
	 */
	private Vector listeners;

	/**
	 * Remaining hit points; set to zero when the brick breaks and never changed for an
	 * indestructible or locked brick.
	 */
	private int hp;
	private RGBAColor color;
	private Game game;
	private boolean indestructible;
	private boolean locked;
	private boolean invisible;
	
	private boolean switches;
	private boolean switching;
	private boolean exploding;
	
	/**
	 * switchID is what this brick passes to Game.switchBlocks when struck hard enough; switchingID
	 * is a bitmask of the switches this brick answers in switchActivated.
	 */
	private int switchID;
	private int switchingID;
	/**
	 * Treasure contents drawn lazily and cached by getItemTypes, so repeated queries agree.
	 */
	private int[] itemTypes;
	
	/**
	 * Flag that denotes whether this brick is currently selected or not.
	 */
	private boolean selected;

	private BrickInfo info;
	
	/**
	 * Builds a 1×1×1 placeholder with only the listener list set; game, info, hp and the type
	 * flags are filled in by initWithStateLoader.
	 */
	public PhysicsBrick() {
		super(1, 1, 1);
		listeners = new Vector();
	}

	public PhysicsBrick(Game game, float x, float y, float z, float w, float h, float d, BrickInfo info) {
		super(w, h, d);
		
		listeners = new Vector();
		
		hp = info.initialHP;
		// Each flag tests one bit of info.type, so a brick can combine kinds, e.g. a switch that
		// is also indestructible.
		indestructible = (info.type & BrickInfo.TYPE_INDESTRUCTIBLE) != 0;
		switches = (info.type & BrickInfo.TYPE_SWITCH) != 0;
		switching = (info.type & BrickInfo.TYPE_SWITCHING) != 0;
		exploding = (info.type & BrickInfo.TYPE_EXPLODING) != 0;
		locked = (info.type & BrickInfo.TYPE_LOCKED) != 0;
		switchID = info.switchID;
		switchingID = info.switchingID;
		invisible = info.initiallyHidden;
		
		this.game = game;
		currentState.position.set(x, y, z);
		color = new RGBAColor(info.r, info.g, info.b, info.a);
		this.info = info;
		moved();
	}

	public void addListener(Listener listener) {
		listeners.addElement(listener);
	}

	public void removeListener(Listener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Applies damage to this brick and returns whether it broke.
	 */
	public boolean damage(int amount, Combo combo) {
		boolean broke = false;
		int prehitHP = hp;
		// Predicted hp used only to pick the sound; e.g. hp 3 hit for 5 gives 0, while an
		// indestructible or locked brick keeps 3.
		int posthitHP = Math.max(hp - amount, 0);
		if (indestructible || locked)
			posthitHP = prehitHP;
		
		// Laser and explosion damage play no hit sound unless the brick is finished off.
		if ((combo.damageType == Combo.LASER || combo.damageType == Combo.EXPLOSION) && posthitHP != 0) {
		    // no op
		} else {
		    // The sound depends on hp before and after the hit; laser and explosion hits reach
		    // here only when posthitHP is 0.
		    String sound = info.getSound(prehitHP, posthitHP);
    		if (sound != null)
    			SoundManager.play(sound);
		}
		
		// A hit of 20 or more on a switch brick toggles its selected look and triggers every brick
		// tied to switchID through the game; this runs even when the brick is indestructible or
		// locked.
		if (switches && amount >= 20) {
		    selected = !selected;
            game.switchBlocks(switchID);
            int count = listeners.size();
            for (int i = 0; i < count; i++) {
                Listener listener = (Listener)listeners.elementAt(i);
                listener.stateChanged(this);
            }
		}

		if (!indestructible && !locked) {
			// Breaking uses the real hp: with hp 2, amount 2 breaks the brick and sets hp to 0,
			// while amount 1 leaves hp 1 and then notifies damaged.
			if (amount >= hp) {
				broke = true;
				hp = 0;
				// brickBroken tells the Game before the listeners, and damage still returns true
				// afterwards.
				brickBroken(combo);
			} else {
				hp -= amount;
				// Make sure we update the brick before notifying listeners
				int count = listeners.size();
				for (int i = 0; i < count; i++) {
					Listener listener = (Listener)listeners.elementAt(i);
					listener.damaged(this);
				}
			}
			
		}
		
		return broke;
	}
	
	/**
	 * Returns whether the given damage would break this brick.
	 */
	public boolean willBreak(int damage) {
		// Mirrors the break test in damage without side effects: hp 4 with damage 4 gives true,
		// and any locked or indestructible brick gives false.
		return !indestructible && !locked && damage >= hp;
	}

	public boolean isIndestructible() {
		return indestructible;
	}
	
	public boolean isLocked() {
	    return locked;
	}
	
	public boolean isSelected() {
	    return selected;
	}
	
	/**
	 * Clears only the locked flag; later hits then damage the brick normally unless it is also
	 * indestructible.
	 */
	public void unlock() {
	    locked = false;
	}

	private void brickBroken(Combo combo) {
		game.brickBroken(this, combo);
		
		int count = listeners.size();
		for (int i = 0; i < count; i++) {
			Listener listener = (Listener)listeners.elementAt(i);
			listener.broken(this);
		}
	}

	public int getHP() {
		return hp;
	}

	public RGBAColor getColor() {
		return color;
	}

	public boolean isExploding() {
		return exploding;
	}

	/**
	 * Toggles visibility if this brick reacts to the given switch.
	 */
	public boolean switchActivated(int whichSwitch) {
		// switchingID is a mask: with switchingID 5, a whichSwitch of 4 matches and toggles
		// visibility while 2 does not; the return value says whether this brick reacted.
		if (switching && (switchingID & whichSwitch) != 0) {
			invisible = !invisible;
			int count = listeners.size();
			for (int i = 0; i < count; i++) {
				((Listener)listeners.elementAt(i)).visibilityChanged(this);
			}
			return true;
		}
		return false;
	}

	/**
	 * See {@link Brick#isInvisible()}
	 */
	public boolean isInvisible() {
		return invisible;
	}
	
	public boolean isTreasure() {
		// Read from the TYPE_LOCKED bit of info rather than the locked field, so the result stays
		// true after unlock.
		return (info.type & BrickInfo.TYPE_LOCKED) != 0;
	}
	
	public float getAlpha() {
		return color.getAlpha();
	}
	
	public float getBlue() {
		return color.getBlue();
	}
	
	public float getGreen() {
		return color.getGreen();
	}
	
	public float getRed() {
		return color.getRed();
	}
	
	public float getX() {
		return currentState.position.x;
	}
	
	public float getY() {
		return currentState.position.y;
	}
	
	public float getZ() {
		return currentState.position.z;
	}
	
	public int getTexScaleX() {
		return info.getTexScaleX();
	}

	public int getTexScaleY() {
		return info.getTexScaleY();
	}
	
	public int getTexScaleZ() {
		return info.getTexScaleZ();
	}
	
	public String[] getTextures(int hitPoints) {
		return info.getTextures(hitPoints);
	}
	
	public String[] getSelectedTextures(int hitPoints) {
	    return info.getSelectedTextures(hitPoints);
	}
	
	public BrickInfo getInfo() {
	    return info;
	}

	@Override
	public void didCollideWithObject(PhysicsObject object, Vector3D intersection) {
		int count = listeners.size();
		for (int i = 0; i < count; i++) {
			Listener listener = (Listener)listeners.elementAt(i);
			listener.hit(this, intersection, object);
		}
	}
	
	public void saveState(PLStateSaver saver) {
		super.saveState(saver);
		saver.set("game", game);
		saver.set("hp", hp);
		// invisible and selected are written only when true, so a save never holds a false entry
		// for them.
		if (invisible)
			saver.set("invisible", invisible);
		if (selected)
		    saver.set("selected", selected);
		// Only the index into the level's brick list is stored; loading looks the BrickInfo up
		// again from it.
		saver.set("brickIndex", info.index);
	}
	
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		// game is restored first because the BrickInfo lookup below goes through game.getLevel().
		game = (Game)loader.getObject("game", true);
		hp = loader.getInt("hp");
		invisible = loader.getBoolean("invisible");
		selected = loader.getBoolean("selected");
		int index = loader.getInt("brickIndex");
		info = (BrickInfo)game.getLevel().getBricks().elementAt(index);
		// Type flags and colour are rebuilt from info rather than read from the save, so locked
		// comes back as the type bit says, not as unlock left it.
		locked = (info.type & BrickInfo.TYPE_LOCKED) != 0;
		color = new RGBAColor(info.r, info.g, info.b, info.a);
		indestructible = (info.type & BrickInfo.TYPE_INDESTRUCTIBLE) != 0;
		switches = (info.type & BrickInfo.TYPE_SWITCH) != 0;
		switching = (info.type & BrickInfo.TYPE_SWITCHING) != 0;
		exploding = (info.type & BrickInfo.TYPE_EXPLODING) != 0;
		switchID = info.switchID;
		switchingID = info.switchingID;
	}

	public int getTreasureValue() {
		int[] types = getItemTypes();
	    int value = 0;
	    // Sums Item.getValueForType over the cached item list.
	    for (int i = 0; i < types.length; i++)
	        value += Item.getValueForType(types[i]);
	    return value;
	}
	
	public int[] getItemTypes() {
        if (itemTypes == null) {
            // Draws 3 plus nextInt(3) items, each typed by nextInt(3), only once; later calls
            // return the same array.
            int numItems = 3 + Random.sharedRandom.nextInt(3);
            itemTypes = new int[numItems];
            for (int i = 0; i < numItems; i++)
                itemTypes[i] = Random.sharedRandom.nextInt(3);
        }
        return itemTypes;
	}
}
