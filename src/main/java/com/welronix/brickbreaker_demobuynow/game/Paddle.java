/*
 * A fixed physics box that the player moves and that carries power-ups ("specials"), caught balls
 * and weapon firing. Each frame, update works out the displayed x/y from the requested position,
 * animating any change of special (growing for large, mirroring for reverse), easing toward a seek
 * point, moving the rim boxes, holding caught balls in formation and keeping a smoothed velocity.
 * Catching goes through catchBall and setShouldCatchBalls, which releases the balls with speed
 * taken from the paddle's motion. Weapons aim at the point that updateTarget finds by casting a
 * ray into the brick grid, and beginFiring spends from the special's budget. Listeners are called
 * back synchronously, and state is written and read through the property-list saver.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.game.physics.FixedBox;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsSimulator;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.View3D;
import com.welronix.util.Point3D;
import com.welronix.util.Random;

import java.util.Vector;

public class Paddle extends FixedBox
{
	/**
	 * Base full size is 4 wide, 3 high and 2 deep; the giant size multiplies width and height by
	 * 1.5, giving 6 by 4.5.
	 */
	public static final float PADDLE_DEPTH = 2;
	private static final float PADDLE_HEIGHT = 3;
	private static final float PADDLE_WIDTH = 4;
	/** The fraction of the paddle just inside the border that is used to 
	 * determine whether to bounce a ball emphasizing x or y.
	 */
	public static final float EDGE_REGION_PERCENT = .5f;

	public static final float PADDLE_SCALE = 1;
	/**
	 * When true, shouldCollideWith returns false so balls pass through the paddle body, and the
	 * four rim boxes are added to the simulator in its place.
	 */
	private boolean forceFieldBroken;
	/**
	 * Thin strips: 0 and 1 are 10% of the height and sit on the +y and -y sides; 2 and 3 are 10%
	 * of the width and sit on the +x and -x sides.
	 */
	private FixedBox[] paddleRimBoxes = new FixedBox[4];
	
	private GameRoom room;
	
	/**
	 * Progress from 0 to 1 of the change from previousType to currentType; 1 means no change is
	 * under way.
	 */
	private float typeTransition = 1;
	private int currentType;
	private int previousType;
	
	public static final int SPECIAL_NONE = 0;
	public static final int SPECIAL_LARGE = 1;
	public static final int SPECIAL_LASER = 2;
	public static final int SPECIAL_SHOTGUN = 3;
	public static final int SPECIAL_MISSILE = 4;
	public static final int SPECIAL_CATCH = 5;
	public static final int SPECIAL_REVERSE = 6;

	public static final float SHOTGUN_OFFSET_X = 0;
	public static final float SHOTGUN_OFFSET_Y = 1;
	public static final float SHOTGUN_OFFSET_Z = -1.315763f;

	/**
	 * specialMax is the budget a special starts with; specialRemaining counts shots, catches or
	 * seconds left; specialDecayRate is subtracted per second in update and is nonzero only for
	 * reverse, or while a laser fires.
	 */
	private float specialMax;
	private float specialRemaining;
	private float specialDecayRate = 0;
	/**
	 * Missile launch offsets from the paddle centre, indexed by the number of missiles already
	 * fired; there are four, matching the missile budget of 4.
	 */
	public static final Point3D[] missilePositions = new Point3D[4];
	/**
	 * Emitter offsets for the laser beams, scaled by getScaleX/getScaleY so they follow a resized
	 * paddle; beam i uses entry i, so a beam group may hold at most four beams.
	 */
	public static final Point3D[] laserPositions = new Point3D[4];

	static {
		missilePositions[0] = new Point3D(2.4f, .315f, -.12630841f);
		missilePositions[1] = new Point3D(-2.4f, .315f, -.12630841f);
		missilePositions[2] = new Point3D(2.605f, -.95f, -.12630841f);
		missilePositions[3] = new Point3D(-2.605f, -.95f, -.12630841f);
		
		laserPositions[0] = new Point3D(-1.3f, 1, -1.2f);
		laserPositions[1] = new Point3D(-1.3f, -1, -1.2f);
		laserPositions[2] = new Point3D(1.3f, 1, -1.2f);
		laserPositions[3] = new Point3D(1.3f, -1, -1.2f);
	}
	
	/**
	 * Starts true; catching needs this flag, the catch special and a remaining budget, all
	 * together.
	 */
	private boolean catching = true;
	/**
	 * True only while a laser beam group is active, from beginFiring until endFiring.
	 */
	private boolean firing;
	private boolean seeking;
	private float seekX;
	private float seekY;
	/**
	 * Rises by 4 per second up to 1, so the displayed position reaches the seek point within 0.25
	 * s.
	 */
	private float seekPercent;
	
	/**
	 * setX/setY are the requested position; lastX/lastY are the displayed position from the
	 * previous update and feed the velocity estimate.
	 */
	private float setX;
	private float setY;
	private float lastX;
	private float lastY;
	private float standStillTime;
	private float paddleVelocityX;
	private float paddleVelocityY;
	private float continuousMovementTime;
	
	/**
	 * Row k holds the x/y layout for k+1 caught balls around the paddle centre. With more than
	 * four balls, row 3 is used and balls from index 4 on get no slot.
	 */
	private static final Vector3D[][] CAUGHT_BALL_POSITIONS;
	static {
		CAUGHT_BALL_POSITIONS = new Vector3D[4][];
		CAUGHT_BALL_POSITIONS[0] = new Vector3D[] {
				new Vector3D(0, 0, 0),
		};
		CAUGHT_BALL_POSITIONS[1] = new Vector3D[] {
				new Vector3D(-1, 0, 0),
				new Vector3D(1, 0, 0)
		};
		CAUGHT_BALL_POSITIONS[2] = new Vector3D[] {
				new Vector3D(-1, -.6f, 0),
				new Vector3D(1, -.6f, 0),
				new Vector3D(0, .6f, 0),
				};
		CAUGHT_BALL_POSITIONS[3] = new Vector3D[] {
				new Vector3D(-1, -.6f, 0),
				new Vector3D(1, -.6f, 0),
				new Vector3D(-1, .6f, 0),
				new Vector3D(1, .6f, 0),
				};
	}
	
	public static final float getPaddleWidth()
	{
		return PADDLE_WIDTH;
	}
	
	public static final float getPaddleHeight()
	{
		return PADDLE_HEIGHT;
	}
	
	private static final float getGiantPaddleWidth()
	{
		return getPaddleWidth() * 1.5f;
	}
	
	private static final float getGiantPaddleHeight()
	{
		return getPaddleHeight() * 1.5f;
	}
	
	/**
	 * Caught balls in catch order; the order picks each ball's slot in the layout. getCaughtBalls
	 * hands out this same Vector.
	 */
	private Vector caughtBalls = new Vector();
	
	/**
	 * Leaves room null and the paddle z unchanged; room is set only by the other constructor or by
	 * initWithStateLoader, and release, firing, targeting and the force field all reach through
	 * room.
	 */
	public Paddle() {
		super(getPaddleWidth(), getPaddleHeight(), PADDLE_DEPTH);
		float width = getPaddleWidth();
		float height = getPaddleHeight();
		paddleRimBoxes[0] = new PaddleRimBox(width, height * .1f, PADDLE_DEPTH, this);
		paddleRimBoxes[1] = new PaddleRimBox(width, height * .1f, PADDLE_DEPTH, this);
		paddleRimBoxes[2] = new PaddleRimBox(width * .1f, height, PADDLE_DEPTH, this);
		paddleRimBoxes[3] = new PaddleRimBox(width * .1f, height, PADDLE_DEPTH, this);
		
		for(int i = 0; i < paddleRimBoxes.length; i++) {
			// Rim boxes share z = 1 with the paddle, as set in the room constructor.
			paddleRimBoxes[i].currentState.position.z = 1;
		}
	}
	
	public Paddle(GameRoom room) {
		super(getPaddleWidth(), getPaddleHeight(), PADDLE_DEPTH);
		float width = getPaddleWidth();
		float height = getPaddleHeight();
		paddleRimBoxes[0] = new PaddleRimBox(width, height * .1f, PADDLE_DEPTH, this);
		paddleRimBoxes[1] = new PaddleRimBox(width, height * .1f, PADDLE_DEPTH, this);
		paddleRimBoxes[2] = new PaddleRimBox(width * .1f, height, PADDLE_DEPTH, this);
		paddleRimBoxes[3] = new PaddleRimBox(width * .1f, height, PADDLE_DEPTH, this);
		
		for(int i = 0; i < paddleRimBoxes.length; i++) {
			paddleRimBoxes[i].currentState.position.z = 1;
		}
		
		this.room = room;
		
		currentState.position.z = 1;
	}
	
	public void update(float dt)
	{
		// The cheat value is consumed once by resetting it to 0.
		if(CheatCodes.addPaddleSpecialCheat != 0) {
			setSpecial(CheatCodes.addPaddleSpecialCheat);
			CheatCodes.addPaddleSpecialCheat = 0;
		}
		// A nonzero budget means a limited special is active. When the budget runs out, any laser
		// stops and the paddle falls back to no special, which starts a transition.
		if(specialMax != 0) {
			specialRemaining -= specialDecayRate * dt;
			if(specialRemaining <= 0) {
				if(firing) {
					endFiring();
				}
				setSpecial(SPECIAL_NONE);
			}
		} else {
			if(firing)
				endFiring();
		}
		// The transition advances at 1 per second, so every change of special takes one second.
		if(typeTransition != 1) {
			typeTransition += dt;
			if(typeTransition > 1)
				typeTransition = 1;
			// Grows the box as the transition advances. At 0.5 the width is 4 + 2*0.5 = 5 and the
			// height is 3 + 1.5*0.5 = 3.75. The clamps keep the box inside x ±8 and y ±6; a width
			// of 5 limits setX to (16-5)/2 = 5.5.
			if(currentType == SPECIAL_LARGE) {
				float width = getPaddleWidth() + (getGiantPaddleWidth() - getPaddleWidth()) * typeTransition;
				float height = getPaddleHeight() + (getGiantPaddleHeight() - getPaddleHeight()) * typeTransition;
				float depth = PADDLE_DEPTH;
				reinitialize(width, height, depth, 42);
				if(setX + .5f * width > 8)
					setX = ((16 - width) * .5f);
				if(setX - .5f * width < -8)
					setX = ((16 - width) * -.5f);
				if(setY + .5f * height > 6)
					setY = ((12 - height) * .5f);
				if(setY - .5f * height < -6)
					setY = ((12 - height) * -.5f);
			} else if(previousType == SPECIAL_LARGE) {
				float width = getPaddleWidth() + (getGiantPaddleWidth() - getPaddleWidth()) * (1 - typeTransition);
				float height = getPaddleHeight() + (getGiantPaddleHeight() - getPaddleHeight()) * (1 - typeTransition);
				float depth = PADDLE_DEPTH;
				reinitialize(width, height, depth, 42);
			}
			// Mirroring is used while reverse is either the old or the new type, so it eases both
			// in and out.
			if(currentType == SPECIAL_REVERSE || previousType == SPECIAL_REVERSE) {
				reversePaddle();
			} else {
				currentState.position.x = setX;
				currentState.position.y = setY;
			}
		} else {
			if(currentType == SPECIAL_REVERSE) {
				reversePaddle();
			} else {
				currentState.position.x = setX;
				currentState.position.y = setY;
			}
		}
		// Blends the position computed above toward the seek point, so the seek overrides both set
		// and mirrored positions.
		if(seeking) {
			seekPercent += 4 * dt;
			if(seekPercent > 1)
				seekPercent = 1;
			currentState.position.x = currentState.position.x * (1 - seekPercent) + seekX * seekPercent;
			currentState.position.y = currentState.position.y * (1 - seekPercent) + seekY * seekPercent;
		}
		// Captured after every adjustment; these values drive the rim boxes, the caught balls and
		// the velocity estimate.
		float x = currentState.position.x;
		float y = currentState.position.y;
		float z = currentState.position.z;
		if(forceFieldBroken)
			updatePaddleRimBoxPositions();
		
		int caughtBallCount = caughtBalls.size();
		if(caughtBallCount > 0) {
			// Clamps to the last layout row; for example, six balls use row 3, and balls 4 and 5
			// follow with no slot target.
			int index = Math.min(caughtBallCount, CAUGHT_BALL_POSITIONS.length) - 1;
			Vector3D[] targets = CAUGHT_BALL_POSITIONS[index];
			for(int i = 0; i < caughtBallCount; i++) {
				Ball ball = (Ball)caughtBalls.elementAt(i);
				boolean usePosition = true;
				if(targets.length > i)
					targetBallPosition.setFrom(targets[i]);
				else
					usePosition = false;
				// Only x and y come from the layout; z is recomputed per ball from its radius and
				// the paddle z, with a 0.1 gap. The last argument tells followPaddle that the ball
				// has no slot.
				targetBallPosition.z = -ball.getRadius() - z - .1f;
				ball.followPaddle(dt, currentState.position, targetBallPosition, !usePosition);
			}
		}
		float dx = x - lastX;
		float dy = y - lastY;
		// The paddle counts as stopped only after 0.05 s with no motion, so single still frames do
		// not clear the velocity.
		if(dx == 0 && dy == 0) {
			standStillTime += dt;
			if(standStillTime >= .05f) {
				paddleVelocityX = paddleVelocityY = 0;
				continuousMovementTime = 0;
			}
		} else {
			// Extremes and transforms are refreshed only when the paddle actually moved.
			recalculateExtremes();
			currentState.invalidateTransformations();
			
			// DECAY is 2^-20, so decay = 2^(-20*dt) and smoothing does not depend on frame rate.
			// At dt = 0.05, decay is 0.5 and the new velocity is an even mix of old and measured.
			// Very small dt is skipped to avoid dividing by it.
			if(dt > 0.000001) {
				final float DECAY = 0.00000095367431640625f;
				float decay = (float)Math.pow(DECAY, dt);
				
				paddleVelocityX = decay * paddleVelocityX + (1 - decay) * (dx / dt);
				paddleVelocityY = decay * paddleVelocityY + (1 - decay) * (dy / dt);
			}
			continuousMovementTime += dt;
			standStillTime = 0;
		}
		lastX = x;
		lastY = y;
	}
	
	/**
	 * Places each strip 45% of the current width or height from the centre, then calls moved() so
	 * the simulator sees the new positions.
	 */
	private void updatePaddleRimBoxPositions() {
		float x = currentState.position.x;
		float y = currentState.position.y;
		float height = getHeight();
		float width = getWidth();
		paddleRimBoxes[0].currentState.position.x = x;
		paddleRimBoxes[0].currentState.position.y = y + height * .45f;
		paddleRimBoxes[1].currentState.position.x = x;
		paddleRimBoxes[1].currentState.position.y = y - height * .45f;
		paddleRimBoxes[2].currentState.position.x = x + width * .45f;
		paddleRimBoxes[2].currentState.position.y = y;
		paddleRimBoxes[3].currentState.position.x = x - width * .45f;
		paddleRimBoxes[3].currentState.position.y = y;
		for(int i = 0; i < paddleRimBoxes.length; i++) {
			paddleRimBoxes[i].moved();
		}
	}
	
	/**
	 * Callbacks run synchronously: specialUsed from beginFiring, ballCaught from catchBall,
	 * ballsReleased from setShouldCatchBalls while the Vector still holds the balls, and
	 * targetChanged from every setTarget.
	 */
	public static interface Listener
	{
		public void specialUsed(Paddle paddle);
		public void ballCaught(Paddle paddle, Ball ball);
		public void ballsReleased(Paddle paddle, Vector balls);
		public void targetChanged(Paddle paddle);
	}

	/**
	 * Vector allows duplicates, so a listener added twice is called twice.
	 */
	private Vector listeners = new Vector();
	
	public void addListener(Listener listener)
	{
		listeners.addElement(listener);
	}
	
	public void removeListener(Listener listener)
	{
		listeners.removeElement(listener);
	}
	
	/**
	 * Mirrors the requested position within the travel range, eased by squaring the progress. With
	 * width 4 the range is x -6..6; setX = 3 is fraction 0.75. At full reverse that becomes 0.25,
	 * giving x = -3. At progress 0.5, percent is 0.25 and the fraction is 0.75*0.75 + 0.25*0.25 =
	 * 0.625, giving x = 1.5.
	 */
	private void reversePaddle()
	{
		float percent;
		if(currentType == SPECIAL_REVERSE) {
			percent = typeTransition;
		} else {
			percent = 1 - typeTransition;
		}
		percent = percent * percent;
		float width = getWidth();
		float height = getHeight();
		float maxX = (16 - width) * .5f;
		float minX = -maxX;
		float maxY = (12 - height) * .5f;
		float minY = -maxY;
		float setPercentX = (setX - minX) / (maxX - minX);
		float setPercentY = (setY - minY) / (maxY - minY);
		setPercentX = (1 - percent) * setPercentX + (1 - setPercentX) * percent;
		setPercentY = (1 - percent) * setPercentY + (1 - setPercentY) * percent;
		currentState.position.x = setPercentX * (maxX - minX) + minX;
		currentState.position.y = setPercentY * (maxY - minY) + minY;
	}
	
	/**
	 * Only stores the request; update applies it on the next frame, possibly mirrored or seeked.
	 * getX and getY return this request, not the displayed position.
	 */
	public void setPosition(float x, float y) {
		setX = x;
		setY = y;
	}
	
	public float getX() {
		return setX;
	}
	
	public float getY() {
		return setY;
	}
	
	public void seekTo(float x, float y) {
		seekX = x;
		seekY = y;
		seeking = true;
	}
	
	/**
	 * A large transition in update calls reinitialize again and overrides this size until it
	 * finishes.
	 */
	public void rescale(float w, float h) {
		reinitialize(w, h, PADDLE_DEPTH, 42);
	}
	
	/**
	 * Any real special first repairs the force field. If the field was broken while catch was
	 * active, that repair itself calls setSpecial(SPECIAL_NONE).
	 */
	public void setSpecial(int type)
	{
		if(type != SPECIAL_NONE)
			setForceFieldBroken(false);
		// Flipping typeTransition reverses a change that is under way from where it stands: 0.3
		// becomes 0.7, while a finished 1 becomes 0. Any laser stops here.
		if(type != currentType) {
			previousType = currentType;
			typeTransition = 1 - typeTransition;
			currentType = type;
			endFiring();
		}
		// The budget is reset even when the type is unchanged, so picking up the same special
		// again refills it. The default branch covers NONE and LARGE, which have no budget, so
		// large lasts until replaced.
		switch(type) {
		default:
			specialMax = 0;
			specialRemaining = 0;
			specialDecayRate = 0;
			break;
		// The laser's 20 is spent as seconds, because beginFiring sets the decay rate to 1 only
		// while firing.
		case SPECIAL_LASER:
			SoundManager.play("rocket_get.ogg");
			specialMax = 20;
			specialRemaining = 20;
			specialDecayRate = 0;
			break;
		case SPECIAL_MISSILE:
			SoundManager.play("rocket_get.ogg");
			specialMax = 4;
			specialRemaining = 4;
			specialDecayRate = 0;
			break;
		case SPECIAL_SHOTGUN:
			SoundManager.play("gun_get.ogg");
			specialMax = 5;
			specialRemaining = 5;
			specialDecayRate = 0;
			break;
		case SPECIAL_CATCH:
			// The cheat grants a budget of 102 for one pickup and then clears itself.
			if(CheatCodes.megaCatchSpecialCheatActive) {
				specialMax = 102;
				specialRemaining = 102;
				CheatCodes.megaCatchSpecialCheatActive = false;
			} else {
				specialMax = 3;
				specialRemaining = 3;
			}
			specialDecayRate = 0;
			break;
		// Reverse is the one budget that drains from the start, at 1 per second, so it lasts 10 s.
		case SPECIAL_REVERSE:
			specialMax = 10;
			specialRemaining = 10;
			specialDecayRate = 1;
			break;
			
		}
	}
	
	public boolean shouldCatchBalls()
	{
		return catching && currentType == SPECIAL_CATCH && specialRemaining > 0;
	}
	
	/**
	 * While true, a plain request to stop catching is ignored, so balls stay held.
	 */
	private boolean sticky;
	
	public void setSticky(boolean b)
	{
		sticky = b;
	}
	
	public boolean isSticky()
	{
		return sticky;
	}
	
	public void setShouldCatchBalls(boolean shouldCatch)
	{
		// doesntNeedRelease is false only for a forced release: stopping catching while holding
		// balls with the field broken.
		boolean doesntNeedRelease;
		if(!shouldCatch && hasCaughtBalls() && forceFieldBroken) {
			doesntNeedRelease = false;
		} else {
			doesntNeedRelease = true;
		}
		// A forced release always proceeds. Otherwise the flag must actually change, catching
		// cannot be turned on while the field is broken, and it cannot be turned off while sticky.
		if((catching != shouldCatch || !doesntNeedRelease) && 
				(!forceFieldBroken || !shouldCatch || !doesntNeedRelease) &&
				(!sticky || shouldCatch || !doesntNeedRelease)) {
			catching = shouldCatch;
			if(!shouldCatch) {
				int count = caughtBalls.size();
				if(count > 0) {
					Ball ball;
					// Launch direction is half the paddle velocity plus -4 in z. Sideways motion
					// counts only if the paddle has moved continuously for 0.1 s, so a twitch at
					// release does not skew the shot.
					Vector3D paddleAddedVelocity = new Vector3D(paddleVelocityX * .5f, paddleVelocityY * .5f, -4);
					if(continuousMovementTime < .1f) {
						paddleAddedVelocity.y = 0;
						paddleAddedVelocity.x = 0;
					}
					float paddleSpeed = paddleAddedVelocity.getMagnitude();
					float naturalBallSpeed = Ball.getNaturalSpeed(room.level);
					for(int i = 0; i < count; i++) {
						ball = (Ball)caughtBalls.elementAt(i);
						// After zero(), the velocity direction comes only from
						// paddleAddedVelocity, and the speed is then set separately.
						ball.currentState.velocity.zero();
						ball.currentState.velocity.z = -ball.currentState.velocity.z;
						ball.currentState.velocity.add(paddleAddedVelocity);
						// Speed blends one sixth paddle speed and five sixths natural speed,
						// capped at MAX_SPEED. A still paddle (speed 4) with natural speed 12 gives
						// about 0.67 + 10 = 10.67.
						float newSpeed = .16667f * paddleSpeed + .83333f * naturalBallSpeed;
						if(newSpeed > Ball.MAX_SPEED) {
							newSpeed = Ball.MAX_SPEED;
						}
						ball.currentState.velocity.setMagnitude(newSpeed);
						ball.release();
					}
					
					// Listeners and the game get the live Vector, which is emptied right after; a
					// reference kept past the callback sees it empty.
					int listenerCount = listeners.size();
					for(int i = 0; i < listenerCount; i++) {
						Listener listener = (Listener)listeners.elementAt(i);
						listener.ballsReleased(this, caughtBalls);
					}
					room.getGame().ballsReleased(this, caughtBalls);
					caughtBalls.removeAllElements();
				}
			}
		}
	}
	
	public boolean hasCaughtBalls()
	{
		return caughtBalls.size() > 0;
	}
	
	public Vector getCaughtBalls()
	{
		return caughtBalls;
	}
	
	public boolean catchBall(Ball ball)
	{
		return catchBall(ball, false);
	}
	/**
	 * Returns true if successful
	 */
	public boolean catchBall(Ball ball, boolean force)
	{
		boolean res;
		if(force || shouldCatchBalls()) {
			if(!force && !hasCaughtBalls())
				specialRemaining--;
			caughtBalls.addElement(ball);
			int count = listeners.size();
			for(int i = 0; i < count; i++) {
				Listener listener = (Listener)listeners.elementAt(i);
				listener.ballCaught(this, ball);
			}
			res = true;
		} else {
			res = false;
		}
		return res;
	}
	
	public float getSpecialMax()
	{
		return specialMax;
	}
	
	public float getSpecialRemaining() 
	{
		return specialRemaining;
	}
	
	public int getSpecial()
	{
		return currentType;
	}
	
	public int getPreviousSpecial()
	{
		return previousType;
	}
	
	public float getTypeTransition()
	{
		return typeTransition;
	}
	
	public void beginFiring()
	{
		// Returns at once with no budget or after the level is complete. Large, catch and reverse
		// pass through the switch unchanged but still notify listeners.
		if (specialRemaining <= 0 || room.getGame().isLevelCompleted()) {
			return;
		}
		switch(currentType) {
		case SPECIAL_LARGE:
			break;
		// Starts the laser and its per-second drain, and replaces any beam group still present.
		// Firing ends through endFiring, or in update once the budget is gone.
		case SPECIAL_LASER:
			{
				firing = true;
				specialDecayRate = 1;
				if(lasers != null)
					lasers.finish();
				lasers = room.createLaserBeamGroup();
			}
			SoundManager.doLaserStart();
			break;
		case SPECIAL_SHOTGUN: 
			{
				// The muzzle is the paddle centre plus fixed offsets; its z is taken from the
				// front face, at position z minus sizez.
				float x = SHOTGUN_OFFSET_X + currentState.position.x;
				float y = SHOTGUN_OFFSET_Y + currentState.position.y;
				float z = currentState.position.z - sizez + SHOTGUN_OFFSET_Z;
				Vector3D velocity = tempVector2;
				velocity.set(lastTargetX - x, lastTargetY - y, lastTargetZ - z);
				velocity.normalize();
				Vector3D perpendicular = tempVector;
				perpendicular.set(1, 1, 1);
				// Builds a vector perpendicular to the aim: it starts from (1,1,1) and solves one
				// component so the dot product is zero. The branches always divide by the aim's
				// largest-magnitude component, which cannot be near zero after normalizing.
				if(Math.abs(velocity.x) > Math.abs(velocity.y)) {
					if(Math.abs(velocity.z) > Math.abs(velocity.x)) {
						perpendicular.z = -(velocity.x * perpendicular.x + velocity.y * perpendicular.y) / velocity.z;
					} else {
						perpendicular.x = -(velocity.z * perpendicular.z + velocity.y * perpendicular.y) / velocity.x;
					}
				} else {
					if(Math.abs(velocity.z) > Math.abs(velocity.y)) {
						perpendicular.z = -(velocity.x * perpendicular.x + velocity.y * perpendicular.y) / velocity.z;
					} else {
						perpendicular.y = -(velocity.x * perpendicular.x + velocity.z * perpendicular.z) / velocity.y;
					}
				}
				Combo combo = new Combo(room.getGame());
				combo.damageType = Combo.SHOTGUN;
				combo.increaseHitMultiplier();
				combo.setPointsPerBrick(10);
				// Fifteen pellets share one combo worth 10 points per brick. Each pellet spins the
				// perpendicular around the aim by a random angle, then tilts the aim around it by
				// up to π/8. Speeds fall between 15 and 16.
				for(int i = 0; i < 15; i++) {
					velocity.set(lastTargetX - x, lastTargetY - y, lastTargetZ - z);
					velocity.normalize();
					perpendicular.rotate(velocity, Random.sharedRandom.nextFloat() * 2 * (float)Math.PI);
					velocity.rotate(perpendicular, .125f * (float)Math.PI * Random.sharedRandom.nextFloat());
					velocity.scale(15 + Random.sharedRandom.nextFloat());
					room.createBullet(x, y, z, velocity.x, velocity.y, velocity.z, combo);
				}
				specialRemaining = specialRemaining - 1;
				SoundManager.play("gun_fire.ogg");
			}
			break;
		case SPECIAL_MISSILE: 
			{
				float x = currentState.position.x;
				float y = currentState.position.y;
				float z = currentState.position.z - sizez;
				// Missiles already fired select the launch point. With a budget of 4 and 3 left,
				// which is 1 and missilePositions[1] is used.
				int which = (int)(specialMax - specialRemaining);
				room.createMissile(x + missilePositions[which].x * PADDLE_SCALE, y + missilePositions[which].y * PADDLE_SCALE, z + missilePositions[which].z * PADDLE_SCALE, lastTargetX, lastTargetY, lastTargetZ);
				specialRemaining = specialRemaining - 1;
				SoundManager.play("rocket_fire.ogg");
			}
			break;
		case SPECIAL_CATCH:
			break;
		}
		// Keeps the budget from going below zero, since only the laser drains it by time.
		if(specialRemaining < 0) {
			specialRemaining = 0;
		}
		int count = listeners.size();
		for(int i = 0; i < count; i++) {
			Listener listener = (Listener)listeners.elementAt(i);
			listener.specialUsed(this);
		}
	}
	
	/**
	 * Non-null while a laser is active; updateTarget(float) aims and advances its beams every
	 * frame.
	 */
	private LaserBeamGroup lasers;
	
	/**
	 * The aim point from the last updateTarget, used by the shotgun, missiles and laser beams;
	 * hitSomething records whether it found a grid object.
	 */
	private float lastTargetX;
	private float lastTargetY;
	private float lastTargetZ;
	private boolean hitSomething;
	/**
	 * Must be set before updateTarget runs with a missile, shotgun or laser special, because the
	 * camera is read from it.
	 */
	private View3D targetingView;
	
	public void setTargetingView(View3D view)
	{
		targetingView = view;
	}
	
	public void updateTarget(float dt)
	{
		// Only the aimed weapons recompute the target; the beams still update while a group
		// exists, even after the special has changed.
		if(currentType == Paddle.SPECIAL_MISSILE || currentType == Paddle.SPECIAL_SHOTGUN || currentType == Paddle.SPECIAL_LASER) {
			updateTarget();
		}
		if(lasers != null) {
			LaserBeam[] beams = lasers.beams;
			for(int i = 0; i < beams.length; i++) {
				float scaleX = getScaleX();
				float scaleY = getScaleY();
				float scaleZ = 1;
				beams[i].setEmitterPoint(
						currentState.position.x + laserPositions[i].x * scaleX,
						currentState.position.y + laserPositions[i].y * scaleY,
						/*z*/laserPositions[i].z * scaleZ);
				beams[i].setTarget(lastTargetX, lastTargetY, lastTargetZ);
				beams[i].update(dt);
			}
		}
	}
	
	/**
	 * Casts a line through the paddle centre at z = 0 and the point camera location plus camera
	 * target. It then samples that line at one z per brick layer. With depth 13, brickDepth is 1
	 * and the samples lie at z = -3.1, -4.1, ... -15.1. The first occupied grid cell wins; if none
	 * is found, the aim falls back to z = -16.
	 */
	private void updateTarget()
	{
		float myX = currentState.position.x;
		float myY = currentState.position.y;
		float myZ = 0;
		float eyeX = targetingView.getCameraLocationX() + targetingView.getCameraTargetX();
		float eyeY = targetingView.getCameraLocationY() + targetingView.getCameraTargetY();
		float eyeZ = targetingView.getCameraLocationZ() + targetingView.getCameraTargetZ();
		float dz = eyeZ - myZ;
		float inverseDZ = 1 / dz;
		float dx = (eyeX - myX) * inverseDZ;
		float dy = (eyeY - myY) * inverseDZ;
		PhysicsSimulator simulator = room.getPhysicsSimulator();
		int depth = room.getLevel().getDepth();
		float brickDepth = 13f / depth;
		for(int i = 0; i < depth; i++) {
			float z = -3 - (i + .1f) * brickDepth;
			float zChange = z - myZ;
			float x = myX + dx * zChange;
			float y = myY + dy * zChange;
			PhysicsObject targetObject = simulator.getGridObject(x, y, z);
			if(targetObject != null) {
				setTarget(x, y, z, true);
				return;
			}
		}
		float z = -16;
		float zChange = z - myZ;
		float x = myX + dx * zChange;
		float y = myY + dy * zChange;
		setTarget(x, y, z, false);
	}
	
	/**
	 * Notifies listeners on every call, even when the point is unchanged.
	 */
	private void setTarget(float x, float y, float z, boolean targetsBrick)
	{
		lastTargetX = x;
		lastTargetY = y;
		lastTargetZ = z;
		hitSomething = targetsBrick;
		int count = listeners.size();
		for(int i = 0; i < count; i++) {
			Listener listener = (Listener)listeners.elementAt(i);
			listener.targetChanged(this);
		}
	}
	
	public boolean isTargetingBrick()
	{
		return hitSomething;
	}
	
	/**
	 * Does nothing unless firing, so update and setSpecial can call it freely.
	 */
	public void endFiring()
	{
		if(firing) {
			SoundManager.doLaserEnd();
			firing = false;
			lasers.finish();
			lasers = null;
			specialDecayRate = 0;
		}
	}
	
	/**
	 * Static scratch vector shared by all paddles and reused for each ball in update.
	 */
	private static final Vector3D targetBallPosition = new Vector3D();
	
	public float getVelocityX() 
	{
		return paddleVelocityX;
	}

	public float getVelocityY() 
	{
		return paddleVelocityY;
	}
	
	/**
	 * Static scratch vectors used by the shotgun to build its pellet directions.
	 */
	private static final Vector3D tempVector = new Vector3D();
	private static final Vector3D tempVector2 = new Vector3D();

	/**
	 * Consecutive ball hits on the outer 10% of the paddle, counted toward the close-call bonus.
	 */
	private int edgeShotCount;

	/**
	 * Nudges a ball toward the brick it will land nearest. For each destructible brick, bounceToZ
	 * fills Ball.sharedBounceInfo with the landing x/y at the brick's z and the wall-flip counts.
	 * The brick with the smallest squared miss wins; on a tie, the later brick wins.
	 */
	private void reaimBall(PhysicsObject ball)
	{
		Vector bricks = room.getBricks();
		int count = bricks.size();
		
		if(count == 0)
			return;
		
		float ballZ = ball.currentState.position.z;
		float ballVX = ball.currentState.velocity.x;
		float ballVY = ball.currentState.velocity.y;
		float ballVZ = ball.currentState.velocity.z;
		
		float bestDist = Float.POSITIVE_INFINITY;
		PhysicsBrick closest = null;
		int closestFlipX = 0;
		int closestFlipY = 0;
		float closestFinalX = 0;
		float closestFinalY = 0;
		
		for(int i = 0; i < count; i++) {
			PhysicsBrick b = (PhysicsBrick)bricks.elementAt(i);
			if(b.isIndestructible())
				continue;
			
			float targetX = b.currentState.position.x;
			float targetY = b.currentState.position.y;
			float targetZ = b.currentState.position.z;
			((Ball)ball).bounceToZ(targetZ, null);
			
			float finalPosX = Ball.sharedBounceInfo.finalPosX;
			float finalPosY = Ball.sharedBounceInfo.finalPosY;
			int flipX = Ball.sharedBounceInfo.flipX;
			int flipY = Ball.sharedBounceInfo.flipY;
			
			float compareDist = (finalPosX - targetX)*(finalPosX - targetX) + (finalPosY - targetY)*(finalPosY - targetY);
			if(compareDist <= bestDist) {
				bestDist = compareDist;
				closest = b;
				closestFinalX = finalPosX;
				closestFinalY = finalPosY;
				closestFlipX = flipX;
				closestFlipY = flipY;
			}
		}
		if(closest != null) {
			float targetMaxX = closest.maxX;
			float targetMinX = closest.minX;
			float targetMaxY = closest.maxY;
			float targetMinY = closest.minY;

			// Clamping the landing point to the brick's extents gives the nearest point on the
			// brick to aim for.
			float targetX;
			if(closestFinalX > targetMaxX) 
				targetX = targetMaxX;
			else if(closestFinalX < targetMinX)
				targetX = targetMinX;
			else
				targetX = closestFinalX;
			
			float targetY;
			if(closestFinalY > targetMaxY)
				targetY = targetMaxY;
			else if(closestFinalY < targetMinY)
				targetY = targetMinY;
			else
				targetY = closestFinalY;
			
			float targetZ = closest.currentState.position.z;
			
			// Time to reach the brick's z; dividing the miss by it gives the velocity change
			// needed on each axis.
			float dist = (targetZ - ballZ) / ballVZ;
			
			float extraX = (targetX - closestFinalX) / dist;
			float extraY = (targetY - closestFinalY) / dist;
			
			// count now holds breakable bricks, and the allowed nudge shrinks as it grows. With 2
			// bricks, a change above 24% of the axis speed (plus 0.03) that is also at least 0.1
			// is dropped; otherwise it is capped at 12%.
			count = room.getBreakableBrickCount();
			
			float maxAdjust = .24f / count;
			float maxTryAdjust = .48f / count;
			
			float percentX = Math.abs(extraX / (Math.abs(ballVX) + 0.03f));
			float percentY = Math.abs(extraY / (Math.abs(ballVY) + 0.03f));
			
			if((percentX < maxTryAdjust || Math.abs(extraX) < .1f) && (percentY < maxTryAdjust || Math.abs(extraY) < .1f)) {
				if(percentX > maxAdjust) {
					extraX *= maxAdjust / percentX;
				}
				if(percentY > maxAdjust) {
					extraY *= maxAdjust / percentY;
				}
				float oldMagnitude = ball.currentState.velocity.getMagnitude();
				// An odd number of wall flips mirrors that axis, so the correction is applied with
				// the opposite sign. The magnitude is then restored, so only the direction
				// changes.
				ball.currentState.velocity.x += (closestFlipX % 2 == 0) ? extraX : -extraX;
				ball.currentState.velocity.y += (closestFlipY % 2 == 0) ? extraY : -extraY;
				ball.currentState.velocity.setMagnitude(oldMagnitude);
			}
		}
	}
	
	public void didCollideWithObject(PhysicsObject other, Vector3D where)
	{
		if(other instanceof Ball) {
			SoundManager.play("paddle_hit.ogg");
			// where is the contact point relative to the paddle centre, so these are signed
			// fractions of sizex and sizey.
			float xPercent = where.x / sizex;
			float yPercent = where.y / sizey;
			if(xPercent >= .9f || yPercent >= .9f ||
					xPercent <= -.9f || yPercent <= -.9f) {
				// The second consecutive edge hit earns 15 + 5*count points, 25 for two, if 2 s of
				// level time have passed since the last bonus. Otherwise the count keeps growing:
				// a third hit would pay 30. Any central hit resets the count.
				edgeShotCount++;
				if(edgeShotCount >= 2) {
					double now = room.getGame().getLevelTime();
					if(now > lastCloseCallBonus + 2) {
						room.getGame().addBonus(new Bonus(Strings.getString("CloseCallBonus"), 15 + 5 * edgeShotCount, false), currentState.position.x + where.x, currentState.position.y + where.y, currentState.position.z + where.z - 3);
						edgeShotCount = 0;
						lastCloseCallBonus = now;
					}
				}
			} else {
				edgeShotCount = 0;
			}
			// Steers balls hit off-centre. At xPercent 0.8, vx gains 2 + 0.3*10 = 5 and the speed
			// is then restored, so only the angle changes. Between -0.5 and 0.5 nothing is added,
			// and each axis is handled on its own.
			if(xPercent > EDGE_REGION_PERCENT) {
				float speed = other.currentState.velocity.getMagnitude();
				other.currentState.velocity.x += 2 + (xPercent - EDGE_REGION_PERCENT) * 10;
				other.currentState.velocity.setMagnitude(speed);
			} else if(xPercent < -EDGE_REGION_PERCENT) {
				float speed = other.currentState.velocity.getMagnitude();
				other.currentState.velocity.x += -2 + (xPercent + EDGE_REGION_PERCENT) * 10;
				other.currentState.velocity.setMagnitude(speed);
			}
			if(yPercent > EDGE_REGION_PERCENT) {
				float speed = other.currentState.velocity.getMagnitude();
				other.currentState.velocity.y += 2 + (yPercent - EDGE_REGION_PERCENT) * 10;
				other.currentState.velocity.setMagnitude(speed);
			} else if(yPercent < -EDGE_REGION_PERCENT) {
				float speed = other.currentState.velocity.getMagnitude();
				other.currentState.velocity.y += -2 + (yPercent + EDGE_REGION_PERCENT) * 10;
				other.currentState.velocity.setMagnitude(speed);
			}
			
			// Always sends the ball toward -z, where updateTarget finds the brick layers; z is
			// clamped to the radius so the ball cannot sink behind the paddle.
			if(other.currentState.velocity.z > 0) {
				other.currentState.velocity.z = -other.currentState.velocity.z;
			}
			
			float maxBallZ = other.getRadius();
			if(other.currentState.position.z > maxBallZ)
				other.currentState.position.z = maxBallZ;
			
			// The re-aim assist runs only when three or fewer breakable bricks remain.
			if(room.getBreakableBrickCount() <= 3) {
				reaimBall(other);
			}
		}
	}
	
	public boolean shouldCollideWith(PhysicsObject other, Vector3D where)
	{
		return !forceFieldBroken;
	}
	
	/**
	 * Does nothing if unchanged; any change cancels a catch special. On breaking, the flag is set
	 * before the release, so held balls are forced out even if sticky. The rims are sized from the
	 * full base or giant size, not from a size mid-transition.
	 */
	public void setForceFieldBroken(boolean b)
	{
		if(forceFieldBroken != b) {
			if(currentType == SPECIAL_CATCH)
				setSpecial(SPECIAL_NONE);
			forceFieldBroken = b;
			PhysicsSimulator simulator = room.getPhysicsSimulator();
			if(b) {
				SoundManager.play("spike_shatter.ogg");
				setShouldCatchBalls(false);
				float width;
				float height;
				if(currentType == Paddle.SPECIAL_LARGE) {
					width = getGiantPaddleWidth();
					height = getGiantPaddleHeight();
				} else {
					width = getPaddleWidth();
					height = getPaddleHeight();
				}
				paddleRimBoxes[0].reinitialize(width, height * .1f, PADDLE_DEPTH, 42);
				paddleRimBoxes[1].reinitialize(width, height * .1f, PADDLE_DEPTH, 42);
				paddleRimBoxes[2].reinitialize(width * .1f, height, PADDLE_DEPTH, 42);
				paddleRimBoxes[3].reinitialize(width * .1f, height, PADDLE_DEPTH, 42);
				updatePaddleRimBoxPositions();
				for(int i = 0; i < paddleRimBoxes.length; i++) {
					simulator.addObject(paddleRimBoxes[i]);
				}
			} else {
				for(int i = 0; i < paddleRimBoxes.length; i++) {
					simulator.removeObject(paddleRimBoxes[i]);
				}
			}
		}
	}
	
	/**
	 * A rim strip that collides only with balls and turns them toward -z like the paddle, but
	 * plays no sound, applies no edge steering and awards no bonus.
	 */
	public static class PaddleRimBox extends FixedBox
	{
		/**
		 * Leaves paddle null until initWithStateLoader restores it.
		 */
		public PaddleRimBox()
		{
			super();
		}
		
		public PaddleRimBox(float width, float height, float depth, Paddle p)
		{
			super(width, height, depth);
			this.paddle = p;
		}
		
		private Paddle paddle;
		
		public boolean shouldCollideWith(PhysicsObject other, Vector3D where)
		{
			return other instanceof Ball;
		}
		
		public void didCollideWithObject(PhysicsObject other, Vector3D where)
		{
			if(other.currentState.velocity.z > 0) {
				other.currentState.velocity.z = -other.currentState.velocity.z;
			}
			float maxBallZ = other.getRadius();
			if(other.currentState.position.z > maxBallZ)
				other.currentState.position.z = maxBallZ;
		}
		
		public Paddle getPaddle()
		{
			return paddle;
		}
		
		public void saveState(PLStateSaver saver)
		{
			saver.set("paddle", paddle);
			super.saveState(saver);
		}
		
		public void initWithStateLoader(PLStateLoader loader)
		throws StateSaverException
		{
			paddle = (Paddle)loader.getObject("paddle", true);
			super.initWithStateLoader(loader);
		}
	}
	
	/**
	 * Current size against the base: sizex 2 gives 2*2/4 = 1, and sizex 3 gives 1.5. These scales
	 * place the laser emitters.
	 */
	public float getScaleX()
	{
		return (2 * sizex / Paddle.getPaddleWidth()) * Paddle.PADDLE_SCALE;
	}

	public float getScaleY() 
	{
		return (2 * sizey / Paddle.getPaddleHeight()) * Paddle.PADDLE_SCALE;
	}
	
	/**
	 * Level time of the last close-call bonus; saveState does not write it.
	 */
	private double lastCloseCallBonus;
	
	/**
	 * Most keys equal to their default value are skipped. Firing, seek, sticky, the lasers, the
	 * aim point and the timing counters are not written here.
	 */
	public void saveState(PLStateSaver saver)
	{
		super.saveState(saver);
		if(typeTransition < 1 && previousType != SPECIAL_NONE) {
			saver.set("previousType", previousType);
		}
		if(currentType != SPECIAL_NONE) {
			saver.set("currentType", currentType);
		}
		saver.set("typeTransition", typeTransition);
		if(specialMax != 0) {
			saver.set("specialMax", specialMax);
		}
		if(specialRemaining != 0) {
			saver.set("specialRemaining", specialRemaining);
		}
		if(specialDecayRate != 0) {
			saver.set("specialDecayRate", specialDecayRate);
		}
		if(catching) {
			saver.set("catching", catching);
		}
		if(forceFieldBroken) {
			saver.set("forceFieldBroken", forceFieldBroken);
		}
		saver.set("setX", setX);
		saver.set("setY", setY);
		saver.set("lastX", lastX);
		saver.set("lastY", lastY);
		saver.set("paddleVelocityX", paddleVelocityX);
		saver.set("paddleVelocityY", paddleVelocityY);
		saver.set("caughtBalls", caughtBalls);
		saver.set("room", room);
		if(edgeShotCount != 0) {
			saver.set("edgeShotCount", edgeShotCount);
		}
	}
	
	/**
	 * Reads every key, including those saveState may skip, so absent keys take whatever the loader
	 * returns for them. room and caughtBalls are restored as object references.
	 */
	public void initWithStateLoader(PLStateLoader loader)
	throws StateSaverException
	{
		super.initWithStateLoader(loader);
		previousType = loader.getInt("previousType");
		currentType = loader.getInt("currentType");
		typeTransition = loader.getFloat("typeTransition");
		specialMax = loader.getFloat("specialMax");
		specialRemaining = loader.getFloat("specialRemaining");
		specialDecayRate = loader.getFloat("specialDecayRate");
		catching = loader.getBoolean("catching");
		forceFieldBroken = loader.getBoolean("forceFieldBroken");
		setX = loader.getFloat("setX");
		setY = loader.getFloat("setY");
		lastX = loader.getFloat("lastX");
		lastY = loader.getFloat("lastY");
		paddleVelocityX = loader.getFloat("paddleVelocityX");
		paddleVelocityY = loader.getFloat("paddleVelocityY");
		caughtBalls = loader.getVector("caughtBalls");
		room = (GameRoom) loader.getObject("room", true);
		edgeShotCount = loader.getInt("edgeShotCount");
	}

	/**
	 * True while balls are held or a budget remains, except for reverse. Large has no budget, so
	 * it alone does not count.
	 */
	public boolean hasLimitedPowerup()
	{
		return caughtBalls.size() > 0 || ((specialRemaining > 0) && (currentType != SPECIAL_REVERSE));
	}

	public boolean isForceFieldBroken()
	{
		return forceFieldBroken;
	}
}
