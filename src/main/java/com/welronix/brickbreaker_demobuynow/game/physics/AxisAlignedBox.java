package com.welronix.brickbreaker_demobuynow.game.physics;

/**
 * A box aligned with the world axes, with infinite mass and
 * unaffected by gravity.  Its extremes are taken directly
 * from its position and sizes.
 */
public class AxisAlignedBox extends Box {
	public AxisAlignedBox(float x, float y, float z) {
		super(x, y, z);
		hasInfiniteMass = true;
		affectedByGravity = false;
	}		
	
	@Override
	public void recalculateExtremes() {
		// Sizes act as half-extents: position x = 5 with sizex = 1 spans 4 to 6.
		minX = currentState.position.x - sizex;
		maxX = currentState.position.x + sizex;

		minY = currentState.position.y - sizey;
		maxY = currentState.position.y + sizey;

		minZ = currentState.position.z - sizez;
		maxZ = currentState.position.z + sizez;
	}
}
