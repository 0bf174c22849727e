/*
 * Bundles four laser beams that share one game and combo, and opens the combo on creation. finish
 * closes the combo and then tells each listener the group stopped. Saving stores the combo and the
 * beam array, and loading rejects an array of any other length.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLSavable;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;

import java.util.Vector;

public class LaserBeamGroup implements PLSavable {

	public interface Listener {
		public void stopped(LaserBeamGroup group);
	}
	
	/**
	 * Final array whose slots loading replaces in place.
	 */
	public final LaserBeam[] beams = new LaserBeam[4];
	private Combo combo;
	private Vector listeners = new Vector();
	
	public LaserBeamGroup(Game game, Combo combo) {
		this.combo = combo;
		if (combo != null)
			combo.open(this);
		for (int i = 0; i < beams.length; i++) {
			beams[i] = new LaserBeam(game, combo);
		}
	}
	
	public void finish() {
		// The combo is closed before the listeners run, so they see it already closed.
		combo.close(this);
    	// count is read once, so listeners added during a callback are not called.
    	int count = listeners.size();
    	for (int i = 0; i < count; i++) {
    		Listener listener = (Listener)listeners.elementAt(i);
    		listener.stopped(this);
    	}
	}
	
	public void addListener(Listener listener) {
		listeners.addElement(listener);
	}
	
	public void removeListener(Listener listener) {
		listeners.removeElement(listener);
	}
	
	public void saveState(PLStateSaver saver) {
		saver.set("combo", combo);
		saver.set("beams", beams);
	}

	public void initWithStateLoader(PLStateLoader loader)
			throws StateSaverException {
		combo = (Combo)loader.getObject("combo", true);
		Object[] array = loader.getArray("beams", true);
		if (array.length != beams.length)
			throw new StateSaverException("wrong number of beams in laser group.");
		for (int i = 0; i < beams.length; i++) {
			beams[i] = (LaserBeam)array[i];
		}
	}
}
