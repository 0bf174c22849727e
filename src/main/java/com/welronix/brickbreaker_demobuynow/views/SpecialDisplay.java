/*
 * Shows a short-lived popup for a collected special: a scaled glow sprite, the special's image and
 * its name label, all centred horizontally. The constructor builds the three children, then
 * setupNode lays them out using the "game.specials" layout dictionary. Each frame, update advances
 * timeAlive, and that one clock drives every phase in turn: spin-in, sparkles, fade-out, then
 * self-removal and a completion call to gameScene. retarget can slide the whole popup sideways at
 * any point, replacing any slide already in progress.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.brickbreaker_demobuynow.game.Special;
import com.welronix.brickbreaker_demobuynow.object3d.Special3D;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Random;

public class SpecialDisplay extends View {
	private Sprite backgroundGlow, specialImage;
	private Label specialName;
	private GameScene gameScene;

	/**
	 * timeAlive is seconds since creation. sparkleGenerationDelay counts down to the next sparkle
	 * and starts at zero, so the first sparkle appears on the first frame of the sparkle phase.
	 */
	private float timeAlive, sparkleGenerationDelay;
	private Action moveAction;
	private boolean fadeInFinalized;

	private static final float LIFESPAN = 3.0f;
	private static final float FADE_IN_TIME = 0.3f;
	private static final float FADE_OUT_TIME = 0.5f;
	private static final float SPARKLE_GENERATION_INTERVAL = 0.5f;
	private static final float SPARKLE_GENERATION_WIGGLE = 0.5f;

	private static final int BACKGROUND_GLOW_SCALE;
	
	static {
		// The scale is 1 only when the screen is exactly 480 wide and 4 otherwise; setupNode
		// multiplies the glow's width and height by it when centring.
		BACKGROUND_GLOW_SCALE = Director.screenSize.width == 480 ? 1 : 4;		
	}

	public SpecialDisplay(Special special, GameScene gameScene) {
		super();

		this.gameScene = gameScene;
		setInteractionEnabled(false);

		backgroundGlow = new Sprite("powerup_glow.ctx");
		backgroundGlow.setScale(BACKGROUND_GLOW_SCALE);
		addChild(backgroundGlow);

		int specialType = special.getType();
		// The special's type indexes Special3D.textureNames directly, so it must be a valid index
		// into that array.
		specialImage = new Sprite(Special3D.textureNames[specialType]);
		addChild(specialImage);

		specialName = new Label(Special.getSpecialName(specialType));
		addChild(specialName);

		setupNode();
	}

	private void setupNode() {
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("game.specials", true);
		
		specialName.setFont(dict.getFont("font"));
		specialName.sizeToFit(); // size to fit so it is centered when we move it.

		// Centres the glow using its scaled width, e.g. screen 320, glow 60 × 4 = 240, so x = 40.
		backgroundGlow.setX((Director.screenSize.width - backgroundGlow.getWidth() * BACKGROUND_GLOW_SCALE) / 2);

		// The image plus half the label's height is treated as one block, and that block is
		// centred vertically inside the scaled glow height.
		int totalHeight = (int)(specialImage.getHeight() + specialName.getHeight() * 0.5f);

		specialImage.setAnchorPoint(0, 0); // use default anchor when we move stuff around
		specialImage.setPosition(((Director.screenSize.width - specialImage.getWidth()) / 2), (backgroundGlow.getHeight() * BACKGROUND_GLOW_SCALE - totalHeight) / 2);
		specialImage.setAnchorPoint(0.5f, 0.5f); // this is for scaling and rotating

		specialName.setPosition((Director.screenSize.width - specialName.getWidth()) / 2, specialImage.getY() + specialImage.getHeight() / 2 + specialName.getHeight() / 4);
		// The vertical offset of the whole popup comes from the layout's "yadjust".
		setY(dict.getInt("yadjust"));
	}

	@Override
	public boolean needsUpdates() {
		return true;
	}

	@Override
	public void update(float dt) {
		timeAlive += dt;

		// Over the first 0.3 s the ratio climbs from 0 to 1, e.g. at 0.15 s it is 0.5: opacity
		// 0.5, scale 0.5, rotation 1.5π. The rotation sweeps from π towards 2π.
		if (timeAlive < FADE_IN_TIME) {
			float ratio = timeAlive / FADE_IN_TIME;

			specialImage.setOpacity(ratio);
			specialImage.setScale(ratio);
			specialImage.setRotation((1.0f + ratio) * (float)Math.PI);
		} else {
			// The last fade-in frame may stop short of ratio 1, so the final values are snapped
			// once: full size, full opacity and rotation 0, which matches the 2π end of the sweep.
			if (!fadeInFinalized) {
				fadeInFinalized = true;
				specialImage.setScale(1.0f);
				specialImage.setOpacity(1.0f);
				specialImage.setRotation(0.0f);
			}

			// The checks run in a fixed order: removal after 3 s, fade-out from 2.5 s to 3 s,
			// sparkles otherwise, so no sparkles are spawned during the fade-out.
			if (timeAlive > LIFESPAN) {
				removeFromParent();
				gameScene.specialDisplayCompleted(this);
			} else if (timeAlive > LIFESPAN - FADE_OUT_TIME) {
				// For example, at 2.75 s the opacity is 1 − 0.25/0.5 = 0.5.
				setOpacity(1.0f - (timeAlive - (LIFESPAN - FADE_OUT_TIME)) / FADE_OUT_TIME);
			} else if (timeAlive < 1.4292036f) { // sparkles are only generated early in the display's life
				sparkleGenerationDelay -= dt;

				// The loop lets one long frame spawn several sparkles. Each new interval is 0.5 s
				// plus a wiggle in (−0.5, 0.5], so it falls between just above 0 and 1 s.
				while (sparkleGenerationDelay < 0.0f) {
					makeSparkle();
					sparkleGenerationDelay += (1.0f - Random.sharedRandom.nextFloat() * 2.0f) * SPARKLE_GENERATION_WIGGLE + SPARKLE_GENERATION_INTERVAL;
				}
			}
		}

		super.update(dt);
	}
	
	private void makeSparkle() {
		// Sparkles sit on a circle around the image's centre with radius 0.3 × (width + height),
		// jittered by a Gaussian with a spread of 10% of that radius; a 40×40 image gives radius
		// 24 and spread 2.4.
		float length = (specialImage.getHeight() + specialImage.getWidth()) * 0.3f;
		length += Random.sharedRandom.nextGaussian() * length * 0.1f;
		float angle = Random.sharedRandom.nextFloat() * (float)Math.PI * 2.0f;
		float cos = (float)Math.cos(angle), sin = (float)Math.sin(angle);

		Sparkle sparkle = new Sparkle();
		sparkle.setPosition(length * cos + specialImage.getX() + specialImage.getWidth() * 0.5f, length * sin + specialImage.getY() + specialImage.getHeight() * 0.5f);

		addChild(sparkle);
	}

	/**
	 * Any earlier slide is removed first, so two moves never act at once. The new move takes 0.4 s
	 * from the current position to targetX, with all four y control points left at startY.
	 */
	public void retarget(int targetX) {
		if(moveAction != null) {
			removeAction(moveAction);
		}

		int startX = getX(),  startY = getY();
		moveAction = new MoveAction(FADE_IN_TIME + 0.1f, this, new float[][] { { startX, startX, targetX, targetX }, { startY, startY, startY, startY } }, false, false);
		addAction(moveAction);
	}
}
