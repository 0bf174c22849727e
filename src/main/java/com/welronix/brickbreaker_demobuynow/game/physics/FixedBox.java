package com.welronix.brickbreaker_demobuynow.game.physics;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;

/**
 * FixedBox is a box that can not be moved.  Its mass is treated as infinite and it reports that it is fixed.
 */
public class FixedBox extends AxisAlignedBox {

	public FixedBox() {
		this(1, 1, 1);
	}

	public FixedBox(float width, float height, float depth) {
		super(width, height, depth);
		hasInfiniteMass = true;
		affectedByGravity = false;
	}

	public void recalculateExtremes() {
		// Half extents are used directly without rotating the vertices, so these bounds assume the
		// box is unrotated.
		minX = (currentState.position.x - sizex);
		maxX = (currentState.position.x + sizex);
		minY = (currentState.position.y - sizey);
		maxY = (currentState.position.y + sizey);
		minZ = (currentState.position.z - sizez);
		maxZ = (currentState.position.z + sizez);
	}

	public boolean isFixed() {
		return true;
	}

	/**
	 * Empty, so a fixed box never integrates motion.
	 */
	public void update(float dt) {
	}

	public void moved() {
		recalculateExtremes();
		// Cached transforms are stale after an outside position change.
		currentState.invalidateTransformations();
	}

	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		// The loaded position needs fresh bounds.
		recalculateExtremes();
	}
}
