package com.welronix.ui.scene;

import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.node.Sprite;

/**
 * The engine's start-up splash (style "ui.SplashScene": an optional centred "image" and a
 * "duration" in seconds, 2 by default). When the time is up it runs onFinished once, as a
 * main-thread task, so the runnable may block or replace this scene.
 */
public class SplashScene extends Scene {
	private Runnable onFinished;
	private float remaining;

	public SplashScene(Runnable onFinished) {
		super("ui.SplashScene");
		this.onFinished = onFinished;
		LayoutDictionary style = Layout.getDefaultProperties().getChildDictionary("ui.SplashScene", true);
		remaining = style.getFloat("duration", 2);
		Image image = style.getImage("image");
		if (image != null) {
			Sprite logo = new Sprite(image);
			logo.setPosition((getWidth() - logo.getWidth()) / 2, (getHeight() - logo.getHeight()) / 2);
			addChild(logo);
		}
	}

	protected boolean needsUpdates() {
		return onFinished != null;
	}

	public void update(float dt) {
		super.update(dt);
		remaining -= dt;
		if (remaining <= 0 && onFinished != null) {
			Director.runOnMainThread(onFinished);
			onFinished = null;
		}
	}
}
