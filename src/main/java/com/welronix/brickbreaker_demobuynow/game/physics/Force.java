package com.welronix.brickbreaker_demobuynow.game.physics;

/**
 * This class helps keep track of forces.
 *
 */
public class Force {
	public Vector3D point;
	public Vector3D directionAndMagnitude;
	public boolean isForceInWorldCoordinates;
	
	/**
	 * It is assumed that this force is in world coordinates.
	 */
	public Force() {
		// The vectors are shared by reference, never copied, so this force and the shared zero
		// vector point to the same object.
		point = Vector3D.ZERO;
		directionAndMagnitude = Vector3D.ZERO;
		isForceInWorldCoordinates = true;
	}
	
	/**
	 * It is assumed that this force is in world coordinates.
	 */
	public Force(Vector3D forceDirectionAndMagnitude) {
		point = Vector3D.ZERO;
		this.directionAndMagnitude = forceDirectionAndMagnitude;
		isForceInWorldCoordinates = true;
	}
	
	/**
	 * It is assumed that this force is in world coordinates.
	 */
	public Force(Vector3D forceDirectionAndMagnitude, Vector3D pointOfApplication) {
		// The passed vectors are stored by reference, so later changes to them change this force.
		this.directionAndMagnitude = forceDirectionAndMagnitude;
		this.point = pointOfApplication;
		isForceInWorldCoordinates = true;
	}
	
	/**
	 * The flag says whether the direction and point are given in world coordinates.
	 */
	public Force(Vector3D forceDirectionAndMagnitude, Vector3D pointOfApplication, boolean isForceInWorldCoordinates) {
		this.directionAndMagnitude = forceDirectionAndMagnitude;
		this.point = pointOfApplication;
		this.isForceInWorldCoordinates = isForceInWorldCoordinates;
	}
}
