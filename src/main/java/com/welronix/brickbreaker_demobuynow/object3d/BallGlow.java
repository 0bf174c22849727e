/*
 * Draws a translucent stroke circle behind each visible ball that is not type 12 or 19, taking
 * balls from the room's live list first and then its dead list. Sprites come from a pool that only
 * grows and are reused by index. lastUsed counts how many are attached to the blending sorter, and
 * update attaches or detaches only the difference. The static helpers compute the same depth-based
 * opacity and size for callers outside this class.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.GameRoom;
import com.welronix.ui.TextureAtlas;

import java.util.Vector;

/**
 * This class is responsible for drawing a glow circle behind each visible ball that is not a bomb.
 * 
 */
public class BallGlow {

	/**
	 * Stroke colors. The color components are multiplied by the opacity times 255; the last component is filled in
	 * with the opacity by getBallColors.
	 * 
	 */
	private static final float[] SPECIAL_STROKE_COLOR = { 1, 1, 0, 0 };
	private static final float[] NORMAL_STROKE_COLOR = { 0, 0, 0, 0 };
	private GameRoom room;
	/**
	 * Grows only, so sprites made for a crowded frame are kept for reuse.
	 */
	private Vector sprites = new Vector();
	private int lastUsed;
	private BlendingSorter sorter;

	public BallGlow(GameRoom room, BlendingSorter sortedBlendedThings) {
		sorter = sortedBlendedThings;
		this.room = room;
	}

	public boolean needsUpdates() {
		return true;
	}

	public void update(float dt) {
		Vector balls = room.getBalls();
		// Dead balls continue from the index where live balls stopped.
		int usedIndex = addGlowToBalls(dt, 0, balls);
		usedIndex = addGlowToBalls(dt, usedIndex, room.getDeadBalls());

		// Only the change is applied: if lastUsed is 3 and usedIndex is 1, sprites 1 and 2 are
		// removed.
		if (usedIndex > lastUsed) {
			for (int i = lastUsed; i < usedIndex; i++) {
				sorter.addChild((Sprite3D) sprites.elementAt(i));
			}
		} else {
			for (int i = usedIndex; i < lastUsed; i++) {
				sorter.removeChild((Sprite3D) sprites.elementAt(i));
			}
		}
		lastUsed = usedIndex;
	}

	/**
	 * Returns the next free pool index after the glows placed for these balls.
	 */
	private int addGlowToBalls(float dt, int usedIndex, Vector balls) {
		int count = balls.size();
		for (int i = 0; i < count; i++) {
			Ball ball = (Ball) balls.elementAt(i);
			int ballSpecial = ball.getSpecialType();
			// Bombs get no glow.
			if (ballSpecial == 12 || ballSpecial == 19 || !ball.visible)
				continue;
			float x = ball.currentState.position.x;
			float y = ball.currentState.position.y;
			float z = ball.currentState.position.z;
			if (sprites.size() <= usedIndex) {
				makeSprite();
			}
			Sprite3D glow = (Sprite3D) sprites.elementAt(usedIndex);
			usedIndex++;
			glow.setPosition(x, y, z);
			float size = ball.getRadius() * 2;
			// Type 16 uses a fixed base size instead of the ball's diameter.
			if (ballSpecial == 16) {
				size = 0.4f;
			}
			float opacity;
			float newSize;
			if (ball.currentState.position.z > -5) {
				// percent is 0 at z = -5, 0.5 at z = -3.5 and 1 at z = -2, clamped to 1 above
				// that. Opacity rises only while velocity.z > 0, and the size factor runs from
				// 1.075 to 1.2.
				float percent = 1 - (ball.currentState.position.z + 2) / -3;
				if (percent > 1)
					percent = 1;
				if (ball.currentState.velocity.z > 0) {
					opacity = 0.5f + (0.5f * percent);
				} else {
					opacity = 0.5f;
				}

				newSize = size * (1.075f + (0.125f * percent));
			} else {
				newSize = size * 1.075f;
				opacity = 0.5f;
			}

			float[] colors = getBallColors(ball);
			float r = colors[0];
			float g = colors[1];
			float b = colors[2];
			float alpha = opacity * 255;
			// Colour is premultiplied by alpha. The byte cast keeps the low 8 bits, so 255 becomes
			// -1 (bits 0xFF) and opacity 0.5 gives 127.
			glow.setColor(((byte) (r * alpha)), ((byte) (g * alpha)), ((byte) (b * alpha)), (byte) alpha);
			glow.setSize(newSize, newSize);
		}
		return usedIndex;
	}
	
	/**
	 * Returns one of the two static arrays itself, not a copy.
	 */
	private static float[] getBallColorsNoOpacity(Ball ball) {
		float[] strokeColor;
		switch (ball.getSpecialType()) {
		case 12:
		case 13:
		case 14:
		case 15:
		case 18:
			strokeColor = SPECIAL_STROKE_COLOR;
			break;
		default:
			strokeColor = NORMAL_STROKE_COLOR;
		}
		return strokeColor;
	}
	
	public static float[] getBallColors(Ball ball) {
		float[] result = getBallColorsNoOpacity(ball);
		float opacity;
		if (ball.currentState.position.z > -5) {
			float percent = 1 - (ball.currentState.position.z + 2) / -3;
			if (percent > 1)
				percent = 1;
			if (ball.currentState.velocity.z > 0) {
				opacity = 0.5f + (0.5f * percent);
			} else {
				opacity = 0.5f;
			}
		} else {
			opacity = 0.5f;
		}
		
		// The opacity is stored in the shared static array, so it replaces the value from the
		// previous call for the same colour.
		result[3] = opacity;
		
		return result;
	}
	
	public static float getStrokeSize(Ball ball) {
		float size = ball.getRadius() * 2;
		float newSize;
		if (ball.currentState.position.z > -5) {
			// percent is not clamped here: at z = -1 it is 4/3, giving a factor of about 1.242.
			float percent = 1 - (ball.currentState.position.z + 2) / -3;
			newSize = size * (0.125f * percent + 1.075f);
		} else {
			newSize = size * 1.075f;
		}
		return newSize;
	}

	/**
	 * New sprites go into the pool unattached, and update adds them to the sorter.
	 */
	private void makeSprite() {
		Sprite3D sprite = new Sprite3D();
		sprite.setAtlas(TextureAtlas.getAtlasNamed("particles.atlas"));
		sprite.setImageName("strokecircle.png");
		sprites.addElement(sprite);
	}
}
