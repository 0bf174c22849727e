package com.welronix.brickbreaker_demobuynow.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.controllers.PaddleController;
import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.Bonus;
import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.brickbreaker_demobuynow.game.PhysicsBrick;
import com.welronix.brickbreaker_demobuynow.game.Special;
import com.welronix.brickbreaker_demobuynow.game.Statistics;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.ui.Director;
import com.welronix.ui.Node;

import java.nio.ByteBuffer;
import java.util.Vector;

import org.junit.Test;

/**
 * What the player picks up in play: paddle and ball power-ups (typed as cheat codes, the
 * player's fast path, or taken by the ball from where they float), extra lives, the safety net,
 * the spike ball, gems, keys and treasure, and bonuses.
 */
public class PowerUpTest extends PlayDevice {
	/** The hit points left in all the room's bricks. */
	private int hp() {
		int hp = 0;
		for (int i = 0; i < game.getRoom().getBricks().size(); i++)
			hp += ((PhysicsBrick) game.getRoom().getBricks().elementAt(i)).getHP();
		return hp;
	}

	/** Types the code and waits for the paddle to hold the power-up with its full charge (a timed one may have begun to run down). */
	private void paddlePowerUp(String code, int type, float charge) throws Exception {
		type(code);
		assertTrue(waitFor(() -> paddle.getSpecial() == type && paddle.getSpecialRemaining() > charge - 0.5f && paddle.getSpecialRemaining() <= charge, 2));
	}

	private void ballPowerUp(String code, int type) throws Exception {
		type(code);
		assertTrue(waitFor(() -> ball().getSpecialType() == type, 2));
	}

	/** Puts a floating power-up of the type at x, y, z, as a broken brick does. */
	private void floatPowerUp(float x, float y, float z, int type) throws Exception {
		onMain(() -> {
			game.getRoom().makeSpecial(x, y, z, type);
			return null;
		});
	}

	private float speed() {
		return ball().currentState.velocity.getMagnitude();
	}

	@Test
	public void gunPowerUpsShootAtTheBricksTheyAimAt() throws Exception {
		play("construction", 0);
		// The ball goes up the empty left side and is stopped there, out of the way.
		launch(-6, 4);
		assertTrue(waitFor(() -> ball().currentState.position.z < -3, 2));
		type("ballstop");
		float[] at = aim(0, 0);
		paddlePowerUp("zapzap", Paddle.SPECIAL_LASER, 20);
		assertTrue(waitFor(paddle::isTargetingBrick, 2));
		// The laser burns while the fire finger is held, and only then.
		int hp = hp();
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, at[0], at[1], 100, 150);
		assertTrue(waitFor(() -> hp() < hp && node(scene.getRoomView(), "LaserBeam3D") != null, 3));
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, at[0], at[1], 100, 150);
		settle();
		float left = paddle.getSpecialRemaining();
		assertTrue(left < 20);
		pass(0.3);
		assertEquals(left, paddle.getSpecialRemaining(), 0);
		// The shotgun's pellets and a missile each take one charge.
		paddlePowerUp("blastaway", Paddle.SPECIAL_SHOTGUN, 5);
		int hp2 = hp();
		fire(at);
		assertEquals(4, paddle.getSpecialRemaining(), 0);
		assertTrue(waitFor(() -> hp() < hp2, 2));
		paddlePowerUp("rocketon", Paddle.SPECIAL_MISSILE, 4);
		int missiled = Statistics.brokenWithMissile;
		fire(at);
		assertEquals(3, paddle.getSpecialRemaining(), 0);
		assertTrue(waitFor(() -> Statistics.brokenWithMissile > missiled, 3));
		lift(at);
	}

	@Test
	public void paddlePowerUpsGrowCatchAndReverseThePaddle() throws Exception {
		play("construction", 0);
		launch(0, 0);
		// A large-paddle power-up floating in the ball's way is taken by the ball.
		floatPowerUp(0, 0, -8, Paddle.SPECIAL_LARGE);
		assertTrue(waitFor(() -> paddle.getSpecial() == Paddle.SPECIAL_LARGE, 3));
		assertEquals(15, game.getLevelScore());
		assertEquals(1, game.getSpecialsCollected());
		assertTrue(waitFor(() -> node(scene, "SpecialDisplay") != null, 2));
		assertTrue(waitFor(() -> paddle.getWidth() == 6, 2));
		// With catch the paddle holds the ball when it comes back, three times.
		paddlePowerUp("catch22", Paddle.SPECIAL_CATCH, 3);
		assertTrue(waitFor(paddle::hasCaughtBalls, 5));
		assertEquals(2, paddle.getSpecialRemaining(), 0);
		// Reverse mirrors the finger for ten seconds.
		paddlePowerUp("backwards", Paddle.SPECIAL_REVERSE, 10);
		// The paddle turns over within a second.
		assertTrue(waitFor(() -> paddle.getTypeTransition() == 1, 2));
		float y = screenPoint(0, 0)[1];
		drag(240, y, 300, y);
		settle();
		assertEquals(-across(60), paddle.currentState.position.x, 0.1);
		assertTrue(paddle.getSpecialRemaining() < 9.5f);
	}

	@Test
	public void ballPowerUpsSplitSlowAndSpeedTheBall() throws Exception {
		play("construction", 0);
		launch(-6, 4);
		type("woah");
		assertTrue(waitFor(() -> Math.abs(speed() - 5) < 0.01f, 2));
		type("giddyup");
		assertTrue(waitFor(() -> Math.abs(speed() - 6.25f) < 0.01f, 2));
		type("ballsplit");
		assertTrue(waitFor(() -> game.getRoom().getBalls().size() == 3, 2));
		// Past four balls, each ball's loop still draws from its own vertices: the fifth from 32 on.
		type("ballsplit");
		Node loops = node(scene.getRoomView().getRoom3D(), "BallLoops");
		assertTrue(waitFor(() -> {
			ByteBuffer indices = (ByteBuffer) field(loops, "indexBuffer");
			return indices.capacity() >= 5 * 24 && indices.get(4 * 24) == 4 * 8;
		}, 2));
	}

	@Test
	public void explosiveBallPowerUpsBreakBricksAroundThem() throws Exception {
		play("construction", 0);
		holdBall();
		// A cannon ball goes on through the brick it breaks.
		ballPowerUp("cantstopme", Ball.SPECIAL_CANNON);
		float[] deepest = { 0 };
		release(1, 1);
		assertTrue(waitFor(() -> {
			deepest[0] = Math.min(deepest[0], ball().currentState.position.z);
			return paddle.hasCaughtBalls();
		}, 8));
		assertEquals(null, brick(1, 1));
		assertTrue(deepest[0] < -15);
		// A bomb breaks the bricks around the one it hits, then the ball is plain again.
		ballPowerUp("ballboom", Ball.SPECIAL_BOMB);
		int breakable = game.getRoom().getBreakableBrickCount();
		shoot(-3, -1);
		assertTrue(game.getRoom().getBreakableBrickCount() <= breakable - 3);
		assertEquals(Ball.SPECIAL_NONE, ball().getSpecialType());
		// A giant ball that gets a bomb is the doomsday ball: its bonus at once, and every brick at its hit.
		ballPowerUp("hugeball", Ball.SPECIAL_GIANT);
		assertTrue(waitFor(() -> ball().getRadius() == Ball.GIANT_RADIUS, 3));
		int score = game.getLevelScore();
		ballPowerUp("ballboom", Ball.SPECIAL_GIANT_BOMB);
		assertEquals(score + 750, game.getLevelScore());
		PhysicsBrick last = (PhysicsBrick) game.getRoom().getBricks().elementAt(0);
		release(last.getX(), last.getY());
		assertTrue(waitFor(game::isLevelCompleted, 5));
	}

	@Test
	public void ballPowerUpsSlowTimePullTowardsThePaddleAndGoCrazy() throws Exception {
		play("construction", 0);
		holdBall();
		// Near the paddle time almost stands still for the ball.
		ballPowerUp("bullettime", Ball.SPECIAL_SLOW_TIME);
		release(-6, 4);
		assertTrue(waitFor(() -> ball().currentState.velocity.z > 0 && ball().currentState.position.z > -1, 6));
		pass(0.2);
		assertFalse(paddle.hasCaughtBalls());
		assertTrue(waitFor(paddle::hasCaughtBalls, 5));
		// A gravity ball is pulled towards the paddle.
		ballPowerUp("graviball", Ball.SPECIAL_GRAVITY);
		release(-6, 4);
		lift(aim(0, 0));
		assertTrue(waitFor(() -> ball().currentState.velocity.x > 0 && ball().currentState.velocity.y < 0, 3));
		holdBall();
		// A crazy ball leaves each collision in a random direction.
		ballPowerUp("madball", Ball.SPECIAL_CRAZY);
		release(-6, 4);
		assertTrue(waitFor(() -> ball().currentState.velocity.x != 0 && ball().currentState.velocity.y != 0, 5));
	}

	@Test
	public void extraLifeSafetyNetAndSpikeBall() throws Exception {
		play("construction", 0);
		launch(-6, 4);
		floatPowerUp(-6, 4, -9, Special.TYPE_EXTRA_LIFE);
		assertTrue(waitFor(() -> game.getLives() == 4, 3));
		// The safety net sends back a ball the paddle lets pass.
		type("invincible");
		assertTrue(waitFor(() -> game.getRoom().getCurrentSafetyWall() != null, 2));
		assertTrue(waitFor(() -> node(scene, "ForceShieldOverlay") != null, 2));
		lift(aim(6, -4));
		assertTrue(waitFor(() -> ball().currentState.velocity.z > 0, 4));
		assertTrue(waitFor(() -> ball().currentState.velocity.z < 0, 4));
		assertEquals(4, game.getLives());
		// A spike ball goes for the paddle and breaks its force field.
		type("dodgeball");
		assertTrue(waitFor(() -> node(scene.getRoomView(), "SpikeBall3D") != null, 2));
		assertTrue(waitFor(paddle::isForceFieldBroken, 10));
	}

	@Test
	public void theBallCollectsAGem() throws Exception {
		play("egypt", 1);
		holdBall();
		int lifetime = Statistics.itemsCollected[3];
		int score = game.getLevelScore();
		shoot(-5, 1);
		assertEquals(1, game.getItemsCollected()[3]);
		assertEquals(lifetime + 1, Statistics.itemsCollected[3]);
		assertEquals(score + 20, game.getLevelScore());
	}

	@Test
	public void aKeyFromABrokenBrickOpensTheTreasureChest() throws Exception {
		play("egypt", 1);
		holdBall();
		PhysicsBrick chest = brick(-1, -1);
		// The brick drops a key where it stood; the ball takes it there, at once or on its next way through.
		shoot(1, 1);
		if (!game.hasKey())
			shoot(1, 1);
		assertTrue(game.hasKey());
		assertEquals(5 + 10, game.getLevelScore());
		assertEquals(scene.getStatusBar(), ((Node) field(scene.getStatusBar(), "key")).getParentNode());
		int chests = Statistics.chestsOpened, score = game.getLevelScore();
		shoot(-1, -1);
		assertFalse(game.getRoom().getBricks().contains(chest));
		assertFalse(game.hasKey());
		assertEquals(chests + 1, Statistics.chestsOpened);
		int gems = 0;
		for (int i = 0; i < 3; i++)
			gems += game.getItemsCollected()[i];
		assertTrue(gems >= 3);
		assertTrue(game.getLevelScore() >= score + 300);
	}

	@Test
	public void aRestoredGameStillDropsTheKeyForItsChest() throws Exception {
		play("egypt", 1);
		holdBall();
		// The ball takes the gem and comes back, no brick broken: the clock has run, so the whole level is saved.
		shoot(-5, 1);
		home();
		restart();
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof GameScene && ((GameScene) Director.getCurrentScene()).isMenuVisible(), 60));
		takeGameScene();
		setStatic(PaddleController.class, "allowMultitouchFire", !BrickBreakerApplication.shouldShowTrackballTutorials());
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(waitFor(() -> !scene.isMenuVisible() && scene.getGamePauseLevel() == 0, 5));
		// The chest is still there, so the brick the ball breaks drops a key as before the restart.
		holdBall();
		shoot(1, 1);
		if (!game.hasKey())
			shoot(1, 1);
		assertTrue(game.hasKey());
	}

	@Test
	public void finishingALevelEarnsItsBonuses() throws Exception {
		play("construction", 0);
		launch(0, 0);
		assertTrue(waitFor(() -> game.getLevelScore() == 5, 5));
		type("imdonenow");
		// The GL thread sets the completed flag before it adds the final bonuses.
		assertTrue(waitFor(() -> game.isLevelCompleted() && game.getBonuses().size() == 4, 3));
		Vector bonuses = game.getBonuses();
		StringBuilder names = new StringBuilder();
		int sum = 0;
		for (int i = 0; i < bonuses.size(); i++) {
			Bonus b = (Bonus) bonuses.elementAt(i);
			names.append(b.getName()).append(' ').append(b.getValue()).append(", ");
			sum += b.getValue();
		}
		assertEquals("Really Fast 200, Perfect 100, No Power-Ups 200, 3 Lives Left 100, ", names.toString());
		assertEquals(game.getLevelScore() + sum, game.getLevelScoreIncludingFinalBonuses());
	}
}
