/*
 * Drives the Director from the test thread on a Robolectric activity. Input is dispatched to the
 * GL surface view, and frames run only when the tests call Director.runFrame, so queued input is
 * handled inside those calls. The tests cover touch hit-testing and the order in which a back key
 * is offered along the scene's chain. They also cover a modal loop started from inside a touch
 * handler, and the will and did callbacks when scenes are pushed and popped with a fade. The calls
 * vector logs each event in the order it happens and is compared through its toString.
 */
package com.welronix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.scene.SceneDelegateAdapter;
import com.welronix.ui.transition.FadeTransition;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Input enters through the GL view's listeners; the test thread plays the main thread and runs
 * the frames itself (without GL).
 */
@RunWith(RobolectricTestRunner.class)
public class DirectorTest {
	/**
	 * Shared event log written by scenes, views and delegates; each test checks its exact order.
	 */
	private final Vector calls = new Vector();
	private GLSurfaceView glView;

	@Before
	public void initialize() {
		ConcreteApplication app = Robolectric.buildActivity(ConcreteApplication.class).create().get();
		Director.initializeWithApplication(app);
		// The GL view is the first child of the activity's content view, and all input in these
		// tests is dispatched to it.
		glView = (GLSurfaceView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void touch(int action, float x, float y) {
		// Down time, event time and meta state are all 0; only the action and the coordinates
		// matter to the handlers.
		glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private void key(int code) {
		// A full key press is a down event followed by an up event.
		glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		glView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** Runs frames, 100 a second at most, until calls holds n entries. */
	private void framesUntil(int n) {
		// Stops after 200 frames even if fewer than n calls have arrived, so a missing callback
		// shows up as a failed assertion instead of a hang.
		Director.setMaxFrameRate(100);
		for (int i = 0; i < 200 && calls.size() < n; i++)
			Director.runFrame(null, false);
	}

	/**
	 * Logs its four lifecycle callbacks under its name, for example a.willAppear.
	 */
	private class LoggingScene extends Scene {
		private final String name;

		LoggingScene(String name) {
			this.name = name;
		}

		public void sceneWillAppear(boolean animated) { calls.addElement(name + ".willAppear"); }
		public void sceneDidAppear(boolean animated) { calls.addElement(name + ".didAppear"); }
		public void sceneWillDisappear(boolean animated) { calls.addElement(name + ".willDisappear"); }
		public void sceneDidDisappear(boolean animated) { calls.addElement(name + ".didDisappear"); }
	}

	@Test
	public void tapReachesTheViewUnderIt() {
		Scene scene = new Scene();
		View button = new View() {
			public boolean touchDown(TouchEvent.Touch t, TouchEvent e) {
				calls.addElement("down " + t.getLocation().getX());
				return true;
			}

			public boolean touchUp(TouchEvent.Touch t, TouchEvent e) {
				calls.addElement("up " + t.getLocation().getX());
				return true;
			}
		};
		// The button covers 100 to 150 on both axes.
		button.setRect(100, 100, 50, 50);
		scene.addChild(button);
		Director.pushScene(scene);
		// The down at 10,10 misses the button, so the following up at 120,120 is not delivered to
		// it. The down at 120,130 hits the button, which then receives the next up at 10,10 even
		// though that point is outside it.
		touch(MotionEvent.ACTION_DOWN, 10, 10);
		touch(MotionEvent.ACTION_UP, 120, 120);
		touch(MotionEvent.ACTION_DOWN, 120, 130);
		touch(MotionEvent.ACTION_UP, 10, 10);
		// The queued touches are handled only when this frame runs.
		Director.runFrame(null, false);
		assertEquals("[down 120, up 10]", calls.toString());
	}

	@Test
	public void backKeyRunsDelegateFocusedViewSceneThenUnhandled() {
		// The lower scene gives the Director a scene to return to when the back key pops the top
		// one.
		Scene below = new Scene();
		Scene scene = new Scene() {
			public boolean escapePressed(com.welronix.ui.event.KeyEvent e) {
				calls.addElement("scene");
				return false;
			}
		};
		View container = new View() {
			public boolean escapePressed(com.welronix.ui.event.KeyEvent e) {
				calls.addElement("container");
				return false;
			}
		};
		View focused = new View() {
			public boolean escapePressed(com.welronix.ui.event.KeyEvent e) {
				calls.addElement("focused");
				return false;
			}
		};
		container.addChild(focused);
		scene.addChild(container);
		// Focus on the inner view is what makes the key travel from the focused view to its
		// container and then to the scene.
		scene.setFocusedView(focused);
		scene.addDelegate(new SceneDelegateAdapter() {
			public boolean escapePressed(Scene s, com.welronix.ui.event.KeyEvent e) {
				calls.addElement("delegate");
				return false;
			}

			public boolean unhandledEscapePressed(Scene s, com.welronix.ui.event.KeyEvent e) {
				calls.addElement("unhandled");
				return false;
			}
		});
		Director.pushScene(below);
		Director.pushScene(scene);
		key(KeyEvent.KEYCODE_BACK);
		Director.runFrame(null, false);
		// Each handler returns false, so the key passes in turn to the delegate, the focused view,
		// its container and the scene, and finally to the delegate's unhandled callback.
		assertEquals("[delegate, focused, container, scene, unhandled]", calls.toString());
		// Nothing consumed it, so the scene popped
		assertSame(below, Director.getCurrentScene());
	}

	@Test
	public void modalLoopInATouchHandlerRunsFramesUntilAnActionStopsIt() {
		// A one-element array lets the anonymous scene count its updates where the touch handler
		// can read them.
		final int[] updates = new int[1];
		Scene scene = new Scene() {
			public void update(float dt) {
				updates[0]++;
				super.update(dt);
			}
		};
		View button = new View() {
			public boolean touchDown(TouchEvent.Touch t, TouchEvent e) {
				// After 0.2 seconds the action stops the loop; this is what lets the blocking call
				// below return.
				addAction(new SequenceAction(new WaitAction(0.2f), new CallFunctionAction(new Runnable() {
					public void run() {
						Director.stopRunningInputHandlerThread();
					}
				})));
				int before = updates[0];
				// Blocks inside the touch handler while frames keep updating the scene, until the
				// action stops the loop; at least three updates must have passed.
				Director.startRunningInputHandlerThead();
				calls.addElement("returned after " + (updates[0] - before >= 3 ? "frames" : "too few frames"));
				return true;
			}
		};
		scene.addChild(button);
		Director.pushScene(scene);
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		// The touch is handled inside this runFrame, so the modal loop runs nested within it.
		Director.runFrame(null, false);
		assertEquals("[returned after frames]", calls.toString());
	}

	@Test
	public void pushAndPopWithATransitionPairWillAndDid() {
		LoggingScene a = new LoggingScene("a"), b = new LoggingScene("b");
		Director.pushScene(a);
		// Clears the callbacks from pushing a, so that only the transition's callbacks are
		// checked.
		calls.clear();
		Director.pushScene(b, new FadeTransition(0.1f, true));
		assertSame(b, Director.getCurrentScene());
		// With a transition, both will callbacks fire during the push call itself, and b is
		// already the current scene.
		assertEquals("[a.willDisappear, b.willAppear]", calls.toString());
		// The did callbacks come only after the 0.1-second fade has run over later frames: the
		// incoming scene's first, then the outgoing scene's.
		framesUntil(4);
		assertEquals("[a.willDisappear, b.willAppear, b.didAppear, a.didDisappear]", calls.toString());
		calls.clear();
		Director.popScene(new FadeTransition(0.1f, true));
		// A pop likewise fires its two will callbacks before any frame runs.
		assertTrue(calls.size() == 2);
		framesUntil(4);
		assertEquals("[b.willDisappear, a.willAppear, a.didAppear, b.didDisappear]", calls.toString());
	}
}
