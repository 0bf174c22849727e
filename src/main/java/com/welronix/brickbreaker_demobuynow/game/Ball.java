/*
 * A ball that flies through the room, sizes itself by depth and power-up, and reacts to bricks,
 * the paddle and walls. Each frame, update() applies cheats and slow time, eases the radius toward
 * its target, counts down timed specials and pulls toward the paddle under gravity. It then either
 * moves through Sphere.update or stays pinned while caught, and it marks the ball dead once it
 * passes the paddle. shouldCollideWith scores and damages bricks through a Combo and decides
 * whether the ball passes through, while didCollideWithObject alters velocity after a bounce.
 * Listeners hear about type changes and removal.
 */
package com.welronix.brickbreaker_demobuynow.game;

import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Sphere;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.system.saving.StateSaverException;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.util.MathUtilities;
import com.welronix.util.Random;

import java.util.Vector;

public class Ball extends Sphere
{
	/**
	 * MAX_SPEED and MIN_SPEED clamp the crazy, slow-ball and fast-ball speed changes.
	 */
	public static final float MAX_SPEED = 18f;
	public static final float MIN_SPEED = 5f;
	/**
	 * Base speed at a level ball speed of 1; getNaturalSpeed and the bounce blends multiply it by
	 * the level's factor.
	 */
	public static final float NATURAL_SPEED = 11f;
	
	public static final float RADIUS = 0.4f;
	/**
	 * Works out to 1.6, used for both the giant and giant-bomb specials regardless of depth.
	 */
	public static final float GIANT_RADIUS = RADIUS * 4f;
	
	/**
	 * Codes kept in specialType and saved as-is; SPECIAL_NONE means no special behaviour is
	 * active.
	 */
	public static final int SPECIAL_NONE = 0;
	public static final int SPECIAL_BOMB = 12;
	public static final int SPECIAL_CANNON = 13;
	public static final int SPECIAL_GRAVITY = 14;
	public static final int SPECIAL_CRAZY = 15;
	public static final int SPECIAL_GIANT = 16;
	public static final int SPECIAL_GIANT_BOMB = 19;
	public static final int SPECIAL_SLOW_TIME = 18;
	
	/**
	 * Static scratch vector shared by every ball and reused by shouldCollideWith,
	 * randomizeDirection and bounceToZ, so its contents only hold within a single call.
	 */
	private static final Vector3D tempVector = new Vector3D();
	/**
	 * Filled by bounceToZ when the caller passes null.
	 */
	public static final BounceInfo sharedBounceInfo = new BounceInfo();

	/**
	 * Non-null while the paddle holds the ball; update then skips physics motion, and the offsets
	 * below place the ball relative to the paddle.
	 */
	private Paddle caughtByPaddle;
	private float paddleOffsetX;
	private float paddleOffsetY;
	private float paddleOffsetZ;
	
	public boolean visible = true;
	
	private Vector listeners = new Vector();
	
	private Game game;
	private GameRoom room;
	private Combo combo;
	
	/**
	 * Set once the ball passes the paddle; a dead ball ignores paddle contact and is removed after
	 * travelling past z 7.
	 */
	private boolean dead;
	
	private int specialType;
	
	/**
	 * Counts down in seconds, but only while specialTimerMax is non-zero; 0 there marks an untimed
	 * special such as bomb or gravity.
	 */
	private float specialTimer;
	private float specialTimerMax;
	/**
	 * Counts paddle hits while crazy (ends at 2) or gravity (ends at 5).
	 */
	private int specialHitCounter;
	
	/**
	 * Updated on every collision, including walls, so the long-shot bonus only fires for two
	 * bricks hit back to back.
	 */
	private PhysicsObject lastHitObject;

	// When we are resized, we gradually resize to wherever we end up being, applied as a scaling on the normal target radius.
	// This happens automatically in update()
	private float targetRadiusScale = 1.0f;
	
	/**
	 * Leaves game, room and combo unset; initWithStateLoader assigns them.
	 */
	public Ball()
	{
		super();
	}
	/**
	 * Starts at the normal radius with gravity off, since update applies its own pull for the
	 * gravity special, and opens a ball-damage Combo owned by this ball.
	 */
	public Ball( Game game, GameRoom room )
	{
		super( RADIUS );
		this.game = game;
		this.room = room;
		
        affectedByGravity = false;

		combo = new Combo( game );
		combo.damageType = Combo.BALL;
		combo.open( this );
	}
	
	/** Sets the fraction to scale us by (1 = unscaled)*/
	public void setTargetRadiusScale( float targetRadiusScale )
	{
		this.targetRadiusScale = targetRadiusScale;
	}
	private float getTargetRadius()
	{
		return getUnscaledTargetRadius() * targetRadiusScale;
	}
	/**
	 * Grows the ball as it nears the paddle: back of the room or moving away gives 0.4, z between
	 * -7 and -4 scales linearly, and closer than -4 gives 0.48. For example, z -5.5 gives 0.4 * (1
	 * + 0.2 * 1.5 / 3) = 0.44. Giant specials always give 1.6.
	 */
	float getUnscaledTargetRadius()
	{
		if ( specialType == SPECIAL_GIANT || specialType == SPECIAL_GIANT_BOMB )
		{
			return Ball.GIANT_RADIUS;
		}
		float z = currentState.position.z;
		if ( currentState.velocity.z < 0f || z < -7f ) // moving away from paddle or we're in the back stretch
		{
			return Ball.RADIUS;
		}
		if ( z < -4 )
		{
			return RADIUS * ( 1 + 0.2f * ( 7 + z ) / 3 );
		}
		else
		{
			return Ball.RADIUS * 1.2f;
		}
	}

	@Override
	public void update( float dt )
	{
		// Zeroes velocity every frame while the cheat is on, so the ball stays put.
		if ( CheatCodes.ballStopCheatActive )
		{
			currentState.velocity.zero();
		}
		
		// Applies the cheat special once per frame until its repeat count runs out.
		if ( CheatCodes.addBallSpecialCheat != 0 )
		{
			applySpecial( CheatCodes.addBallSpecialCheat );
			CheatCodes.applyBallSpecialCheatRepeats--;
			if ( CheatCodes.applyBallSpecialCheatRepeats <= 0 )
			{
				CheatCodes.addBallSpecialCheat = 0;
				CheatCodes.applyBallSpecialCheatRepeats = 0;
			}
		}
		
		// Slows only this ball's clock by scaling dt. At z -3, mod is 1 - 0.9 / 9 = 0.9; at z -1
		// or nearer it is 0.1. Because dt is scaled here, radius easing and the special timer,
		// including slow time's own 30 seconds, also run slower near the paddle.
		if ( specialType == SPECIAL_SLOW_TIME )
		{
			float mod;
			if ( currentState.position.z < -1 )
			{
				mod = 1 - 0.9f / ( currentState.position.z * currentState.position.z );
			}
			else
			{
				mod = 0.1f;
			}
			dt *= mod;
		}
		
		// If the ball is smaller than it should be, grown to normal. Same for the reverse.
		float targetRadius = getTargetRadius();
		float radius = getRadius();
		
		// Moves the radius one unit per second toward the target and clamps it there; growing from
		// 0.4 to 1.6 takes 1.2 seconds.
		if ( radius < targetRadius )
		{
			radius += dt;
			if ( radius > targetRadius ) radius = targetRadius;
			setRadius( radius );
		}
		else if ( radius > targetRadius )
		{
			radius -= dt;
			if ( radius < targetRadius ) radius = targetRadius;	
			setRadius( radius );
		}

		if ( specialTimerMax != 0 )
		{
			specialTimer -= dt;
			if ( specialTimer <= 0 )
			{
				specialTimerMax = 0;
				specialTimer = 0;
				setSpecialType( SPECIAL_NONE );
			}
		}
		
		// decayFactor is 0.1^dt, so lateral velocity keeps 10% per second while being pulled
		// toward the paddle's x/y at 5 per second per unit of distance. Speed is then eased toward
		// the level's natural speed by the same factor; at dt 1/60 the factor is about 0.962.
		if ( specialType == SPECIAL_GRAVITY )
		{
			Paddle paddle = room.getPaddle();
			Vector3D paddlePos = paddle.currentState.position;
			float deltaX = paddlePos.x - currentState.position.x;
			float deltaY = paddlePos.y - currentState.position.y;
			float decayFactor = (float) MathUtilities.pow( 0.1, dt );
			currentState.velocity.x = currentState.velocity.x * decayFactor + deltaX * 5 * dt;
			currentState.velocity.y = currentState.velocity.y * decayFactor + deltaY * 5 * dt;
			float speed = currentState.velocity.getMagnitude();
			currentState.velocity.setMagnitude( speed * decayFactor + ( 1 - decayFactor ) * Ball.getNaturalSpeed( room.getLevel() ) );
		}
		
		// While caught, Sphere.update is skipped, so the ball does not integrate its own motion;
		// followPaddle sets its position.
		if ( caughtByPaddle == null )
		{
			super.update( dt );
			visible = true;
		}
		else
		{
			if ( caughtByPaddle.isSticky() )
			{
				// Blink to show that it's stuck
				visible = ! visible;
			}
			else
			{
				visible = true;
			}
		}
		
		// Fires once, when the ball is past z 0.5 and still heading toward +z. The multiplier is
		// reset to 1 before the combo closes.
		if ( currentState.position.z > 0.5f && ! dead && currentState.velocity.z > 0 )
		{
			dead = true;
			game.ballPassedPaddle( this );
			room.killBall( this );
			
			combo.setHitMultiplier( 1 );
			combo.close( this );
		}
		else if ( dead )
		{
			// A dead ball keeps flying until z passes 7, then the room drops it.
			if ( currentState.position.z > 7 )
			{
				room.removeDeadBall( this );
			}
		}
	}

public interface Listener
{
	public void ballTypeChanged( Ball ball );
	public void ballRemoved( Ball ball );
}
	/**
	 * Tells each listener the ball has left the room.
	 */
	void removed()
	{
		int count = listeners.size();
		for ( int i = 0; i < count; i++ )
		{
			Listener listener = (Listener) listeners.elementAt( i );
			listener.ballRemoved( this );
		}
	}
	
	/**
	 * Returning false lets the ball pass through the other object. Room collision listeners are
	 * notified in every case except a dead ball touching the paddle.
	 */
	@Override
	public boolean shouldCollideWith( PhysicsObject other, Vector3D commonNormal )
	{
		boolean returnValue = true;
		if ( other instanceof PhysicsBrick )
		{
			PhysicsBrick b = (PhysicsBrick) other;
			// Unlocking happens before willBreak, so a held key lets this same hit damage the
			// brick.
			if ( b.isLocked() && game.hasKey() )
			{
				b.unlock();
				game.useKey();
			}
			int damage = getDamage();
			// Cannon passes through only bricks that will break; surviving bricks still bounce it.
			// Breaking hits score 10 with any special, 5 without.
			if ( b.willBreak( damage ) )
			{
				combo.increaseHitMultiplier();
				if ( specialType != SPECIAL_NONE )
				{
					combo.addPoints( 10 );
				}
				else
				{
					combo.addPoints( 5 );
				}
				if ( specialType == SPECIAL_CANNON )
				{
					returnValue = false;
				}
			}
			b.damage( damage, combo );
			if ( specialType == SPECIAL_BOMB )
			{
				// The combo reports explosion damage only during the blast, then goes back to ball
				// damage; each bomb is spent on its first brick.
				combo.damageType = Combo.EXPLOSION;
				game.blowUpBall( this, combo, false );
				combo.damageType = Combo.BALL;
				setSpecialType( SPECIAL_NONE );
			}
			if ( specialType == SPECIAL_GIANT_BOMB )
			{
				game.blowUpBall( this, combo, true );
				setSpecialType( SPECIAL_NONE );
			}
			// Two consecutive brick hits more than 12 units apart (squared distance over 144)
			// award a long-shot bonus at the ball.
			if ( lastHitObject instanceof PhysicsBrick )
			{
				tempVector.setFrom( lastHitObject.currentState.position );
				tempVector.subtract( other.currentState.position );
				if ( tempVector.getSquaredMagnitude() > 12 * 12 )
				{
					game.addBonus( new Bonus( Bonus.LONG_SHOT ), currentState.position.x, currentState.position.y, currentState.position.z );
				}
			}
		}
		else if ( other instanceof Paddle || other instanceof Paddle.PaddleRimBox )
		{
			if ( combo.getHitMultiplier() != 0 )
			{
				if ( ! dead )
				{
					// If the ball hasn't been killed but there is still a combo open, that means the ball is now torpedoing the paddle, or that the
					// player had already broken everything without hitting the paddle, opening a new combo.
					combo.close( this );
					combo = new Combo( game );
					combo.damageType = Combo.BALL;
					combo.open( this );
				}
			}
			// A dead ball passes through the paddle.
			if ( dead )
			{
				return false;
			}
			Paddle paddle;
			if ( other instanceof Paddle )
			{
				paddle = (Paddle) other;
			}
			else
			{
				paddle = ( (Paddle.PaddleRimBox) other ).getPaddle();
			}
			// If the paddle does not catch the ball, velocity moves 15% toward the paddle's
			// lateral velocity. Speed becomes 90% of the old speed plus 10% of the natural speed.
			// For example, speed 15 at level speed 1 becomes 13.5 + 1.1 = 14.6.
			if ( paddle.catchBall( this ) )
			{
				getCaughtByPaddle( paddle );
			}
			else
			{
			    // Add a little of the paddle's speed
			    float speed = currentState.velocity.getMagnitude();
			    
			    currentState.velocity.x += ( paddle.getVelocityX() - currentState.velocity.x ) * 0.15f;
			    currentState.velocity.y += ( paddle.getVelocityY() - currentState.velocity.y ) * 0.15f;
			    currentState.velocity.setMagnitude( speed * 0.9f + NATURAL_SPEED * room.level.getBallSpeed() * 0.1f );
			}
			if ( specialType == Ball.SPECIAL_CRAZY )
			{
				// The ball has been crazy enough, we'll let it go
				specialHitCounter++;
				if ( specialHitCounter == 2 )
				{
					setSpecialType( Ball.SPECIAL_NONE );
				}
			}
			else if ( specialType == Ball.SPECIAL_GRAVITY )
			{
				// The ball has been gravitationalistic (?) enough, we'll let it go
				specialHitCounter++;
				// Gravity also resets speed to the natural speed on every paddle hit.
				if ( specialHitCounter == 5 )
				{
					setSpecialType( Ball.SPECIAL_NONE );
				}
				currentState.velocity.setMagnitude( getNaturalSpeed( room.level ) ); 
			}
		}

		lastHitObject = other;
		
		room.notifyCollisionListeners( this, other );

		return returnValue;
	}

	/**
	 * Keeps the current x/y offset. It places the ball just in front of the paddle's face: half
	 * the paddle depth plus the radius plus 0.01 toward -z. Infinite mass stops collisions from
	 * pushing it.
	 */
	public void getCaughtByPaddle( Paddle paddle )
	{
		caughtByPaddle = paddle;
		paddleOffsetX = currentState.position.x - paddle.currentState.position.x;
		paddleOffsetY = currentState.position.y - paddle.currentState.position.y;
		paddleOffsetZ = -0.5f * paddle.getDepth() - getRadius() - 0.01f;
		hasInfiniteMass = true;
	}
	
	/**
	 * Each call multiplies the remaining gap to the target offset by damping. Because damping is a
	 * constant raised to dt, the easing rate does not depend on frame length. With onlyTrackZ, the
	 * x/y offsets stay fixed.
	 */
	public void followPaddle( float dt, Vector3D paddlePosition, Vector3D paddleOffset, boolean onlyTrackZ ) 
	{
		// Exponentially ease the current offset toward the target offset.
		float damping = (float) MathUtilities.pow( 9.31323e-10, dt );
		float undamping = ( 1f - damping );
		if ( ! onlyTrackZ )
		{
			paddleOffsetX = paddleOffsetX * damping + paddleOffset.x * undamping;
			paddleOffsetY = paddleOffsetY * damping + paddleOffset.y * undamping;
		}
		paddleOffsetZ = paddleOffsetZ * damping + paddleOffset.z * undamping;
		currentState.position.x = paddlePosition.x + paddleOffsetX;
		currentState.position.y = paddlePosition.y + paddleOffsetY; 		
		currentState.position.z = paddlePosition.z + paddleOffsetZ;
	}
	
	@Override
	public void didCollideWithObject( PhysicsObject other, Vector3D commonNormal )
	{
		// Crazy takes precedence over the wall tweak; it turns the velocity up to pi/4 at random.
		if ( specialType == SPECIAL_CRAZY )
		{
			float amount = (float) Math.PI / 4;
			
			randomizeDirection( amount );
			
			// Also randomize speed (make it wildly inconsistent)
			float factor = Random.sharedRandom.nextFloat() + 0.5f;
			if ( factor > 1 )
			{
				factor = 1 / ( factor - 1 );
			}
			float newSpeed = currentState.velocity.getMagnitude() * factor;
			if ( newSpeed > MAX_SPEED )
			{
				newSpeed = MAX_SPEED;
			}
			else if ( newSpeed < MIN_SPEED )
			{
				newSpeed = MIN_SPEED;
			}
			currentState.velocity.setMagnitude( newSpeed );
		}
		else if ( other instanceof Wall )
		{
			distortBallVelocityForWallBounce( currentState.velocity, false );
		}
	}
	
	public void randomizeDirection( float amount )
	{
		// Build an axis perpendicular to the ball's velocity, spin it by a random angle about the velocity,
		// then rotate the velocity about that axis by a random amount up to the given range.
		Vector3D fleeDirection = currentState.velocity, rotationAxis = tempVector;
		rotationAxis.set( 1, 1, 1 );
		// Solves for the axis component along the velocity's largest-magnitude component so the
		// axis is perpendicular, while the other two components stay 1. For example, velocity (0,
		// 0, 5) gives axis (1, 1, 0).
		if ( Math.abs( fleeDirection.x ) > Math.abs( fleeDirection.y ) )
		{
			if ( Math.abs( fleeDirection.z ) > Math.abs( fleeDirection.x ) )
			{
				rotationAxis.z = - ( rotationAxis.x * fleeDirection.x + rotationAxis.y * fleeDirection.y ) / fleeDirection.z;
			}
			else
			{
				rotationAxis.x = - ( rotationAxis.z * fleeDirection.z + rotationAxis.y * fleeDirection.y ) / fleeDirection.x;
			}
		}
		else
		{
			if ( Math.abs( fleeDirection.z ) > Math.abs( fleeDirection.y ) )
			{
				rotationAxis.z = - ( rotationAxis.x * fleeDirection.x + rotationAxis.y * fleeDirection.y ) / fleeDirection.z;
			}
			else
			{
				rotationAxis.y = - ( rotationAxis.x * fleeDirection.x + rotationAxis.z * fleeDirection.z ) / fleeDirection.y;
			}
		}
		
		rotationAxis.rotate( fleeDirection, Random.sharedRandom.nextFloat() * 2 * (float) Math.PI );
		
		currentState.velocity.rotate( rotationAxis, Random.sharedRandom.nextFloat() * amount );
	}
	/**
	 * Without flip, a bounce with |z| below the natural speed gets 0.2 more z along its sign, and
	 * speed blends 90% old with 10% natural. With flip, the same step runs backward: z loses 0.2
	 * and the blend is inverted, since 1.1111112 is 1 / 0.9. This backward form is used by
	 * bounceToZ when it traces against the direction of motion.
	 */
	private void distortBallVelocityForWallBounce( Vector3D ballVelocity, boolean flip )
	{
		if ( ! flip )
		{
			if ( Math.abs( ballVelocity.z ) < NATURAL_SPEED )
			{
				float magnitude = ballVelocity.getMagnitude();
				// A z of exactly 0 is pushed toward +z.
				ballVelocity.z += ballVelocity.z < 0 ? -0.2f : 0.2f;
				ballVelocity.setMagnitude( magnitude * 0.9f + NATURAL_SPEED * room.level.getBallSpeed() * 0.1f );
			}
			return;
		}
		
		float magnitude = ballVelocity.getMagnitude();
		ballVelocity.z -= ballVelocity.z < 0 ? -0.2f : 0.2f;
		ballVelocity.setMagnitude( ( magnitude - NATURAL_SPEED * room.level.getBallSpeed() * 0.1f ) * 1.1111112f );
	}
	private int getDamage()
	{
		return 100;
	}

	public void addListener( Listener listener )
	{
		listeners.addElement( listener );
	}
	
	public void removeListener( Listener listener )
	{
		listeners.removeElement( listener );
	}
	
	public void applySpecial( Special special )
	{
		applySpecial( special.getType() );
	}
	
	/**
	 * Slow and fast ball scale speed by 0.5 or 1.25 and clamp to MIN/MAX. Crazy and giant last 15
	 * seconds, slow time 30 and cannon 10. Bomb and gravity clear the timer, so they stay until
	 * used up. A bomb on a giant, or a giant on a bomb, yields a giant bomb.
	 */
	private void applySpecial( int type )
	{
		switch ( type )
		{
			case Special.TYPE_SPIKE_BALL:
				game.getRoom().makeSpikeBall( this );
				break;
			case Special.TYPE_MULTI_BALL:
				game.getRoom().spawnBalls( this );
				break;
			case Special.TYPE_SLOW_BALL:
				currentState.velocity.scale( 0.5f );
				if ( currentState.velocity.getSquaredMagnitude() < MIN_SPEED * MIN_SPEED )
				{
					currentState.velocity.setMagnitude( MIN_SPEED );
				}
				break;
			case Special.TYPE_FAST_BALL:
				currentState.velocity.scale( 1.25f );
				if ( currentState.velocity.getSquaredMagnitude() > MAX_SPEED * MAX_SPEED )
				{
					currentState.velocity.setMagnitude( MAX_SPEED );
				}
				break;
			case Special.TYPE_CRAZY_BALL:
				specialTimerMax = 15;
				specialTimer = 15;
				specialHitCounter = 0;
				setSpecialType( Ball.SPECIAL_CRAZY );
				break;
			case Special.TYPE_BOMB_BALL:
				specialTimerMax = 0;
				specialTimer = 0;
				if ( specialType == SPECIAL_GIANT )
				{
					setSpecialType( SPECIAL_GIANT_BOMB );
				}
				else
				{
					setSpecialType( SPECIAL_BOMB );
				}
				break;
			case Special.TYPE_GIANT_BALL:
				if ( specialType == SPECIAL_BOMB )
				{
					setSpecialType( SPECIAL_GIANT_BOMB );
				}
				else
				{
					specialTimerMax = 15;
					specialTimer = 15;
					setSpecialType( SPECIAL_GIANT );
				}
				break;
			case Special.TYPE_SLOW_TIME:
				specialTimerMax = 30;
				specialTimer = 30;
				setSpecialType( SPECIAL_SLOW_TIME );
				break;
			case Special.TYPE_GRAVITY_BALL:
				specialHitCounter = 0;
				specialTimerMax = 0;
				specialTimer = 0;
				setSpecialType( SPECIAL_GRAVITY );
				break;
			case Special.TYPE_CANNON_BALL:
				specialTimerMax = 10;
				specialTimer= 10;
				setSpecialType( SPECIAL_CANNON );
		}
	}
	
	/**
	 * Does nothing when the type is unchanged. Otherwise it awards the giant-bomb bonus at the
	 * ball's position when that type is set, then notifies every listener.
	 */
	public void setSpecialType( int type )
	{
		if ( type != specialType )
		{
			specialType = type;
			
			if (type == SPECIAL_GIANT_BOMB)
			{
				game.addBonus( new Bonus( Bonus.GIANT_BOMB ), currentState.position.x, currentState.position.y, currentState.position.z );
			}
			
			int count = listeners.size();
			for ( int i = 0; i < count; i++ )
			{
				Listener listener = (Listener) listeners.elementAt( i );
				listener.ballTypeChanged( this );
			}
		}
	}

	
	
	/**
	 * Output of bounceToZ: flipX/flipY count bounces per axis, and resultValid is false when the
	 * bounce limit ran out before finalZ.
	 */
	public static class BounceInfo
	{
		public float finalPosX;
		public float finalPosY;	
		public int maxBounceCount = 5;
		public int flipX;
		public int flipY;
		public boolean resultValid;
	}
	
	/** Predicts where the ball reaches finalZ after bouncing off the side walls, filling in the final x/y position and the number of bounces on each axis. */
	public void bounceToZ( float finalZ, BounceInfo sharedInfo )
	{
		if ( sharedInfo == null )
		{
			sharedInfo = sharedBounceInfo;
		}
		float startX = currentState.position.x, startY = currentState.position.y, startZ = currentState.position.z;
		
		tempVector.setFrom( currentState.velocity );

		float r = getRadius();
		// The walls sit at x ±8 and y ±6, pulled in by the radius so the surface touches them; r
		// 0.4 gives x ±7.6.
		float maxX = 8 - r, minX = -maxX,
			maxY = 6 - r, minY = -maxY;
		
		int bounceCountX = 0, bounceCountY = 0;
		boolean hitZ;
		do
		{
			float hitZTime, hitYTime, hitXTime;
			hitZTime = ( finalZ - startZ ) / tempVector.z;
			// Each wall is chosen as the one met while z increases. When z velocity is negative,
			// the times come out negative and the trace runs back along the path, which is why the
			// wall tweak is applied with flip when a time is negative.
			hitYTime = ( ( tempVector.y > 0 ) == ( tempVector.z > 0 ) ? ( maxY - startY ) : ( minY - startY ) ) / tempVector.y;
			hitXTime = ( ( tempVector.x > 0 ) == ( tempVector.z > 0 ) ? ( maxX - startX ) : ( minX - startX ) ) / tempVector.x;
			
			float az = Math.abs( hitZTime ), ay = Math.abs( hitYTime ), ax = Math.abs( hitXTime );
			
			hitZ = false;
			// The smallest absolute time wins. On a tie, the else branch treats the target z as
			// reached. Each wall hit moves the start point to the contact and negates only that
			// axis's velocity.
			if ( ay < ax && ay < az )
			{
				// y is lowest: we hit the y-wall
				startX += tempVector.x * hitYTime; // figure out where we'd hit the wall
				startY += tempVector.y * hitYTime;
				startZ += tempVector.z * hitYTime;
				tempVector.y = -tempVector.y;
				bounceCountY++;
				
				distortBallVelocityForWallBounce( tempVector, hitYTime < 0 );
			}
			else if ( ax < ay && ax < az )
			{
				// we hit a side wall
				startX += tempVector.x * hitXTime;
				startY += tempVector.y * hitXTime;
				startZ += tempVector.z * hitXTime;
				bounceCountX++;
				tempVector.x = -tempVector.x;
				distortBallVelocityForWallBounce( tempVector, hitXTime < 0 );
			}
			else // we reach our dest before bumping into walls
			{
				startX += tempVector.x * hitZTime;
				startY += tempVector.y * hitZTime;
				hitZ = true;
			}
		} while ( ! hitZ && bounceCountX + bounceCountY < sharedInfo.maxBounceCount );
				
		sharedInfo.finalPosX = startX;
		sharedInfo.finalPosY = startY;
		sharedInfo.flipX = bounceCountX;
		sharedInfo.flipY = bounceCountY;
		sharedInfo.resultValid = hitZ;
	}
	
	public int getSpecialType()
	{
		return specialType;
	}
	
	/**
	 * Restores finite mass and frees the ball; the next update resumes physics and shows it
	 * steadily.
	 */
	public void release()
	{
		hasInfiniteMass = false;
		caughtByPaddle = null;
	}
	
	@Override
	public void saveState( PLStateSaver stateSaver )
	{
		super.saveState( stateSaver );
		
		stateSaver.set( "room", room );
		stateSaver.set( "game", game );
		stateSaver.set( "caughtByPaddle", caughtByPaddle );
		stateSaver.set( "combo", combo );
		stateSaver.set( "specialTimer", specialTimer );
		stateSaver.set( "specialTimerMax", specialTimerMax );
		stateSaver.set( "specialType", specialType );
		stateSaver.set( "dead", dead );
		stateSaver.set( "lastHitObject", lastHitObject );
		
		// The hit counter is written only for crazy or gravity balls, and paddle offsets only
		// while caught, though loading reads the counter unconditionally.
		if ( specialType == Ball.SPECIAL_CRAZY || specialType == Ball.SPECIAL_GRAVITY )
		{
			stateSaver.set( "crazyBallHits", specialHitCounter );
		}
		
		if ( caughtByPaddle != null )
		{
			stateSaver.set( "paddleOffsetX", paddleOffsetX );
			stateSaver.set( "paddleOffsetY", paddleOffsetY );
			stateSaver.set( "paddleOffsetZ", paddleOffsetZ );
		}
		// Stored as an offset from 1 so the default scale is not saved
		if ( targetRadiusScale != 1.0f )
		{
			stateSaver.set( "targetRadiusScale", targetRadiusScale - 1.0f );
		}
	}
	
	@Override
	public void initWithStateLoader( PLStateLoader stateLoader ) throws StateSaverException
	{
		super.initWithStateLoader( stateLoader );
		
		room = (GameRoom) stateLoader.getObject( "room", true );
		game = (Game) stateLoader.getObject( "game", true );
		caughtByPaddle = (Paddle) stateLoader.getObject( "caughtByPaddle", false );
		combo = (Combo) stateLoader.getObject( "combo", true );
		specialTimer = stateLoader.getFloat( "specialTimer" );
		specialTimerMax = stateLoader.getFloat( "specialTimerMax" );
		specialType = stateLoader.getInt( "specialType" );
		dead = stateLoader.getBoolean( "dead" );
		lastHitObject = (PhysicsObject) stateLoader.getObject( "lastHitObject" );
		specialHitCounter = stateLoader.getInt( "crazyBallHits" );
		
		if ( caughtByPaddle != null )
		{
			paddleOffsetX = stateLoader.getFloat( "paddleOffsetX" );
			paddleOffsetY = stateLoader.getFloat( "paddleOffsetY" );
			paddleOffsetZ = stateLoader.getFloat( "paddleOffsetZ" );
		}
		targetRadiusScale = 1 + stateLoader.getFloat( "targetRadiusScale" );
	}
	
	/**
	 * Level ball speed 1.2 gives 13.2.
	 */
	public static float getNaturalSpeed( Level level )
	{
		return NATURAL_SPEED * level.getBallSpeed();
	}

	public boolean isCaught()
	{
		return caughtByPaddle != null;
	}


}
