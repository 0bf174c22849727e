/*
 * Wraps a Level as the play space and fixes the room's dimensions; bricks and ambient elements
 * come straight from the level, and only the level is persisted.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.IterableVector;

import java.util.Vector;

public class Room implements PLSavable {
    public static final float ROOM_WIDTH = 16;
    public static final float ROOM_HEIGHT = 12;
    public static final float ROOM_DEPTH = 16;
    
    public static final float BRICK_PADDLE_SPACING = 3;
    /**
     * Depth left for bricks once the paddle gap is taken off: 16 - 3 = 13.
     */
    public static final float BRICK_AREA_DEPTH = ROOM_DEPTH - BRICK_PADDLE_SPACING;
    
	protected Level level;
	
	public Room() {
	}
	
	public Room(Level level) {
		this.level = level;
	}
	
	public Level getLevel() {
		return level;
	}
	
	public IterableVector getBricks() {
		return level.getBricks();
	}
	
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		level = (Level)loader.getObject("level", true);
	}
	
	public void saveState(PLStateSaver saver) {
		saver.set("level", level);
	}
	
	public Vector getAmbientElements() {
		return level.getAmbientElements();
	}
}
