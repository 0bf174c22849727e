// Stand-in for a phone or tablet running the game: the harness that starts BrickBreakerApplication
// under Robolectric, feeds it input, lets time pass and reports what it shows. Used by the start
// command (StartSession) and by the tests, which extend it.
package com.welronix.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.View3D;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Label;
import com.welronix.ui.scene.OverlayScene;
import com.welronix.util.Rect;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Android main looper runs only when this harness idles it; each idle also moves Android's
 * clock on by the real time passed, so the device's own timers keep pace with the GL thread's
 * real-time frames. Input goes to the GL view as a device delivers it; what the view leaves
 * unhandled goes on to the Activity. Each idle prints scene changes, started activities and the
 * Activity finishing, which it then pauses, stops and destroys as a device does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { GLSurfaceViewShadow.class, SoundPoolShadow.class }, qualifiers = Device.PHONE)
public abstract class Device {
	public static final String PHONE = "w480dp-h320dp-land-mdpi";
	public static final String TABLET = "w1024dp-h600dp-land-mdpi";

	protected BrickBreakerApplication app;
	private ActivityController<BrickBreakerApplication> controller;
	private String screen;
	/** Every Activity the game started, in order. */
	public final List<Intent> startedActivities = new ArrayList<Intent>();
	private long idledAt = System.nanoTime();
	private long downTime;
	private Scene shownScene;
	private android.view.View surfaceShown;
	private boolean finished;

	/** Starts the game on the given screen (PHONE or TABLET). */
	public BrickBreakerApplication start(String screen) {
		this.screen = screen;
		RuntimeEnvironment.setQualifiers(screen);
		// The device plays any sound or video as one second of media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(BrickBreakerApplication.class).setup();
		app = controller.get();
		idle();
		return app;
	}

	/** The Home key: the Activity goes to the background, paused then stopped. */
	public void home() {
		controller.pause().stop();
		idle();
	}

	/** The player opens the game again while it is in memory: the same Activity restarts and resumes. */
	public void resume() {
		controller.restart().resume();
		idle();
	}

	/**
	 * While the game is in the background the system ends the program, its GL thread with it; the
	 * player starts it again: a fresh Activity with the files and preferences the last one saved.
	 */
	public void restart() throws InterruptedException {
		GLSurfaceViewShadow.stopGLThreads();
		start(screen);
	}

	/** The device ends its GL threads with the test, as it ends them with its window. */
	@After
	public void stopDevice() throws InterruptedException {
		GLSurfaceViewShadow.stopGLThreads();
	}

	/** Runs the main looper's due work, Android's clock moved on to now. */
	public void idle() {
		long now = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - idledAt));
		idledAt = now;
		if (GLSurfaceViewShadow.crash != null)
			throw new AssertionError("the GL thread failed", GLSurfaceViewShadow.crash);
		// A plain SurfaceView put on screen (the video) gets its surface, as on a device.
		android.view.View content = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		if (content instanceof SurfaceView && !(content instanceof GLSurfaceView) && content != surfaceShown) {
			surfaceShown = content;
			SurfaceHolder holder = ((SurfaceView) content).getHolder();
			for (SurfaceHolder.Callback c : shadowOf((SurfaceView) content).getFakeSurfaceHolder().getCallbacks())
				c.surfaceCreated(holder);
		}
		Scene scene = Director.getCurrentScene();
		if (scene != shownScene && scene != null)
			System.out.println("scene: " + name(scene));
		shownScene = scene;
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			System.out.println("started activity: " + i.getAction() + " " + i.getDataString());
			startedActivities.add(i);
		}
		if (!finished && app.isFinishing()) {
			System.out.println("the Activity finished");
			controller.pause().stop().destroy();
		}
		finished = app.isFinishing();
	}

	/** Idles until the condition holds or the time is up; tells which. */
	public boolean waitFor(BooleanSupplier condition, double seconds) throws InterruptedException {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return true;
			if (System.nanoTime() > end)
				return false;
			Thread.sleep(10);
		}
	}

	/** Lets the device run for the given time. */
	public void pass(double seconds) throws InterruptedException {
		waitFor(() -> false, seconds);
	}

	/** Runs the task on the engine's main thread and returns its result. */
	public <T> T onMain(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<T>(task);
		Director.runOnMainThread(future);
		if (!waitFor(future::isDone, 10))
			throw new AssertionError("the engine's main thread ran nothing for 10 s");
		return future.get();
	}

	public GLSurfaceView glView() {
		return findGL(app.getWindow().getDecorView());
	}

	private static GLSurfaceView findGL(android.view.View v) {
		if (v instanceof GLSurfaceView)
			return (GLSurfaceView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			GLSurfaceView gl = findGL(((ViewGroup) v).getChildAt(i));
			if (gl != null)
				return gl;
		}
		return null;
	}

	/**
	 * Sends one touch event with a pointer (ids 0, 1, ...) at each x, y pair, e.g.
	 * touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x0, y0, x1, y1).
	 * Without the GL view in the window (a video showing) input goes to the Activity's window.
	 */
	public boolean touch(int action, float... xy) {
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ids.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
			at[i].pressure = 1;
			at[i].size = 1;
		}
		MotionEvent e = MotionEvent.obtain(downTime, now, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		GLSurfaceView gl = glView();
		boolean handled = gl != null ? gl.dispatchTouchEvent(e) || app.onTouchEvent(e) : app.dispatchTouchEvent(e);
		e.recycle();
		idle();
		return handled;
	}

	public void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** A finger moved from one point to another over about a sixth of a second. */
	public void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 10; i++) {
			pass(1 / 60.0);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
	}

	/** Presses and releases a key, e.g. KeyEvent.KEYCODE_BACK. */
	public void key(int keyCode) {
		long now = SystemClock.uptimeMillis();
		key(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
		key(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
	}

	/** Types the text as a virtual keyboard would, key by key. */
	public void type(String text) {
		KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray());
		for (int i = 0; i < events.length; i++)
			key(events[i]);
	}

	/** A key the GL view leaves unhandled reaches the Activity, as in a device's window. */
	public boolean key(KeyEvent e) {
		GLSurfaceView gl = glView();
		boolean handled = gl != null ? gl.dispatchKeyEvent(e) || e.dispatch(app, app.getWindow().getDecorView().getKeyDispatcherState(), app) : app.dispatchKeyEvent(e);
		idle();
		return handled;
	}

	/** Trackball press and release. */
	public void ballClick() {
		ball(MotionEvent.ACTION_DOWN, 0, 0);
		ball(MotionEvent.ACTION_UP, 0, 0);
	}

	/** A trackball event; for ACTION_MOVE dx, dy is the roll. */
	public boolean ball(int action, float dx, float dy) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, dx, dy, 0);
		e.setSource(InputDevice.SOURCE_TRACKBALL);
		GLSurfaceView gl = glView();
		boolean handled = gl != null ? gl.dispatchTrackballEvent(e) || app.onTrackballEvent(e) : app.dispatchTrackballEvent(e);
		e.recycle();
		idle();
		return handled;
	}

	/** The current scene and the overlay, each with its visible views. */
	public String describe() throws Exception {
		return onMain(() -> {
			StringBuilder b = new StringBuilder("scene: ");
			list(b, Director.getCurrentScene(), "");
			b.append("overlay: ");
			list(b, overlay(), "");
			return b.toString();
		});
	}

	/** The Director's overlay scene; the engine offers no getter for it. */
	protected static OverlayScene overlay() throws IllegalAccessException {
		for (Field f : Director.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && OverlayScene.class.isAssignableFrom(f.getType())) {
				f.setAccessible(true);
				return (OverlayScene) f.get(null);
			}
		}
		return null;
	}

	/**
	 * One line per visible view: class, screen rect x,y wxh, and a label's text, a button's style
	 * name or an image's name; a 3-D view gives its count of 3-D objects instead of children.
	 */
	private static void list(StringBuilder b, View v, String indent) throws Exception {
		if (v == null) {
			b.append("none\n");
			return;
		}
		Rect r = v.getRect();
		if (v.getSuperView() != null)
			View.convertRect(v.getSuperView(), v.getScene(), r, r);
		b.append(indent).append(name(v)).append(' ').append(r.getX()).append(',').append(r.getY()).append(' ').append(r.getWidth()).append('x').append(r.getHeight());
		if (v instanceof Label)
			b.append(" \"").append(((Label) v).getText()).append('"');
		if (v instanceof Button)
			b.append(" style ").append(path(Layout.getDefaultProperties(), field(v, f -> f.getName().equals("style"))));
		Object image = field(v, f -> f.getType() == Image.class);
		if (image != null)
			b.append(" image ").append(imageName((Image) image));
		List children = v.getChildrenNodes();
		if (v instanceof View3D)
			b.append(" (").append(children.size()).append(" 3-D objects)");
		b.append('\n');
		for (int i = 0; !(v instanceof View3D) && i < children.size(); i++) {
			Node child = (Node) children.get(i);
			if (child instanceof View && ((View) child).isVisible())
				list(b, (View) child, indent + "  ");
		}
	}

	private static String name(Object o) {
		String name = o.getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}

	/** The first instance field in o's class chain that test accepts, read (the engine has no getter for these). */
	private static Object field(Object o, Predicate<Field> test) {
		try {
			for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers()) && test.test(f)) {
						f.setAccessible(true);
						return f.get(o);
					}
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return null;
	}

	/** The dot path of the dictionary d (a button's style) in the layout dictionary, or null. */
	private static String path(Hashtable dictionary, Object d) {
		for (Iterator i = dictionary.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			String p = e.getValue() == d ? "" : e.getValue() instanceof Hashtable ? path((Hashtable) e.getValue(), d) : null;
			if (p != null)
				return e.getKey() + (p.isEmpty() ? "" : "." + p);
		}
		return null;
	}

	/** The file name the image (or the image its texture came from) was loaded by, from Image's cache. */
	private static String imageName(Image image) throws Exception {
		Field f = Image.class.getDeclaredField("cache");
		f.setAccessible(true);
		for (Iterator i = ((Hashtable) f.get(null)).entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			Image named = (Image) ((SoftReference) e.getValue()).get();
			if (named != null && named.getNativeObject() == image.getNativeObject())
				return (String) e.getKey();
		}
		return null;
	}
}
