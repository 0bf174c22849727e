package com.welronix.brickbreaker_demobuynow.game.physics;

/**
 * Implementations write into both result vectors, so pass two distinct ones.
 */
public interface LineClipper {
	
	/**
	 * Clip the line through l1 and l2 against this object, and store the intersection points into resultA and resultB.
	 * @return true if the line was clipped
	 */
	public boolean clipLine(Vector3D l1, Vector3D l2, Vector3D resultA, Vector3D resultB);
}
