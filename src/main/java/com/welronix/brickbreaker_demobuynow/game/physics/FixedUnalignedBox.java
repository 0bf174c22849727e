/*
 * A box of any orientation that the simulation never advances; update does nothing, and bounds are
 * rebuilt only through moved() or after state loading.
 */
package com.welronix.brickbreaker_demobuynow.game.physics;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;

public class FixedUnalignedBox extends Box {
	/**
	 * Sets neither hasInfiniteMass nor affectedByGravity here; only the sized constructor does.
	 */
	public FixedUnalignedBox() {
		super();
	}
	
	public FixedUnalignedBox(float width, float height, float depth) {
		super(width, height, depth);
		hasInfiniteMass = true;
		affectedByGravity = false;
	}
	
	@Override
	public boolean isFixed() {
		return true;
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
