/*
 * Mirrors one game Ball as a 3D model node that follows the ball and reacts to what happens to it.
 * The constructor registers the node for the ball's collisions and type changes, then calls
 * ballTypeChanged so a model is loaded before the first update, which reads ballModel.texture.
 * Each update copies the ball's radius, position and visibility into the node, tumbles it about a
 * random unit axis, spawns trails for type 18 and places a flickering fuse sprite for bombs. The
 * fuse sprite lives under the blending sorter rather than under this node, so it is added and
 * removed separately.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.GameRoom;
import com.welronix.brickbreaker_demobuynow.game.PhysicsBrick;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.brickbreaker_demobuynow.util.Sound;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.system.Image;
import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.Texture2D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.objects.Model;
import com.welronix.util.Random;

public class Ball3D extends Object3D implements GameRoom.CollisionListener, Ball.Listener {

	private String normalTexture;
	private boolean tumble;
	private float spinX, spinY, spinZ;
	private Model ballModel;
	private boolean isBomb;
	private Room3D room;
	private Sprite3D fuseGlow;
	private Object3D blendedGroup;
	private float timeSinceBallTrailSpawn;
	private BlendingSorter blendingSorter;
	private Ball ball;

	/**
	 * Set once per class load: true when the renderer name is null or lacks the "Q3Dimension
	 * MSM7500" prefix, and only then does type 16 use ball_huge.cmdl.
	 */
	private static final boolean useHugeModel;
	private static final float FUSE_X = 0.8458244f;
	private static final float FUSE_Y = 1.862955f;
	private static final float BALL_TRAIL_SPAWN_INTERVAL = 0.5f;
	static {
		String rendererName = Director.getRendererName();
		useHugeModel = rendererName == null || !rendererName.startsWith("Q3Dimension MSM7500");
	}

	public Ball3D(Ball boundBall, GameRoom room, Room3D room3D, String ballTexture) {
		// Takes the blending sorter and blended group from room3D.
		this(boundBall, room, room3D, ballTexture, room3D.getBlendingSorter(), room3D.getBlendedThings());
	}

	public Ball3D(Ball boundBall, GameRoom room, Room3D room3D, String ballTexture, BlendingSorter blendingSorter,
			Object3D blendedGroup) {
		this.ball = boundBall;
		this.normalTexture = ballTexture;
		this.room = room3D;
		this.blendingSorter = blendingSorter;
		this.blendedGroup = blendedGroup;
		// With a null room no collision listener is registered, so collided never runs and a bomb
		// never explodes.
		if (room != null) {
			room.addCollisionListener(boundBall, GameRoom.ANY_OBJECT, this);
		}
		this.ball.addListener(this);

		// Set the ball's model, whatever it is.
		ballTypeChanged(ball);

		randomizeSpinDirection();
	}

	/**
	 * Each component comes from nextFloat, so the axis always points into the positive octant and
	 * is scaled to unit length.
	 */
	private void randomizeSpinDirection() {
		// pick a random direction for the ball to spin.
		spinX = Random.sharedRandom.nextFloat();
		spinY = Random.sharedRandom.nextFloat();
		spinZ = Random.sharedRandom.nextFloat();
		// normalize the spin vector
		float oneOverMagnitude = 1 / (float) Math.sqrt(spinX * spinX + spinY * spinY + spinZ * spinZ);
		spinX *= oneOverMagnitude;
		spinY *= oneOverMagnitude;
		spinZ *= oneOverMagnitude;
	}

	public boolean needsUpdates() {
		return true;
	}

	public void update(float dt) {

		// Trail balls periodically leave a trail behind them.
		if (ball.getSpecialType() == 18) {
			// The timer runs only while z > -2 and restarts outside that range. With dt 0.2 the
			// third frame reaches 0.6 ≥ 0.5, spawns a trail and resets to 0.
			if (ball.currentState.position.z > -2) {
				timeSinceBallTrailSpawn += dt;

				if (timeSinceBallTrailSpawn >= BALL_TRAIL_SPAWN_INTERVAL) {

					// The trail is given the texture of whichever model is loaded now.
					blendedGroup.addChild(new BallTrail(ball, room, ballModel.texture));
					timeSinceBallTrailSpawn = 0;
				}
			} else {
				timeSinceBallTrailSpawn = 0;
			}
		}

		float radius = ball.getRadius();
		if (getScaleX() != radius) {
		}
		setScale(radius);
		Vector3D position = ball.currentState.position;
		setPosition(position.x, position.y, position.z);

		if (tumble) {
			// The angle grows with speed: speed 4 and dt 0.05 give 0.1 radians about the spin
			// axis.
			rotateRad(ball.currentState.velocity.getMagnitude() * dt * 0.5f, spinX, spinY, spinZ);
		}

		if (fuseGlow != null) {
			if (!isBomb) {
				fuseGlow.removeFromParent();
				fuseGlow = null;
			} else {
				// Offsets the glow by FUSE_X times t[0..2] plus FUSE_Y times t[4..6], so the
				// offset turns with the node's transform.
				float tx = t[0] * FUSE_X + t[4] * FUSE_Y;
				float ty = t[1] * FUSE_X + t[5] * FUSE_Y;
				float tz = t[2] * FUSE_X + t[6] * FUSE_Y;
				fuseGlow.setPosition(position.x + tx, position.y + ty, position.z + tz);
				// The size is redrawn each frame to flicker. For radius 1 it falls between 0.25
				// and 0.75.
				float size = 0.5f * radius * (Random.sharedRandom.nextFloat() + 0.5f);
				fuseGlow.setSize(size, size);
			}
		}
		visible = ball.visible;
	}

	/**
	 * Only a bomb hitting a PhysicsBrick explodes. Clearing isBomb makes the next update remove
	 * the fuse glow, and type 15 picks a new spin axis on any hit.
	 */
	public void collided(PhysicsObject myBall, PhysicsObject other) {
		// Figure out if a bomb just exploded.
		int specialType = ball.getSpecialType();
		if (isBomb && (other instanceof PhysicsBrick)) {
			room.makeExplosion(myBall.currentState.position.x, myBall.currentState.position.y,
					myBall.currentState.position.z, 10);
			SoundManager.play("explosion_primary.ogg");
			Sound.vibrate();
			isBomb = false;
		} else if (specialType == 15) {
			// It hit something, so randomize the direction it's spinning in.
			randomizeSpinDirection();
		}
	}

	/**
	 * The previous model is detached before the new one is added, so the node holds one model at a
	 * time.
	 */
	private void changeModel(String modelName, String texture) {
		if (ballModel != null) {
			ballModel.removeFromParent();
		}
		ballModel = Model.getModelNamed(modelName);
		addChild(ballModel);
		ballModel.texture = (Texture2D) Image.getImage(texture).getNativeObject();
	}

	/**
	 * The default case restores isBomb if it was set before, so a change to an unlisted type keeps
	 * a pending bomb. The final isBomb then decides whether the fuse sprite is created or removed.
	 */
	public void ballTypeChanged(Ball ball) {
		boolean wasBomb = isBomb;
		isBomb = false;
		switch (ball.getSpecialType()) {
		case 12:
		case 19:
			isBomb = true;
			changeModel("ball_bomb.cmdl", "ball_bomb.ctx");
			setTumble(true);
			break;
		case 13:
			changeModel("ball_cannon.cmdl", "ball_cannon.ctx");
			setTumble(false);
			break;
		case 14:
			changeModel("ball_gravity.cmdl", "ball_gravity.ctx");
			setTumble(true);
			break;
		case 15:
			changeModel("ball_gravity.cmdl", "ball_crazy.ctx");
			setTumble(true);
			break;
		case 16:
			changeModel(useHugeModel ? "ball_huge.cmdl" : "ball_normal.cmdl", normalTexture);
			setTumble(false);
			break;
		case 18:
			changeModel("ball_normal.cmdl", normalTexture);
			setTumble(false);
			break;
		default:
			if (wasBomb) {
				isBomb = true;
			}
			changeModel("ball_normal.cmdl", normalTexture);
			setTumble(false);
			break;
		}

		if (isBomb && fuseGlow == null) {
			fuseGlow = new Sprite3D();
			fuseGlow.setAtlas(TextureAtlas.getAtlasNamed("particles.atlas"));
			fuseGlow.setImageName("ball_bomb_fuse.png");
			blendingSorter.addChild(fuseGlow);
		} else if (!isBomb && fuseGlow != null) {
			fuseGlow.removeFromParent();
			fuseGlow = null;
		}
	}

	/**
	 * The fuse sprite hangs under the blending sorter, so removing this node alone would leave it
	 * in the scene.
	 */
	public void ballRemoved(Ball ball) {
		if (fuseGlow != null) {
			fuseGlow.removeFromParent();
			fuseGlow = null;
		}
		removeFromParent();
	}

	public Ball getBall() {
		return ball;
	}

	/**
	 * Switching tumble off resets the rotation so the model drops back to its unrotated pose.
	 */
	private void setTumble(boolean tumble) {
		if (!tumble) {
			resetRotation();
		}
		this.tumble = tumble;
	}

}
