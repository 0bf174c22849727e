package com.welronix.ui;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.Label;
import com.welronix.ui.scene.OverlayScene;
import com.welronix.ui.transition.Transition;
import com.welronix.util.RGBAColor;
import com.welronix.util.Size;

import java.nio.ByteBuffer;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Owns the GL view, the frame loop, the scene stack, the overlay scene, the screen fade and
 * input routing. All static.
 * <p>
 * Threads: the GL view's renderer thread is the engine's main thread; each onDrawFrame is one
 * frame: run the tasks queued with runOnMainThread, dispatch queued input, update (dt clamped by
 * the maximum dt, paced by the maximum frame rate) the transition, the scenes and the overlay,
 * and render. Input arrives on the UI thread through the GL view's listeners and is queued.
 * A modal dialog runs the same frame re-entrantly in startRunningInputHandlerThead().
 */
public final class Director {
	/** The display size in pixels, landscape; valid after initializeWithApplication. */
	public static Size.Int screenSize;
	/** The main thread's GL, for Texture2D and the render code. */
	static GL10 gl;

	private static ConcreteApplication application;
	/** The pause and resume hooks, registered once: ConcreteApplication keeps them for the process. */
	private static boolean hooksRegistered;
	private static GLSurfaceView glView;
	private static android.view.View contentRoot;
	private static Thread mainThread;
	private static boolean needs3D;
	private static int screenOrientation;
	private static String rendererName;

	private static final Vector mainQueue = new Vector();
	private static final Vector inputQueue = new Vector();
	private static final OpenGLStateStack stateStack = new OpenGLStateStack();
	/** Stop flags of the running modal loops, innermost last. */
	private static final Stack loops = new Stack();

	private static Stack scenes = new Stack();
	private static Transition transition;
	private static Scene transitionIn, transitionOut;
	private static OverlayScene overlay;
	private static boolean overlayEvents, overlayUpdates, mainEvents = true;

	private static volatile float maxFrameRate;
	private static volatile float maxDT = 1 / 15f;
	private static long lastFrame;

	private static View fadeCover;
	private static float fadeAlpha, fadeTarget, fadeSpeed;
	private static Runnable whenCovered;

	private static boolean showFPS;
	private static Label fpsLabel;
	private static int fpsFrames;
	private static float fpsTime;

	private static final Host HOST = new Host();

	private Director() {
	}

	// ---- set-up

	/** Before initialisation: ask for a GL config with a depth buffer. */
	public static void setNeeds3D(boolean b) {
		needs3D = b;
	}

	/** Before initialisation: flag 16 keeps the screen in landscape. */
	public static void setScreenOrientation(int flags) {
		screenOrientation = flags;
	}

	/** Makes a GL view, shows it as the activity's content, and measures the screen. */
	public static void initializeWithApplication(ConcreteApplication app) {
		initializeWithApplication(app, 0, 0);
	}

	/**
	 * Shows the layout and uses its GL view (an android.opengl.GLSurfaceView) with that id; with
	 * a layout id of 0 the Director makes the GL view itself. UI thread.
	 */
	public static void initializeWithApplication(ConcreteApplication app, int layoutResId, int glViewId) {
		application = app;
		scenes = new Stack();
		transition = null;
		transitionIn = transitionOut = null;
		mainQueue.clear();
		inputQueue.clear();
		loops.clear();
		overlayEvents = overlayUpdates = false;
		mainEvents = true;
		lastFrame = 0;
		fadeAlpha = fadeTarget = 0;
		whenCovered = null;
		fpsLabel = null;

		DisplayMetrics metrics = app.getResources().getDisplayMetrics();
		int w = metrics.widthPixels, h = metrics.heightPixels;
		if ((screenOrientation & 16) != 0) {
			app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			if (h > w) {
				int t = w;
				w = h;
				h = t;
			}
		}
		screenSize = new Size.Int(w, h);

		if (layoutResId != 0) {
			app.setContentView(layoutResId);
			glView = (GLSurfaceView) app.findViewById(glViewId);
			contentRoot = ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		} else {
			glView = new GLSurfaceView(app) {
				public boolean onTrackballEvent(MotionEvent e) {
					return Director.onTrackballEvent(e);
				}
			};
			app.setContentView(glView);
			contentRoot = glView;
		}
		glView.setEGLConfigChooser(5, 6, 5, 0, needs3D ? 16 : 0, 0);
		glView.setOnTouchListener(HOST);
		glView.setOnKeyListener(HOST);
		glView.setFocusable(true);
		glView.setFocusableInTouchMode(true);
		glView.requestFocus();

		overlay = new OverlayScene(true);
		fadeCover = new View();

		if (!hooksRegistered) {
			hooksRegistered = true;
			app.runBeforePause(new Runnable() {
				public void run() {
					tellCurrentScene(true);
					glView.onPause();
				}
			});
			app.runBeforeResume(new Runnable() {
				public void run() {
					glView.onResume();
					tellCurrentScene(false);
				}
			});
		}
	}

	/** Queues pause() or resume() for the scene that is current when it runs. */
	private static void tellCurrentScene(final boolean pause) {
		Runnable r = new Runnable() {
			public void run() {
				Scene s = getCurrentScene();
				if (s != null && pause)
					s.pause();
				else if (s != null)
					s.resume();
			}
		};
		if (pause)
			glView.queueEvent(r);
		else
			runOnMainThread(r);
	}

	/** Starts rendering: the GL view's renderer thread begins running frames. Returns at once. */
	public static void start() {
		glView.setRenderer(HOST);
	}

	/** Puts the GL view back as the content view after something replaced it (a video). */
	public static void restoreDisplay() {
		application.runOnUiThread(new Runnable() {
			public void run() {
				if (contentRoot.getParent() == null)
					application.setContentView(contentRoot);
				glView.requestFocus();
				glView.onResume();
			}
		});
	}

	// ---- main thread

	/** Queues the task for the main thread; it runs at the start of a later frame. Any thread. */
	public static void runOnMainThread(Runnable r) {
		mainQueue.addElement(r);
	}

	/** Caps the frame rate; 0 means no cap. */
	public static void setMaxFrameRate(float fps) {
		maxFrameRate = fps;
	}

	/** The largest dt passed to updates, in seconds. */
	public static void setMaximumDT(float seconds) {
		maxDT = seconds;
	}

	public static void setShowFPS(boolean show) {
		showFPS = show;
	}

	/**
	 * Runs one frame on the calling (main) thread. With a null gl nothing is drawn. A nested
	 * frame (a modal loop) is paced to at most 60 per second when there is no cap.
	 */
	static void runFrame(GL10 g, boolean nested) {
		mainThread = Thread.currentThread();
		if (g != null)
			gl = g;
		float cap = maxFrameRate > 0 ? maxFrameRate : nested ? 60 : 0;
		long now = System.nanoTime();
		if (cap > 0 && lastFrame != 0) {
			long wait = lastFrame + (long) (1e9 / cap) - now;
			if (wait > 0) {
				try {
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
				} catch (InterruptedException e) {
				}
				now = System.nanoTime();
			}
		}
		float dt = lastFrame == 0 ? 0 : (now - lastFrame) / 1e9f;
		lastFrame = now;
		if (dt > maxDT)
			dt = maxDT;

		Object[] tasks;
		synchronized (mainQueue) {
			tasks = mainQueue.toArray();
			mainQueue.clear();
		}
		for (int i = 0; i < tasks.length; i++)
			((Runnable) tasks[i]).run();
		for (Object event; (event = nextInput()) != null;)
			dispatch(event);
		update(dt);
		if (g != null)
			render(g);
	}

	private static void update(float dt) {
		Transition t = transition;
		if (t != null) {
			t.update(dt);
			if (t.shouldUpdateOutScene())
				transitionOut.update(dt);
			if (t.shouldUpdateInScene())
				transitionIn.update(dt);
			if (t == transition && t.isDone())
				finishTransition();
		} else {
			Scene s = getCurrentScene();
			if (s != null)
				s.update(dt);
		}
		if (overlayUpdates)
			overlay.update(dt);
		if (fadeAlpha != fadeTarget)
			fadeAlpha = fadeAlpha < fadeTarget ? Math.min(fadeTarget, fadeAlpha + fadeSpeed * dt) : Math.max(fadeTarget, fadeAlpha - fadeSpeed * dt);
		if (fadeAlpha >= 1 && whenCovered != null) {
			Runnable r = whenCovered;
			whenCovered = null;
			r.run();
		}
		if (showFPS) {
			fpsFrames++;
			fpsTime += dt;
			if (fpsTime >= 1) {
				if (fpsLabel == null)
					fpsLabel = new Label("");
				fpsLabel.setText(Math.round(fpsFrames / fpsTime) + " fps");
				fpsLabel.sizeToFit();
				fpsFrames = 0;
				fpsTime = 0;
			}
		}
	}

	/** The 2-D frame set-up: screen pixels, y down; the base GL state. */
	private static void begin2D(GL10 g) {
		g.glViewport(0, 0, screenSize.width, screenSize.height);
		g.glMatrixMode(GL10.GL_PROJECTION);
		g.glLoadIdentity();
		g.glOrthof(0, screenSize.width, screenSize.height, 0, -1, 1);
		g.glMatrixMode(GL10.GL_MODELVIEW);
		g.glLoadIdentity();
		stateStack.reset(g);
		g.glEnable(GL10.GL_TEXTURE_2D);
		g.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		g.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		g.glDisableClientState(GL10.GL_COLOR_ARRAY);
		g.glColor4f(1, 1, 1, 1);
		AbstractRenderableNode.inheritedOpacity = 1;
	}

	/** Draws the transition or the current scene (each clears as it likes). */
	private static void renderScene(GL10 g) {
		begin2D(g);
		Scene s = getCurrentScene();
		if (transition != null) {
			transition.render(g);
		} else if (s != null) {
			s.render(g);
		} else {
			g.glClearColor(0, 0, 0, 1);
			g.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		}
	}

	private static void render(GL10 g) {
		renderScene(g);
		overlay.render(g);
		if (fadeAlpha > 0) {
			fadeCover.setOpacity(fadeAlpha);
			fadeCover.render(g);
		}
		if (showFPS && fpsLabel != null)
			fpsLabel.render(g);
	}

	/**
	 * Renders the current frame (the transition, or the current scene) and copies it into a new
	 * texture the size of the screen, bottom row first. Main thread.
	 */
	public static Texture2D createTextureFromScreenshot() {
		int w = screenSize.width, h = screenSize.height;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		if (gl != null && Thread.currentThread() == mainThread) {
			renderScene(gl);
			ByteBuffer pixels = ByteBuffer.allocateDirect(w * h * 4);
			gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixels);
			pixels.position(0);
			bitmap.copyPixelsFromBuffer(pixels);
		}
		return new Texture2D(bitmap);
	}

	/**
	 * Blocks the main thread in a loop of frames (each presented with eglSwapBuffers) until the
	 * matching stopRunningInputHandlerThread. Loops nest. Called from inside a frame.
	 */
	public static void startRunningInputHandlerThead() {
		boolean[] stop = new boolean[1];
		loops.push(stop);
		try {
			while (!stop[0]) {
				runFrame(gl, true);
				EGL14.eglSwapBuffers(EGL14.eglGetCurrentDisplay(), EGL14.eglGetCurrentSurface(EGL14.EGL_DRAW));
			}
		} finally {
			loops.removeElement(stop);
		}
	}

	/** Ends the innermost modal loop not yet ending, after its current frame. */
	public static void stopRunningInputHandlerThread() {
		for (int i = loops.size() - 1; i >= 0; i--) {
			boolean[] stop = (boolean[]) loops.elementAt(i);
			if (!stop[0]) {
				stop[0] = true;
				return;
			}
		}
	}

	// ---- scenes

	public static Scene getCurrentScene() {
		Stack s = scenes;
		return s.isEmpty() ? null : (Scene) s.peek();
	}

	public static void pushScene(Scene scene) {
		pushScene(scene, null);
	}

	public static void pushScene(Scene scene, Transition t) {
		finishTransition();
		Scene old = getCurrentScene();
		scenes.push(scene);
		beginSwitch(old, scene, t);
	}

	public static void popScene() {
		popScene(null);
	}

	/** Back to the scene below; popping the last scene finishes the activity. */
	public static void popScene(Transition t) {
		finishTransition();
		if (scenes.size() <= 1) {
			application.runOnUiThread(new Runnable() {
				public void run() {
					application.finish();
				}
			});
			return;
		}
		Scene old = (Scene) scenes.pop();
		beginSwitch(old, getCurrentScene(), t);
	}

	public static void replaceScene(Scene scene, Transition t) {
		finishTransition();
		Scene old = scenes.isEmpty() ? null : (Scene) scenes.pop();
		scenes.push(scene);
		beginSwitch(old, scene, t);
	}

	/**
	 * Replaces the whole stack (bottom first). If its top is already current, a running
	 * transition to it goes on undisturbed.
	 */
	public static void setSceneStack(Stack stack) {
		Scene old = getCurrentScene();
		Scene top = (Scene) stack.peek();
		if (top != old)
			finishTransition();
		scenes = (Stack) stack.clone();
		beginSwitch(old, top, null);
	}

	/** Will* now; Did* now, or when the transition is done. */
	private static void beginSwitch(Scene out, Scene in, Transition t) {
		if (out == in)
			return;
		boolean animated = t != null && out != null;
		if (out != null)
			out.sceneWillDisappear(animated);
		in.sceneWillAppear(animated);
		if (!animated) {
			in.sceneDidAppear(false);
			if (out != null)
				out.sceneDidDisappear(false);
			return;
		}
		transition = t;
		transitionOut = out;
		transitionIn = in;
		t.setOutScene(out);
		t.setInScene(in);
	}

	private static void finishTransition() {
		if (transition == null)
			return;
		Scene in = transitionIn, out = transitionOut;
		transition = null;
		transitionIn = transitionOut = null;
		in.sceneDidAppear(true);
		out.sceneDidDisappear(true);
	}

	// ---- overlay and fades

	/** Adds the view to the overlay scene, drawn above everything; at once. */
	public static void addOverlayView(View v) {
		overlay.addChild(v);
	}

	public static void removeOverlayView(View v) {
		overlay.removeChild(v);
	}

	/** Whether input goes to the overlay scene first (off by default). */
	public static void setOverlaySceneReceivesEvents(boolean b) {
		overlayEvents = b;
	}

	/** Whether the overlay scene is updated (off by default). */
	public static void setOverlaySceneReceivesUpdates(boolean b) {
		overlayUpdates = b;
	}

	/** Whether the current scene gets input (directly, or what the overlay leaves). */
	public static void setMainSceneReceivesEvents(boolean b) {
		mainEvents = b;
		overlay.setSendEventsToMainScene(b);
	}

	/** Covers the screen with the colour over the time, then runs whenCovered on the main thread. */
	public static void fadeOut(float seconds, RGBAColor color, Runnable whenCovered) {
		fadeCover.setBackgroundColor(color);
		Director.whenCovered = whenCovered;
		fade(1, seconds);
	}

	/** Takes the fade cover away over the time. */
	public static void fadeIn(float seconds) {
		fade(0, seconds);
	}

	private static void fade(float target, float seconds) {
		fadeTarget = target;
		if (seconds > 0)
			fadeSpeed = 1 / seconds;
		else
			fadeAlpha = target;
	}

	// ---- queries

	public static OpenGLStateStack getStateStack() {
		return stateStack;
	}

	/** GL_RENDERER, or null before the GL context exists. */
	public static String getRendererName() {
		return rendererName;
	}

	public static boolean isTrackpad() {
		int nav = application.getResources().getConfiguration().navigation;
		return nav == Configuration.NAVIGATION_TRACKBALL || nav == Configuration.NAVIGATION_DPAD;
	}

	public static boolean isTouchScreen() {
		return application.getResources().getConfiguration().touchscreen != Configuration.TOUCHSCREEN_NOTOUCH;
	}

	public static boolean hasPhysicalKeyboard() {
		Configuration c = application.getResources().getConfiguration();
		return c.keyboard == Configuration.KEYBOARD_QWERTY && c.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
	}

	// ---- input

	/**
	 * Queues a trackball MotionEvent (press, release, or a move by getX/getY). The GL view that
	 * the Director makes calls this itself; an activity with a layout's GL view passes its
	 * onTrackballEvent here. Any thread.
	 */
	public static boolean onTrackballEvent(MotionEvent e) {
		int a = e.getActionMasked();
		if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_MOVE)
			inputQueue.addElement(new TrackballEvent(a == MotionEvent.ACTION_MOVE ? 3 : a, e.getX(), e.getY()));
		return true;
	}

	private static Object nextInput() {
		synchronized (inputQueue) {
			if (inputQueue.isEmpty())
				return null;
			Object e = inputQueue.elementAt(0);
			inputQueue.removeElementAt(0);
			return e;
		}
	}

	/** The scene input goes to: the overlay when it takes events, else the current scene. */
	private static Scene target() {
		return overlayEvents ? overlay : mainEvents ? getCurrentScene() : null;
	}

	/**
	 * Whether a changed touch is held by, or (when it goes down) lands on, a view in the overlay:
	 * a view shown above the scene (the ad's close button) takes its touches even while overlay
	 * events are off, and the overlay passes on what it leaves.
	 */
	private static boolean onOverlayView(TouchEvent te) {
		TouchEvent.Touch[] touches = te.getChangedTouches();
		for (int i = 0; i < touches.length; i++) {
			Node node = touches[i].getTouchedNode();
			if (node == null && te.getType() == 0)
				node = overlay.hitTest(touches[i].getLocation().getXf(), touches[i].getLocation().getYf());
			if (node != null && node != overlay && node.isDescendentOf(overlay))
				return true;
		}
		return false;
	}

	private static void dispatch(Object event) {
		if (event instanceof MotionEvent) {
			MotionEvent m = (MotionEvent) event;
			TouchEvent te = TouchEvent.fromMotionEvent(m);
			m.recycle();
			Scene s = target();
			if (te != null && s != null && s != overlay && onOverlayView(te))
				s = overlay;
			if (te != null && s != null)
				s.touchEvent(te.getChangedTouches(), te);
		} else if (event instanceof TrackballEvent) {
			Scene s = target();
			if (s != null)
				s.trackballEvent((TrackballEvent) event);
		} else {
			dispatchKey((android.view.KeyEvent) event);
		}
	}

	/** D-pad keys act as the trackball; other keys are delivered when pressed. */
	private static void dispatchKey(android.view.KeyEvent k) {
		Scene s = target();
		if (s == null)
			return;
		int code = k.getKeyCode(), action = k.getAction();
		int dx = code == android.view.KeyEvent.KEYCODE_DPAD_LEFT ? -1 : code == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
		int dy = code == android.view.KeyEvent.KEYCODE_DPAD_UP ? -1 : code == android.view.KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
		if (dx != 0 || dy != 0) {
			if (action == android.view.KeyEvent.ACTION_DOWN)
				s.trackballEvent(new TrackballEvent(3, dx, dy));
		} else if (code == android.view.KeyEvent.KEYCODE_DPAD_CENTER) {
			if (k.getRepeatCount() == 0)
				s.trackballEvent(new TrackballEvent(action == android.view.KeyEvent.ACTION_DOWN ? 0 : 1, 0, 0));
		} else if (action == android.view.KeyEvent.ACTION_MULTIPLE && k.getCharacters() != null) {
			String chars = k.getCharacters();
			for (int i = 0; i < chars.length(); i++)
				s.keyEvent(new KeyEvent(0, chars.charAt(i)));
		} else if (action == android.view.KeyEvent.ACTION_DOWN) {
			s.keyEvent(new KeyEvent(code, (char) k.getUnicodeChar()));
		}
	}

	/** The GL view's renderer and input listeners. */
	private static class Host implements GLSurfaceView.Renderer, android.view.View.OnTouchListener, android.view.View.OnKeyListener {
		public void onSurfaceCreated(GL10 g, EGLConfig config) {
			Texture2D.contextGeneration++;
			rendererName = g.glGetString(GL10.GL_RENDERER);
		}

		public void onSurfaceChanged(GL10 g, int width, int height) {
			if (width == screenSize.width && height == screenSize.height)
				return;
			screenSize.width = width;
			screenSize.height = height;
			for (int i = 0; i < scenes.size(); i++)
				((Scene) scenes.elementAt(i)).layout();
			((Scene) overlay).layout();
		}

		public void onDrawFrame(GL10 g) {
			runFrame(g, false);
		}

		public boolean onTouch(android.view.View v, MotionEvent e) {
			inputQueue.addElement(MotionEvent.obtain(e));
			return true;
		}

		/** Takes every key but the volume keys. */
		public boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent e) {
			if (keyCode == android.view.KeyEvent.KEYCODE_VOLUME_UP || keyCode == android.view.KeyEvent.KEYCODE_VOLUME_DOWN)
				return false;
			inputQueue.addElement(e);
			return true;
		}
	}
}
