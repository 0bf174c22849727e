package com.welronix.brickbreaker_demobuynow.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.controllers.PaddleController;
import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.brickbreaker_demobuynow.game.PhysicsBrick;
import com.welronix.brickbreaker_demobuynow.game.Room;
import com.welronix.brickbreaker_demobuynow.menu.MainMenuView;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.device.Device;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.util.Rect;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Predicate;

import org.robolectric.RuntimeEnvironment;

/**
 * A device whose player picks levels in level select and plays them: the finger and the
 * trackball as the player uses them, and what the tests read from the game.
 */
public abstract class PlayDevice extends Device {
	static final String ZONE = "com.welronix.brickbreaker_demobuynow.levelsets.";
	protected Game game;
	protected GameScene scene;
	protected Paddle paddle;
	private float[] band;

	/**
	 * Starts a multitouch phone whose player has seen the tutorials and the sound prompt (plus the
	 * given saved preferences, key and value pairs), and picks the level in level select. Zones
	 * past the first are unlocked with the goanywhere code. Returns when the level intro is over.
	 */
	protected void play(String zone, int level, Object... prefs) throws Exception {
		pick(zone, level, prefs);
		// The scene is current before its transition begins and holds the game.
		assertTrue(waitFor(() -> scene.getGamePauseLevel() > 0, 5));
		assertTrue(waitFor(() -> scene.getGamePauseLevel() == 0, 10));
	}

	/** As play, but returns as soon as the game scene is current. */
	protected void pick(String zone, int level, Object... prefs) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.touchscreen.multitouch", true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.touchscreen.multitouch.distinct", true);
		// The game caches what it found on the device; an earlier start in this JVM may have had another.
		setStatic(BrickBreakerApplication.class, "checkedForShouldShowTrackballTutorials", false);
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit();
		for (String k : new String[] { "newGame", "spikeBall", "switchBrick", "indestructibleBrick", "treasureBrick" })
			e.putBoolean("Tutorial:" + k + "MessageDisplayed", true);
		e.putBoolean("dontPromptSound", true);
		for (int i = 0; i < prefs.length; i += 2) {
			if (prefs[i + 1] instanceof Boolean)
				e.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
			else
				e.putInt((String) prefs[i], (Integer) prefs[i + 1]);
		}
		e.commit();
		start(PHONE);
		assertTrue(waitFor(() -> Director.getCurrentScene() != null && Director.getCurrentScene() == app.getMainScene(), 60));
		setStatic(PaddleController.class, "allowMultitouchFire", !BrickBreakerApplication.shouldShowTrackballTutorials());
		// Codes typed in an earlier start in this JVM are still on.
		onMain(() -> {
			CheatCodes.disableAllCheats();
			return null;
		});
		if (!zone.equals("construction") || level > 0)
			type("goanywhere");
		press(b -> b.tag == 0 && b.getSuperView() instanceof MainMenuView);
		press(b -> (ZONE + zone).equals(field(b, "identifier")));
		press(b -> b.getClass().getSimpleName().equals("LevelButton") && b.tag == level);
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof GameScene, 10));
		takeGameScene();
	}

	/** Takes the current scene, a game scene, with its game and paddle. */
	protected void takeGameScene() {
		scene = (GameScene) Director.getCurrentScene();
		game = scene.getGame();
		paddle = game.getRoom().getPaddle();
	}

	/** Taps the middle of the first visible button of the current scene that test accepts, once it has stopped moving and nothing covers it. */
	protected void press(Predicate<Button> test) throws Exception {
		float[][] at = new float[2][];
		assertTrue(waitFor(() -> {
			try {
				at[0] = at[1];
				at[1] = onMain(() -> {
					Button b = find(Director.getCurrentScene(), test);
					if (b == null)
						return null;
					// Only a button that a tap on it reaches.
					float[] c = centre(b);
					View hit = Director.getCurrentScene().hitTest(c[0], c[1]);
					return hit != null && hit.isDescendentOf(b) ? c : null;
				});
				pass(0.1);
				return at[1] != null && at[0] != null && at[0][0] == at[1][0] && at[0][1] == at[1][1];
			} catch (Exception x) {
				throw new IllegalStateException(x);
			}
		}, 10));
		tap(at[1][0], at[1][1]);
	}

	static float[] centre(View v) {
		Rect r = v.getRect();
		View.convertRect(v.getSuperView(), v.getScene(), r, r);
		return new float[] { r.getX() + r.getWidth() / 2f, r.getY() + r.getHeight() / 2f };
	}

	static Button find(View v, Predicate<Button> test) {
		if (v instanceof Button && test.test((Button) v))
			return (Button) v;
		List c = v.getChildrenNodes();
		for (int i = 0; i < c.size(); i++) {
			if (c.get(i) instanceof View && ((View) c.get(i)).isVisible()) {
				Button b = find((View) c.get(i), test);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** The first node under n (n included) of the named class, or null. */
	static Node node(Node n, String simpleName) {
		if (n.getClass().getSimpleName().equals(simpleName))
			return n;
		List c = n.getChildrenNodes();
		for (int i = 0; i < c.size(); i++) {
			Node found = node((Node) c.get(i), simpleName);
			if (found != null)
				return found;
		}
		return null;
	}

	static Object field(Object o, String name) {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException x) {
			} catch (IllegalAccessException x) {
				throw new IllegalStateException(x);
			}
		}
		return null;
	}

	static void setStatic(Class c, String name, boolean value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.setBoolean(null, value);
	}

	static int intStatic(Class c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(null);
	}

	/** The screen point that the controllers map to paddle position x, y. */
	protected float[] screenPoint(float x, float y) throws Exception {
		if (band == null)
			band = new float[] { intStatic(PaddleController.class, "MIN_X_PIXEL"), intStatic(PaddleController.class, "MAX_X_PIXEL"),
					intStatic(PaddleController.class, "MIN_Y_PIXEL"), intStatic(PaddleController.class, "MAX_Y_PIXEL") };
		float px = x / (Room.ROOM_WIDTH - paddle.getWidth()) + .5f, py = y / (Room.ROOM_HEIGHT - paddle.getHeight()) + .5f;
		return new float[] { Math.round(band[0] + px * (band[1] - band[0])), Math.round(band[2] + (1 - py) * (band[3] - band[2])) };
	}

	/** How far a finger move of px pixels across the control band moves the paddle, one to one. */
	protected float across(float px) throws Exception {
		screenPoint(0, 0);
		return px * (Room.ROOM_WIDTH - paddle.getWidth()) / (band[1] - band[0]);
	}

	/** Puts a finger on the paddle and moves it to x, y; the finger stays down. Returns where it is. */
	protected float[] aim(float x, float y) throws Exception {
		float[] from = screenPoint(paddle.getX(), paddle.getY()), to = screenPoint(x, y);
		touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
		for (int i = 1; i <= 6; i++) {
			pass(1 / 60.0);
			touch(MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 6, from[1] + (to[1] - from[1]) * i / 6);
		}
		return to;
	}

	/** With the aim finger down at at, a second finger goes down and up: launch, or fire. */
	protected void fire(float[] at) throws Exception {
		touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, at[0], at[1], 100, 150);
		touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, at[0], at[1], 100, 150);
		settle();
	}

	protected void lift(float[] at) throws Exception {
		touch(MotionEvent.ACTION_UP, at[0], at[1]);
		settle();
	}

	/** Moves the paddle to x, y and launches the ball (once the paddle may let it go). */
	protected void launch(float x, float y) throws Exception {
		assertTrue(waitFor(() -> !paddle.isSticky(), 3));
		float[] at = aim(x, y);
		fire(at);
		lift(at);
		assertFalse(paddle.hasCaughtBalls());
	}

	/**
	 * With a catch power-up on the paddle: moves the paddle, holding the ball, to x, y, lets it
	 * come to rest, fires the ball straight ahead and waits until the paddle has caught it again.
	 */
	protected void shoot(float x, float y) throws Exception {
		release(x, y);
		assertTrue(waitFor(paddle::hasCaughtBalls, 8));
	}

	/** As shoot, but returns as soon as the ball has left. */
	protected void release(float x, float y) throws Exception {
		assertTrue(waitFor(() -> !paddle.isSticky(), 3));
		float[] at = aim(x, y);
		assertTrue(waitFor(() -> paddle.getVelocityX() == 0 && paddle.getVelocityY() == 0, 2));
		fire(at);
		lift(at);
		assertTrue(waitFor(() -> !paddle.hasCaughtBalls(), 1));
	}

	/** Waits until the paddle holds a ball again, caught or new after a miss, and gives it the catch power-up. */
	protected void holdBall() throws Exception {
		assertTrue(waitFor(paddle::hasCaughtBalls, 8));
		if (paddle.getSpecial() != Paddle.SPECIAL_CATCH)
			type("catch748");
		assertTrue(waitFor(() -> paddle.getSpecial() == Paddle.SPECIAL_CATCH, 2));
	}

	/** The brick whose middle is at x, y nearest the paddle, or null. */
	protected PhysicsBrick brick(float x, float y) {
		PhysicsBrick found = null;
		for (int i = 0; i < game.getRoom().getBricks().size(); i++) {
			PhysicsBrick b = (PhysicsBrick) game.getRoom().getBricks().elementAt(i);
			if (Math.abs(b.getX() - x) < .1f && Math.abs(b.getY() - y) < .1f && (found == null || b.getZ() > found.getZ()))
				found = b;
		}
		return found;
	}

	/** Returns once the engine has handled the input sent so far. */
	protected void settle() throws Exception {
		// Queued tasks run at the start of a frame, before its input: the second waits out the first's frame.
		onMain(() -> null);
		onMain(() -> null);
	}

	protected Ball ball() {
		return (Ball) game.getRoom().getBalls().elementAt(0);
	}
}
