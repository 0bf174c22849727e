package com.welronix.ui.scene;

import com.welronix.ui.Scene;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;

/**
 * A scene-level observer: it sees input before the scene's views and is updated every frame
 * with the scene. Returning true consumes the event.
 */
public interface SceneDelegate {
	boolean touchEvent(Scene scene, TouchEvent.Touch[] touches, TouchEvent event);
	/** Touch-down only, after touchEvent. */
	boolean touchDown(Scene scene, TouchEvent.Touch[] touches, TouchEvent event);
	boolean keyEvent(Scene scene, KeyEvent event);
	/** The back key, before the focused view and the scene. */
	boolean escapePressed(Scene scene, KeyEvent event);
	/** The back key that nothing else consumed, before the scene pops. */
	boolean unhandledEscapePressed(Scene scene, KeyEvent event);
	boolean trackballEvent(Scene scene, TrackballEvent event);
	void update(Scene scene, float dt);
}
