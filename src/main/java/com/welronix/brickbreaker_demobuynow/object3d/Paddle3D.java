/*
 * Draws the game paddle in 3D and keeps it in step with a game Paddle on every update. The
 * constructor loads the models, reticle textures and remaining-special displayers. It also
 * registers a ball collision listener that flashes a region of the force field, and subscribes to
 * the Paddle's events. Each update copies the paddle's position and scale, swaps the model,
 * reticle and displayer when the special type changes, and brings back a broken force field.
 * Listener callbacks and shatterForceField handle catch marks, missiles, smoke and shards.
 * Translucent parts sit under blendedGroup, and when paddle is null, update stops after
 * super.update.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.GameRoom;
import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.brickbreaker_demobuynow.game.SpikeBall;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.system.Image;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.Texture2D;
import com.welronix.ui.TextureAtlas;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.objects.Group3D;
import com.welronix.ui.objects.Model;
import com.welronix.ui.objects.Rectangle;
import com.welronix.util.Random;

import java.util.Vector;

public class Paddle3D extends Object3D implements Paddle.Listener {
	private ForceField forceField;
	private Model paddleModel;
	private Model paddleCatchModel;
	private Model paddleLaserModel;
	private Model paddleShotgunModel;
	private Model paddleMissileModel;
	private Texture2D laserReticle;
	private Texture2D missileReticle;
	private Texture2D shotgunReticle;
	private Texture2D reverseReticle;
	private Rectangle reticleRectangle;
	private Group3D blendedGroup;
	private Model activeModel;
	private Paddle paddle; // can be null
	/**
	 * Starts at 0, the plain type, so the first changePaddleType(0) call changes nothing.
	 */
	private int lastPaddleType;
	/**
	 * Countdown in seconds until the next idle laser particle; it only runs while the laser
	 * special is active.
	 */
	private float timeToNextIdleParticleSpawn;
	private BarSpecialRemainingDisplayer laserSpecialDisplayer;
	private BarSpecialRemainingDisplayer reverseSpecialDisplayer;
	private DotSpecialRemainingDisplayer shotgunSpecialDisplayer;
	private DotSpecialRemainingDisplayer catchSpecialDisplayer;
	/**
	 * Displayer currently attached to blendedGroup, or null; it is cast to Object3D on attach and
	 * detach, so every implementation must be an Object3D.
	 */
	private SpecialRemainingDisplayer specialDisplayer;
	private Group3D missileGroup;
	/**
	 * Four missile models, one per entry of Paddle.missilePositions; index i is shown when the
	 * special remaining is at least 4 - i.
	 */
	private Model missiles[];
	private boolean hadCaughtBalls;
	/**
	 * First pair of catch marks, reused for the first caught ball; later balls get extra pairs
	 * created in ballCaught.
	 */
	private CatchMark catchLeft, catchRight;
	private Group3D catchDisplayGroup;
	/**
	 * Last catch state pushed to the marks, so update only loops over them when the state flips.
	 */
	private boolean wasCatchingBalls;
	/**
	 * Logical shown state: it is cleared as soon as a fade-out starts, while the group stays
	 * attached until the fade ends.
	 */
	private boolean catchDisplayGroupAdded;
	private Room3D room3D;
	
	private static final String DOT_OFF = "paddle_nodes_empty.png";
	private static final String DOT_SHOTGUN_ON = "paddle_nodes_shotgun.png";
	private static final float SHOTGUN_DOT_SPACE = 0.32f;
	private static final float SHOTGUN_DOT_Y = 1.6f;
	private static final TextureAtlas shotgunDotAtlas = new TextureAtlas(makeVector(new Object[]{
			DOT_OFF,
			DOT_SHOTGUN_ON
	}), 3);
	
	private static final String DOT_CATCH_ON = "paddle_nodes_catch.png";
	private static final float CATCH_DOT_SPACE = 0.45f;
	private static final float CATCH_DOT_Y = 1.55f;
	private static final TextureAtlas catchDotAtlas = new TextureAtlas(makeVector(new Object[]{
			DOT_OFF,
			DOT_CATCH_ON
	}), 3);
	
	private static final Texture2D laserBarFillTexture = (Texture2D) Image.getImage("laser_time_fill.ctx").getNativeObject();
	private static final Texture2D barBackTexture = (Texture2D) Image.getImage("laser_time_back.ctx").getNativeObject();
	private static final Texture2D reverseBarFillTexture = (Texture2D) Image.getImage("reverse_time_fill.ctx").getNativeObject();
	private static final float LASER_RETICLE_SCALE = 1.5f;
	private static final float MISSILE_RETICLE_SCALE = 1.5f;
	private static final float SHOTGUN_RETICLE_SCALE = 1.5f;
	private static final float REVERSE_RETICLE_SCALE = 2.5f;
	private static final float LASER_BAR_WIDTH = 2.43f;
	private static final float REVERSE_BAR_WIDTH = 3.3f;

	/**
	 * Copies the array into a Vector in the same order, because the TextureAtlas constructor takes
	 * a Vector.
	 */
	private static final Vector makeVector(Object[] o) {
		Vector v = new Vector(o.length);
		for (int i = 0; i < o.length; i++)
			v.addElement(o[i]);
		return v;
	}
	
	public boolean needsUpdates() {
		return true;
	}
	
	public Paddle3D(GameRoom room, Room3D room3D) {
		laserSpecialDisplayer = new BarSpecialRemainingDisplayer(LASER_BAR_WIDTH, laserBarFillTexture, barBackTexture);
		reverseSpecialDisplayer = new BarSpecialRemainingDisplayer(REVERSE_BAR_WIDTH, reverseBarFillTexture, barBackTexture);
		shotgunSpecialDisplayer = new DotSpecialRemainingDisplayer(shotgunDotAtlas, DOT_SHOTGUN_ON, DOT_OFF, SHOTGUN_DOT_Y, SHOTGUN_DOT_SPACE);
		catchSpecialDisplayer = new DotSpecialRemainingDisplayer(catchDotAtlas, DOT_CATCH_ON, DOT_OFF, CATCH_DOT_Y, CATCH_DOT_SPACE);
		missileGroup = new Group3D();
		// Sized to match the four entries of Paddle.missilePositions read in the loop below.
		missiles = new Model[4];
		// Children of this group render with blending on and depth writes off, which suits the
		// translucent field, reticle, displayers and catch marks.
		blendedGroup = new Group3D(new OpenGLState(new OpenGLState.Changer[] {
				new OpenGLState.BlendingChanger(true),
				new OpenGLState.DepthMaskChanger(false)
		}));
		forceField = new ForceField();
		paddleModel = Model.getModelNamed("paddle.cmdl");
		paddleCatchModel = Model.getModelNamed("paddle_catch.cmdl");
		paddleLaserModel = Model.getModelNamed("paddle_laser.cmdl");
		paddleShotgunModel = Model.getModelNamed("paddle_shotgun.cmdl");
		paddleMissileModel = Model.getModelNamed("paddle_missile.cmdl");
		paddleModel.texture = (Texture2D) Image.getImage("paddle_plain.ctx").getNativeObject();
		// The catch model reuses the plain paddle texture instead of loading its own.
		paddleCatchModel.texture = paddleModel.texture;
		paddleLaserModel.texture = (Texture2D) Image.getImage("paddle_laser.ctx").getNativeObject();
		paddleShotgunModel.texture = (Texture2D) Image.getImage("paddle_shotgun.ctx").getNativeObject();
		paddleMissileModel.texture = (Texture2D) Image.getImage("paddle_missile.ctx").getNativeObject();
		for (int i = 0; i < missiles.length; i++) {
			missiles[i] = Model.getModelNamed("missile.cmdl");
			missiles[i].setPosition(Paddle.missilePositions[i].x, Paddle.missilePositions[i].y, Paddle.missilePositions[i].z);
			missiles[i].texture = paddleMissileModel.texture;
		}
		laserReticle = (Texture2D) Image.getImage("paddle_reticle_laser.ctx").getNativeObject();
		missileReticle = (Texture2D) Image.getImage("paddle_reticle_missile.ctx").getNativeObject();
		shotgunReticle = (Texture2D) Image.getImage("paddle_reticle_shotgun.ctx").getNativeObject();
		reverseReticle = (Texture2D) Image.getImage("paddle_reverse.ctx").getNativeObject();
		reticleRectangle = new Rectangle(1, 1);
		
		addChild(paddleModel);
		activeModel = paddleModel;
		if (room != null) {
			paddle = room.getPaddle();
			
			// Maps the ball's offset from the paddle centre into a 3x3 grid and flashes that
			// region. Halving width and height maps the paddle edges to plus or minus 1, and 0.5
			// splits each axis into thirds. For example, px = 0.4 * width gives normalizedX = 0.8
			// (> 0.5); with py = 0, normalizedY = 0, so wallType = 2. Codes: 0 centre, 1 +y, 3 -y,
			// 2 +x, 4 -x, 6 +x+y, 7 +x-y, 5 -x+y, 8 -x-y.
			room.addCollisionListener(GameRoom.ANY_BALL, paddle, new GameRoom.CollisionListener() {
				public void collided(PhysicsObject ball, PhysicsObject wall) {
					float px = ball.currentState.position.x - wall.currentState.position.x;
					float py = ball.currentState.position.y - wall.currentState.position.y;
					float normalizedX = px * 2 / Paddle.getPaddleWidth();
					float normalizedY = py * 2 / Paddle.getPaddleHeight();
					// region of the force field hit by the ball
					int wallType;
					if (normalizedX > 0.5f) {
						if (normalizedY > 0.5f) {
							wallType = 6;
						} else if (normalizedY < -0.5f) {
							wallType = 7;
						} else {
							wallType = 2;
						}
					} else if (normalizedX < -0.5f) {
						if (normalizedY > 0.5f) {
							wallType = 5;
						} else if (normalizedY < -0.5f) {
							wallType = 8;
						} else {
							wallType = 4;
						}
					} else {
						if (normalizedY > 0.5f) {
							wallType = 1;
						} else if (normalizedY < -0.5f) {
							wallType = 3;
						} else {
							wallType = 0;
						}
					}
					forceField.flash(wallType);
				}
			});
		}
		
		// The marks are built even when paddle is null, so resetCatchDisplay and the catch group
		// always have their base pair.
		catchLeft = new CatchMark(paddle, false);
		catchRight = new CatchMark(paddle, true);
		catchDisplayGroup = new Group3D();
		catchDisplayGroup.addChild(catchLeft);
		catchDisplayGroup.addChild(catchRight);
		
		catchDisplayGroup.setScale(1);

		// Replays balls that are already caught, so a view created mid-game shows their marks;
		// this runs before room3D is assigned.
		if (paddle != null) {
			paddle.addListener(this);
			Vector ballsToCatch = paddle.getCaughtBalls();
			for (int i = 0, count = ballsToCatch.size(); i < count; ++i)
				ballCaught(paddle, (Ball) ballsToCatch.elementAt(i));
		}
		
		shotgunSpecialDisplayer.translateWorld(0, 0, 0.02f);
		
		// A field that is already broken is left out; update adds it back once the paddle reports
		// it intact.
		if (paddle == null || !paddle.isForceFieldBroken())
			blendedGroup.addChild(forceField);
		addChild(blendedGroup);
		
		// Assigned last; only the laser particles, the smoke and the shards use it, so it must be
		// set before those paths run.
		this.room3D = room3D;
	}
	
	/**
	 * Swaps the visible model. The missile group is attached only with the missile model, and its
	 * count is resynced on entry. blendedGroup is then moved to the front of the child order,
	 * after the newly added model.
	 */
	private void setActivePaddleModel(Model newModel) {
		if (activeModel != newModel) {
			activeModel.removeFromParent();
			activeModel = newModel;
			addChild(newModel);
			if (newModel == paddleMissileModel) {
				addChild(missileGroup);
				resetVisibleMissiles();
			} else {
				missileGroup.removeFromParent();
			}
			bringChildToFront(blendedGroup);
		}
	}
	
	/**
	 * Shows the last missiles in the array first. For example, with 2 remaining, indexes 3 (2 >=
	 * 1) and 2 (2 >= 2) are shown and 1 and 0 are hidden. With a null paddle, all four are shown.
	 */
	private void resetVisibleMissiles() {
		int specialRemaining;
		if (paddle == null) {
			specialRemaining = 4;
		} else {
			specialRemaining = (int) paddle.getSpecialRemaining();
		}
		for (int i = 0; i < missiles.length; i++) {
			// A missile is only added or removed when its state differs, so it is never added
			// twice.
			boolean isAdded = (missiles[i].getParentNode() != null);
			boolean shouldBeAdded = specialRemaining >= missiles.length - i;
			if (isAdded != shouldBeAdded) {
				if (shouldBeAdded) {
					missileGroup.addChild(missiles[i]);
				} else {
					missileGroup.removeChild(missiles[i]);
				}
			}
		}
	}
	
	public void update(float dt) {
		super.update(dt);
		if (paddle == null)
			return;
		// Shifts back by half the paddle depth along z from the physics position.
		setPosition(paddle.currentState.position.x, paddle.currentState.position.y, 
				paddle.currentState.position.z + paddle.getDepth() * -0.5f);
		
		float scaleX = paddle.getScaleX();
		float scaleY = paddle.getScaleY();
		// The z scale is the mean of x and y; for example, 1.2 and 0.8 give 1.0.
		float scaleZ = (scaleX + scaleY) * 0.5f;
		setScale(scaleX, scaleY, scaleZ);
		
		int special = paddle.getSpecial();
		if (paddle.hasCaughtBalls()) {
			hadCaughtBalls = true;
		} else {
			if (hadCaughtBalls) {
				hadCaughtBalls = false;
			}
			// The catch display is faded out only when no ball is held and the special is not 5,
			// the catch type.
			if (special != 5) {
				removeCatchDisplayGroup();
			}
		}
		
		// Once the special runs out, type 0 takes the default branch, which drops the displayer
		// and reticle and restores the plain model.
		if (paddle.getSpecialRemaining() > 0) {
			changePaddleType(special);
			// Only type 2, the laser, has a per-frame animation.
			switch (special) {
				case 2:
					doLaserChargeAnimation(dt);
					break;
			}
			if (specialDisplayer != null) {
				specialDisplayer.setMax(paddle.getSpecialMax());
				specialDisplayer.setRemaining(paddle.getSpecialRemaining());
			}
		} else {
			changePaddleType(0);
		}
		
		// Re-attaches a field that shatterForceField detached once the paddle reports it is no
		// longer broken.
		if (forceField.getParentNode() == null && !paddle.isForceFieldBroken()) {
			restoreForceField();
		}

		boolean shouldCatchBalls = paddle.shouldCatchBalls();
		if (shouldCatchBalls != wasCatchingBalls) {
			// Includes the extra pairs added by ballCaught; every child of catchDisplayGroup is
			// assumed to be a CatchMark.
			Vector marks = catchDisplayGroup.getChildrenNodes();
			for (int i = 0, count = marks.size(); i < count; i++) {
				CatchMark mark = (CatchMark) marks.elementAt(i);
				mark.setShouldCatch(shouldCatchBalls);
			}
			wasCatchingBalls = shouldCatchBalls;
		}
	}
	
	/**
	 * Acts only on a change of type. Type 0 and any unlisted value use the default branch.
	 */
	public void changePaddleType(int newPaddleType) {
		if (lastPaddleType != newPaddleType) {
			lastPaddleType = newPaddleType;
			switch (newPaddleType) {
				case 2:
					setActivePaddleModel(paddleLaserModel);
					setPaddleReticle(laserReticle);
					reticleRectangle.setScale(LASER_RETICLE_SCALE);
					setSpecialDisplayer(laserSpecialDisplayer);
					break;
				case 4:
					setActivePaddleModel(paddleMissileModel);
					setPaddleReticle(missileReticle);
					reticleRectangle.setScale(MISSILE_RETICLE_SCALE);
					setSpecialDisplayer(null);
					break;
				case 3:
					setActivePaddleModel(paddleShotgunModel);
					setPaddleReticle(shotgunReticle);
					reticleRectangle.setScale(SHOTGUN_RETICLE_SCALE);
					setSpecialDisplayer(shotgunSpecialDisplayer);
					break;
				case 6:
					setActivePaddleModel(paddleModel);
					setPaddleReticle(reverseReticle);
					// Reverse is the only type that sets the reticle's opacity here; targetChanged
					// sets it for the other types.
					reticleRectangle.setOpacity(0.3f);
					reticleRectangle.setScale(REVERSE_RETICLE_SCALE);
					setSpecialDisplayer(reverseSpecialDisplayer);
					break;
				case 5:
					// The catch type has no reticle and starts from a fresh base pair of marks.
					setActivePaddleModel(paddleCatchModel);
					setPaddleReticle(null);
					addCatchDisplayGroup();
					resetCatchDisplay(false);
					setSpecialDisplayer(catchSpecialDisplayer);
					break;
				default:
					if (specialDisplayer != null) {
						((Object3D) specialDisplayer).removeFromParent();
						specialDisplayer = null;
					}
					setPaddleReticle(null);
					setActivePaddleModel(paddleModel);
			}
		}
	}
	
	/**
	 * Null detaches the shared rectangle; any other texture attaches it once and swaps in the new
	 * texture.
	 */
	private void setPaddleReticle(Texture2D reticle) {
		if (reticle == null) {
			reticleRectangle.removeFromParent();
		} else {
			if (reticleRectangle.getParentNode() == null) {
				blendedGroup.addChild(reticleRectangle);
			}
			reticleRectangle.texture = reticle;
		}
	}
	
	/**
	 * The reticle is brighter (0.75) while aiming at a brick and dim (0.33) otherwise.
	 */
	public void targetChanged(Paddle p) {
		if (p.isTargetingBrick()) {
			reticleRectangle.setOpacity(0.75f);
		} else {
			reticleRectangle.setOpacity(0.33f);
		}
	}
	
	/**
	 * Swapping displayers detaches the old one before attaching the new one, so at most one is
	 * shown.
	 */
	private void setSpecialDisplayer(SpecialRemainingDisplayer newDisplayer) {
		if (newDisplayer != specialDisplayer) {
			if (specialDisplayer != null) {
				((Object3D) specialDisplayer).removeFromParent();
			}
			if (newDisplayer != null) {
				blendedGroup.addChild((Object3D) newDisplayer);
			}
			specialDisplayer = newDisplayer;
		}
	}
		
	/**
	 * Spawns one particle per 0.2 s and catches up on long frames. For example, with the timer at
	 * 0 and dt = 0.5, it goes -0.5, -0.3, -0.1, then 0.1, spawning three particles.
	 */
	private void doLaserChargeAnimation(float dt) {
		timeToNextIdleParticleSpawn -= dt;
		while (timeToNextIdleParticleSpawn <= 0) {
			spawnRandomLaserParticle(0);
			timeToNextIdleParticleSpawn += 0.2f;
		}
	}
	
	/**
	 * Called only with chargeAmount 0, which makes the derived arguments 1.5, 1/3 and 0.5.
	 */
	private void spawnRandomLaserParticle(float chargeAmount) {
		// emit from one of the four paddle corners
		int startLocation = Random.sharedRandom.nextInt(4);
		float centerX = paddle.getX();
		float centerY = paddle.getY();
		float halfWidth = paddle.getWidth() * 0.5f;
		float halfHeight = paddle.getHeight() * 0.5f;
		float x = centerX;
		float y = centerY;
		switch (startLocation) {
			case 0:
				x += halfWidth;
				y += halfHeight;
				break;
			case 1:
				x += halfWidth;
				y -= halfHeight;
				break;
			case 2:
				x -= halfWidth;
				y += halfHeight;
				break;
			default:
				x -= halfWidth;
				y -= halfHeight;
				break;
		}
		LaserDecay d = new LaserDecay(1.5f + 0.5f * chargeAmount, 0.5f, 0.5f, 1.5f,
				Math.max(0, (1 - chargeAmount)/3f), Math.max(0, (2 - chargeAmount)/4f), 1, 0, 0);
		d.x = x;
		d.y = y;
		d.z = -2;
		// room3D must be non-null here.
		room3D.getBlendingSorter().addChild(d);
	}

	/**
	 * A shotgun shot (3) puffs smoke just in front of the paddle; a missile shot (4) hides one
	 * more missile model.
	 */
	public void specialUsed(Paddle p) {
		switch (p.getSpecial()) {
			case 3:
				room3D.makeSmoke(p.currentState.position.x + 0f, p.currentState.position.y + 1f,
						p.currentState.position.z + p.getDepth() * 0.5f + -1.315763f,
						3);
				break;
			case 4:
				resetVisibleMissiles();
				break;
		}
	}
	
	/**
	 * The first caught ball uses the base pair of marks; each later ball adds a new left/right
	 * pair, so the group's children always come in pairs.
	 */
	public void ballCaught(Paddle paddle, Ball ball) {
		addCatchDisplayGroup();
		CatchMark mark1, mark2;
		if (paddle.getCaughtBalls().size() == 1) {
			mark1 = catchLeft;
			mark2 = catchRight;
		} else {
			mark1 = new CatchMark(paddle, false);
			mark2 = new CatchMark(paddle, true);
			catchDisplayGroup.addChild(mark1);
			catchDisplayGroup.addChild(mark2);
		}
		mark1.setCaughtBall(ball);
		mark2.setCaughtBall(ball);
	}
	
	public void ballsReleased(Paddle paddle, Vector balls) {
		resetCatchDisplay(true);
	}
	
	/**
	 * Without a fade, the display is rebuilt to only the reset base pair. With a fade, each pair
	 * returns to transparency 1/pairs using integer division; for example, 6 marks give 3 pairs
	 * and 1/3. Pairs after the first remove themselves when done.
	 */
	private void resetCatchDisplay(boolean fade) {
		if (!fade) {
			catchDisplayGroup.removeAllChildren();
			catchDisplayGroup.addChild(catchLeft);
			catchDisplayGroup.addChild(catchRight);
			catchLeft.removeAllActions();
			catchRight.removeAllActions();
			catchLeft.reset();
			catchRight.reset();
		} else {
			Vector marks = catchDisplayGroup.getChildrenNodes();
			int ballCount = marks.size();
			float markAlpha = 1f / (ballCount / 2);
			for (int i = 0; i < ballCount; i += 2) {
				CatchMark mark1 = (CatchMark) marks.elementAt(i);
				CatchMark mark2 = (CatchMark) marks.elementAt(i + 1);
				mark1.setReturnTargetTransparency(markAlpha);
				mark1.setCaughtBall(null);
				mark2.setReturnTargetTransparency(markAlpha);
				mark2.setCaughtBall(null);
				
				if (i > 0) {
					mark1.setRemoveFromSuperWhenDone(true);
					mark2.setRemoveFromSuperWhenDone(true);
				}
			}
		}
	}
	
	/**
	 * The flag is cleared at once so addCatchDisplayGroup can cancel the fade. Opacity is set back
	 * to 1 before detaching, so a later attach starts opaque.
	 */
	private void removeCatchDisplayGroup() {
		if (catchDisplayGroupAdded) {
			catchDisplayGroupAdded = false;
			catchDisplayGroup.addAction(new SequenceAction(
					new FadeToAction(0.5f, catchDisplayGroup, 0),
					new CallFunctionAction(new Runnable() {
						public void run() {
							catchDisplayGroup.setOpacity(1);
							catchDisplayGroup.removeFromParent();
						}
					})));
		}
	}
	
	private void addCatchDisplayGroup() {
		if (!catchDisplayGroupAdded) {
			catchDisplayGroupAdded = true;
			// Cancels a pending fade-out, whose final step would otherwise detach the group after
			// it is shown again.
			catchDisplayGroup.removeAllActions();
			catchDisplayGroup.setOpacity(1);
			if (catchDisplayGroup.getParentNode() == null)
				blendedGroup.addChild(catchDisplayGroup);
		}
	}
	
	/**
	 * Converts the ball position into field-local coordinates with the origin at the field's -x,-y
	 * corner: offset divided by scale, plus half the size. For example, a ball at the paddle
	 * centre gives the field's midpoint. The point is clamped 0.01 inside the edges. Shards are
	 * placed at the same corner, scaled, and removed after 7 seconds. paddle and room3D must be
	 * non-null.
	 */
	public void shatterForceField(SpikeBall ball) {
		ShardMaker shattered = new ShardMaker();
		shattered.setSize(ForceField.FORCE_FIELD_WIDTH, ForceField.FORCE_FIELD_HEIGHT);
		shattered.setMinCrackSpacing(0.4f);
		shattered.setMaxCrackSpacing(0.8f);
		shattered.setSpeed(3);
		shattered.setTumbleSpeed(3);
		// Only the x scale is used for both axes of the shard layout.
		float scale = getScaleX();
		float centerX = (ball.currentState.position.x - paddle.currentState.position.x) / scale + ForceField.FORCE_FIELD_WIDTH * 0.5f;
		float centerY = (ball.currentState.position.y - paddle.currentState.position.y) / scale + ForceField.FORCE_FIELD_HEIGHT * 0.5f;
		if (centerX < 0.01f) {
			centerX = 0.01f;
		} else if (centerX > ForceField.FORCE_FIELD_WIDTH - 0.01f) {
			centerX = ForceField.FORCE_FIELD_WIDTH - 0.01f;
		}
		if (centerY < 0.01f) {
			centerY = 0.01f;
		} else if (centerY > ForceField.FORCE_FIELD_HEIGHT - 0.01f) {
			centerY = ForceField.FORCE_FIELD_HEIGHT - 0.01f;
		}
		shattered.setCenter(centerX, centerY);
		Vector shards = shattered.shatter();
		ShardMaker.ShardDisplayer display = new ShardMaker.ShardDisplayer(shards);
		display.setScale(scale);
		display.texture = (Texture2D) Image.getImage("staticforcefield.ctx").getNativeObject();
		display.setPosition(paddle.currentState.position.x - ForceField.FORCE_FIELD_WIDTH * 0.5f * scale,
				paddle.currentState.position.y - ForceField.FORCE_FIELD_HEIGHT * 0.5f * scale,
				paddle.currentState.position.z);
		room3D.getBlendedThings().addChild(display);
		display.addAction(new SequenceAction(new WaitAction(7), new CommonAction.RemoveFromParentAction(display)));
	
		forceField.removeFromParent();
		
		removeCatchDisplayGroup();
		setPaddleReticle(null);
	}
	
	public void reset() {
		restoreForceField();
	}
	
	/**
	 * Re-attaches the field if it was detached. It shows the reticle again for types 2, 4 and 3,
	 * which shatterForceField hid; reverse (6) and the other types get no reticle here.
	 */
	public void restoreForceField() {
		if (forceField.getParentNode() == null)
			blendedGroup.addChild(forceField);
		int paddleStyle;
		if (paddle != null) {
			paddleStyle = paddle.getSpecial();
		} else {
			paddleStyle = 0;
		}
		switch (paddleStyle) {
			case 2:
				setPaddleReticle(laserReticle);
				break;
			case 4:
				setPaddleReticle(missileReticle);
				break;
			case 3:
				setPaddleReticle(shotgunReticle);
				break;
		}
	}
	
	/**
	 * These bounds come from whichever model is currently active, so they change when the special
	 * changes.
	 */
	public float getMaxZ() {
		return activeModel.getMaxZ();
	}
	public float getMinZ() {
		return activeModel.getMinZ();
	}
	public float getMaxY() {
		return activeModel.getMaxY();
	}
	public float getMinY() {
		return activeModel.getMinY();
	}
	public float getMaxX() {
		return activeModel.getMaxX();
	}
	public float getMinX() {
		return activeModel.getMinX();
	}
	
	/**
	 * Implemented by the bar and dot displayers; implementations must also be Object3D because the
	 * paddle casts them to attach and detach.
	 */
	interface SpecialRemainingDisplayer {
		void setMax(float maxValue);
		void setRemaining(float remaining);
	}
}
