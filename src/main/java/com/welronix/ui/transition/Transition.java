package com.welronix.ui.transition;

import com.welronix.ui.Scene;

import javax.microedition.khronos.opengles.GL10;

/**
 * A timed scene switch. The Director calls setOutScene then setInScene when the switch starts,
 * then update, the shouldUpdate* checks and render (instead of the scene) every frame until
 * isDone.
 */
public abstract class Transition {
	protected Scene inScene, outScene;
	protected boolean done;
	protected float duration;
	protected float elapsed;

	public Transition(float duration) {
		this.duration = duration;
	}

	public void update(float dt) {
		elapsed += dt;
		if (elapsed >= duration)
			done = true;
	}

	/** Progress 0..1. */
	protected float getProgress() {
		return duration <= 0 ? 1 : Math.min(1, elapsed / duration);
	}

	public boolean shouldUpdateOutScene() {
		return false;
	}

	public boolean shouldUpdateInScene() {
		return true;
	}

	public void render(GL10 gl) {
		inScene.render(gl);
	}

	public void setOutScene(Scene scene) {
		outScene = scene;
	}

	public void setInScene(Scene scene) {
		inScene = scene;
	}

	public boolean isDone() {
		return done;
	}
}
