/*
 * A sphere that the simulation never advances, because update does nothing; its world bounds are
 * rebuilt only through moved() or after state loading.
 */
package com.welronix.brickbreaker_demobuynow.game.physics;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;

/**
 * A fixed sphere is one with an infinite mass and which
 * never moves.
 */
public class FixedSphere extends Sphere {
	public FixedSphere() {
		super();
		hasInfiniteMass = true;
	}
	
	@Override
	public boolean isFixed() {
		return true;
	}
	
	public FixedSphere(float theRadius) {
		super(theRadius);
		hasInfiniteMass = true;
	}
	
	@Override
	public void update(float dt) {
		// doesn't change
	}
	
	public void moved() {
		recalculateExtremes();
		currentState.invalidateTransformations();
	}
	
	@Override
	public void initWithStateLoader(PLStateLoader loader) throws StateSaverException {
		super.initWithStateLoader(loader);
		recalculateExtremes();
	}
}
