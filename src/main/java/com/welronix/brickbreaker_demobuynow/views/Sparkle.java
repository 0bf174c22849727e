/*
 * Draws one sparkle texture centred on its anchor and animates it in update. phase drives a sine
 * fade and a size pulse while rotation grows steadily, and the view removes itself from its parent
 * once phase passes π.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.system.Image;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View;
import com.welronix.util.Random;

/**
 * A spinning, pulsing sparkle particle that removes itself when its phase runs out
 *
 */
public final class Sparkle extends View {
	/**
	 * Phase runs from 0 to π at PHASE_SPEED*rate per second, so a sparkle lives π/(2*rate)
	 * seconds, which is LIFESPAN/rate, about 1.57 s at rate 1.
	 */
	public static final float LIFESPAN = (float)(Math.PI/2.0f);
	public static final float PHASE_SPEED = 2.0f;
	private static final float SPIN_SPEED = 6.0f;
	
	private float rate;
	private float rotation;
	private float baseScale;
	private float phase;
	
	public Sparkle() {
		this(1.0f);
	}
	
	public Sparkle(float rate) {
		this.rate = rate;
		this.texture = (Texture2D)Image.getImage("powerup_sparkle.ctx").getNativeObject();
		this.rotation = Random.sharedRandom.nextFloat();
		this.baseScale = (Random.sharedRandom.nextFloat() * 0.4f) + 0.3f;
		this.phase = 0;
		this.setAnchorPoint(0.5f, 0.5f);
		setInteractionEnabled(false);
		setSize(this.texture.getWidth(), this.texture.getHeight());
	}
	
	/**
	 * Always true, so the sparkle itself ends its updates by removing itself.
	 */
	public boolean needsUpdates() {
		return true;
	}
	
	public void update(float dt) {
		this.phase += PHASE_SPEED*dt*this.rate;
		if (this.phase > Math.PI) {
			this.removeFromParent();
			return;
		}
		// sin(phase) rises from 0 to 1 at π/2 and falls back to 0. It gives the opacity and adds
		// up to 1 to the scale on top of baseScale.
		float alpha = (float)Math.sin(this.phase);
		this.setOpacity(alpha);
		this.setScale(this.baseScale + alpha);
		this.rotation = this.rotation + SPIN_SPEED * dt;
		this.setRotation(this.rotation);
	}
	
}
