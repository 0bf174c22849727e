package com.welronix.brickbreaker_demobuynow.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.welronix.brickbreaker_demobuynow.PreferenceKeys;
import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.brickbreaker_demobuynow.game.PhysicsBrick;
import com.welronix.brickbreaker_demobuynow.game.Statistics;
import com.welronix.brickbreaker_demobuynow.views.StatusBar;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Label;

import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Playing a level picked in level select: entering it, the paddle, the ball, bricks, ambient elements, timed levels and the HUD. */
public class PlayTest extends PlayDevice {
	@Test
	public void enteringALevelShowsItsNumberWhileTheGameWaits() throws Exception {
		pick("construction", 0, "controlMethod", PreferenceKeys.CONTROL_METHOD_FREE_STYLE);
		assertTrue(waitFor(() -> node(scene, "LevelNumberDisplayer") != null, 5));
		Label number = (Label) node(node(scene, "LevelNumberDisplayer"), "Label");
		assertEquals("Level 1", number.getText());
		assertTrue(scene.getGamePauseLevel() > 0);
		assertTrue(waitFor(() -> scene.getGamePauseLevel() == 0, 10));
		assertEquals(null, node(scene, "LevelNumberDisplayer"));
		assertNotNull(node(scene, "FreestylePaddleController"));
		assertTrue(paddle.hasCaughtBalls());
		assertFalse(game.isClockRunning());
		assertEquals(3, game.getLives());
		assertEquals(8, game.getRoom().getBreakableBrickCount());
	}

	/**
	 * Two drags along the control band: the first starts right of the paddle and goes further
	 * right, the second starts where the first ended and comes back half as far. Returns how far
	 * the paddle moved in each.
	 */
	private float[] dragTwice() throws Exception {
		float y = screenPoint(0, 0)[1];
		drag(300, y, 360, y);
		settle();
		float d1 = paddle.getX();
		drag(360, y, 330, y);
		settle();
		return new float[] { d1, paddle.getX() - d1 };
	}

	@Test
	public void bottomSeekingPaddleCatchesUpWithTheFinger() throws Exception {
		play("construction", 0);
		float[] d = dragTwice();
		// The paddle moved twice as far as the finger until it was under it; then it follows it.
		assertEquals(2 * across(60), d[0], 0.1);
		assertEquals(-d[0] / 4, d[1], 0.1);
		assertEquals(0, paddle.getY(), 0.1);
	}

	@Test
	public void freestylePaddleKeepsItsDistanceFromTheFinger() throws Exception {
		play("construction", 0, "controlMethod", PreferenceKeys.CONTROL_METHOD_FREE_STYLE);
		float[] d = dragTwice();
		assertEquals(across(60), d[0], 0.1);
		assertEquals(-d[0] / 2, d[1], 0.1);
	}

	@Test
	public void aSecondFingerLaunchesTheBallAndTheTrackballFires() throws Exception {
		play("construction", 0);
		assertTrue(waitFor(() -> !paddle.isSticky(), 3));
		float[] at = screenPoint(0, 0);
		touch(MotionEvent.ACTION_DOWN, at[0], at[1]);
		settle();
		assertTrue(paddle.hasCaughtBalls());
		fire(at);
		assertFalse(paddle.hasCaughtBalls());
		assertTrue(game.isClockRunning());
		assertTrue(ball().currentState.velocity.z < 0);
		lift(at);
		type("rocketon");
		assertTrue(waitFor(() -> paddle.getSpecial() == Paddle.SPECIAL_MISSILE, 2));
		// A roll leaves the paddle the focus, so the press still fires.
		ball(MotionEvent.ACTION_MOVE, 5, 0);
		ballClick();
		assertTrue(waitFor(() -> paddle.getSpecialRemaining() == 3 && node(scene.getRoomView(), "Missile3D") != null, 2));
	}

	@Test
	public void aimingAidsFollowTheSettingsAndTheTarget() throws Exception {
		play("construction", 0, "ballTargetMarksDisabled", true);
		Node room3D = scene.getRoomView().getRoom3D();
		assertNotNull(node(room3D, "BallLoops"));
		assertEquals(null, node(room3D, "BallTargetShadows"));
		type("rocketon");
		// The bricks stand in the middle of the room, where the paddle starts.
		assertTrue(waitFor(() -> paddle.isTargetingBrick(), 2));
		lift(aim(-6, 0));
		assertTrue(waitFor(() -> !paddle.isTargetingBrick(), 2));
	}

	@Test
	public void theBallBouncesOffBricksThePaddleAndWallsAndCombosScoreAtThePaddle() throws Exception {
		play("construction", 0);
		launch(0, 0);
		assertTrue(waitFor(() -> game.getRoom().getBreakableBrickCount() == 7, 5));
		// The brick sent the ball back; its combo is open until the ball reaches the paddle.
		assertTrue(waitFor(() -> ball().currentState.velocity.z > 0, 1));
		assertEquals(0, game.getLevelScore());
		// The paddle moves so that the ball meets its left half, which steers it left.
		float[] at = aim(1.5f, 0);
		assertTrue(waitFor(() -> ball().currentState.velocity.z < 0, 5));
		lift(at);
		assertEquals(5, game.getLevelScore());
		assertEquals(1, game.getLargestCombo());
		assertTrue(ball().currentState.velocity.x < 0);
		assertTrue(waitFor(() -> ball().currentState.velocity.x > 0, 5));
		assertTrue(ball().currentState.position.x < -6);
	}

	@Test
	public void bricksTakeBallHitsByTheirKind() throws Exception {
		play("egypt", 1);
		holdBall();
		int breakable = game.getRoom().getBreakableBrickCount();
		PhysicsBrick strong = brick(-3, 3), chest = brick(-1, -1), metal = brick(5, -1), hidden = brick(-3, -3);
		shoot(-3, 3);
		assertEquals(200, strong.getHP());
		shoot(-1, -1);
		shoot(5, -1);
		assertTrue(game.getRoom().getBricks().contains(chest) && game.getRoom().getBricks().contains(metal));
		assertEquals(100, chest.getHP());
		assertEquals(breakable, game.getRoom().getBreakableBrickCount());
		assertTrue(hidden.isInvisible());
		// The switch shows the hidden brick, which counts from then on.
		shoot(-5, -3);
		assertFalse(hidden.isInvisible());
		assertEquals(breakable + 1, game.getRoom().getBreakableBrickCount());
		// The exploding brick's fragments break bricks around it.
		int exploded = Statistics.brokenInExplosion;
		shoot(1, -1);
		assertEquals(null, brick(1, -1));
		assertTrue(waitFor(() -> Statistics.brokenInExplosion > exploded, 2));
		assertTrue(game.getRoom().getBreakableBrickCount() < breakable);
	}

	@Test
	public void ambientElementsActOnTheBall() throws Exception {
		play("underwater", 0);
		holdBall();
		float[] deepest = { 0 };
		BooleanSupplier back = () -> {
			deepest[0] = Math.min(deepest[0], ball().currentState.position.z);
			return paddle.hasCaughtBalls();
		};
		// The boat and the pillar stand in the way; the ball comes back from them.
		release(0, 4.5f);
		assertTrue(waitFor(back, 5));
		assertTrue(deepest[0] > -13);
		deepest[0] = 0;
		release(5, -3);
		assertTrue(waitFor(back, 5));
		assertTrue(deepest[0] > -13);
		// The bush turns the ball aside and slows it down.
		release(-5, -4.5f);
		float speed = ball().currentState.velocity.getMagnitude();
		assertTrue(waitFor(() -> ball().currentState.velocity.getMagnitude() < speed, 3));
		assertEquals(0.9f * speed, ball().currentState.velocity.getMagnitude(), 0.01f);
		assertTrue(ball().currentState.velocity.x != 0 || ball().currentState.velocity.y != 0);
		// Bubbles rising from their hole lift the ball.
		holdBall();
		release(0, -3);
		assertTrue(waitFor(() -> ball().currentState.velocity.y > 0, 3));
		// The black hole on the right wall swallows the ball and throws it out of another hole.
		holdBall();
		release(6, 4);
		BooleanSupplier inHole = () -> distance(ball(), 7.94f, 4, -6) < 1;
		assertTrue(waitFor(inHole, 4));
		assertTrue(waitFor(() -> distance(ball(), 7.94f, 4, -6) > 5, 6));
	}

	static float distance(Ball b, float x, float y, float z) {
		float dx = b.currentState.position.x - x, dy = b.currentState.position.y - y, dz = b.currentState.position.z - z;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	@Test
	public void aTimedLevelIsWonByLastingItsTime() throws Exception {
		play("jungle", 2);
		Label time = (Label) field(scene.getStatusBar(), "timeValue");
		assertEquals("00:05", time.getText());
		launch(0, 0);
		assertTrue(waitFor(() -> "00:03".equals(time.getText()), 3));
		assertFalse(game.isLevelCompleted());
		assertTrue(waitFor(game::isLevelCompleted, 5));
		assertTrue(game.getLevelTime() >= 5);
	}

	@Test
	public void theStatusBarShowsTimeScoreLivesAndKeyAndPauses() throws Exception {
		play("construction", 0);
		View bar = scene.getStatusBar();
		Label time = (Label) field(bar, "timeValue"), score = (Label) field(bar, "scoreValue"), lives = (Label) field(bar, "livesValue");
		assertEquals("0:00", time.getText());
		assertEquals("x 3", lives.getText());
		launch(0, 0);
		assertTrue(waitFor(() -> game.getLevelScore() == 5, 5));
		assertTrue(waitFor(() -> "00005".equals(score.getText()), 2));
		assertTrue(waitFor(() -> "00:03".equals(time.getText()), 3));
		type("live4ever");
		assertTrue(waitFor(() -> "x 103".equals(lives.getText()), 2));
		Node key = (Node) field(bar, "key");
		assertEquals(null, key.getParentNode());
		type("skeleton");
		assertTrue(waitFor(() -> key.getParentNode() == bar, 2));
		Button pause = ((StatusBar) bar).getPauseButton();
		press(b -> b == pause);
		assertTrue(waitFor(scene::isMenuVisible, 2));
		assertTrue(scene.getGamePauseLevel() > 0);
	}
}
