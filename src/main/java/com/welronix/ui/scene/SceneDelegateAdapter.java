/*
 * Every handler returns false, so no event is consumed here and each one goes on to its next
 * receiver; a subclass overrides only the callbacks it uses.
 */
package com.welronix.ui.scene;

import com.welronix.ui.Scene;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;

/**
 * A SceneDelegate that consumes nothing and does nothing; subclasses override what they need.
 */
public class SceneDelegateAdapter implements SceneDelegate {
	public boolean touchEvent(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean touchDown(Scene scene, TouchEvent.Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean keyEvent(Scene scene, KeyEvent event) {
		return false;
	}

	public boolean escapePressed(Scene scene, KeyEvent event) {
		return false;
	}

	public boolean unhandledEscapePressed(Scene scene, KeyEvent event) {
		return false;
	}

	public boolean trackballEvent(Scene scene, TrackballEvent event) {
		return false;
	}

	/**
	 * Called every frame with the scene; it is empty here, so an override needs no call to super.
	 */
	public void update(Scene scene, float dt) {
	}
}
