/*
 * Runs a scene layered over the Director's current scene, with clearing off and no background
 * texture, and popScene always returns false for it. Key, touch and trackball events go to the
 * overlay first. When resendEvents is set and the overlay does not handle an event, the event is
 * passed on to the current scene.
 */
package com.welronix.ui.scene;

import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Scene;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;

public class OverlayScene extends Scene {
	private boolean resendEvents;
	
	public OverlayScene(boolean resendEvents) {
		super("ui.OverlayScene");
		this.resendEvents = resendEvents;
		setupNode();
	}
	
	private void setupNode() {
		clearBits = 0;
		texture = null;
	}
	
	public boolean keyEvent(KeyEvent keyEvent) {
		return super.keyEvent(keyEvent) || (resendEvents && Director.getCurrentScene().keyEvent(keyEvent));
	}
	
	protected void layout() {
		super.layout();
		// Reapplied after the inherited layout, so the overlay keeps no clear bits and no texture
		// whatever layout leaves in those fields.
		setupNode();
	}
	
	protected boolean popScene() {
		return false;
	}
	
	protected void processRemovedTouchedNodes(TouchEvent.Touch[] touches, TouchEvent touchEvent) {
		int count = touches.length;
		for (int i = 0; i < count; i++) {
			TouchEvent.Touch touch = touches[i];
			Node touchedNode = touch.getTouchedNode();
			if (touchedNode != null) {
				// A touched node is kept only if it lies in this overlay, or in the current scene
				// while events are forwarded; any other node is cleared.
				if (!touchedNode.isDescendentOf(this)) {
					if (!resendEvents || !touchedNode.isDescendentOf(Director.getCurrentScene())) {
						touch.setTouchedNode(null);
					}
				}
			}
		}
	}
	
	public void setSendEventsToMainScene(boolean resendEvents) {
		this.resendEvents = resendEvents;
	}
	
	protected boolean shouldProcessTouchEvent(TouchEvent.Touch[] touches, TouchEvent touchEvent) {
		if (super.shouldProcessTouchEvent(touches, touchEvent)) {
			int count = touches.length;
			for (int i = 0; i < count; i++) {
				TouchEvent.Touch touch = touches[i];
				Node touchedNode = touch.getTouchedNode();
				// The event is claimed when the base class accepts it and at least one touch has
				// no node or has a node inside this overlay.
				if (touchedNode == null || touchedNode.isDescendentOf(this)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent touchEvent) {
		return super.touchEvent(touches, touchEvent) || (resendEvents && Director.getCurrentScene().touchEvent(touches, touchEvent));
	}
	
	public boolean trackballEvent(TrackballEvent trackballEvent) {
		return super.trackballEvent(trackballEvent) || (resendEvents && Director.getCurrentScene().trackballEvent(trackballEvent));
	}
}
