/*
 * Receives SoundPool load callbacks and wakes the SoundEffect waiting in load for that sample,
 * using the table passed to setSoundAssignments.
 */
package com.welronix.brickbreaker_demobuynow.util;

import android.media.SoundPool;

import java.util.Hashtable;

class SoundLoadListener implements SoundPool.OnLoadCompleteListener, Sound.SoundEffect.SoundLoadListenerInterface {
	Hashtable<Integer, Sound.SoundEffect> soundAssignments;

	/**
	 * Reads the table under the lock load holds while recording ids, then sets loaded and notifies
	 * on the effect's monitor.
	 */
	public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		Sound.SoundEffect e;
		synchronized (soundAssignments) {
			e = soundAssignments.get(sampleId);
		}
		if (e == null)
			System.err.println("Unable to get sound id: " + sampleId);
		else {
			synchronized (e) {
				e.loaded = true;
				e.notifyAll();
			}
		}
	}

	public void setSoundAssignments(Hashtable<Integer, Sound.SoundEffect> sa) {
		soundAssignments = sa;
	}
}
