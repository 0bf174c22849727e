// Stand-in for a device's GL thread and OpenGL ES driver, which Robolectric lacks: a shadow of
// android.opengl.GLSurfaceView that runs the renderer on its own thread with a GL that draws nothing.
package com.welronix.device;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Ext;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * As on a device, setRenderer starts the GL thread; once the view is in a window (the surface
 * exists) it calls onSurfaceCreated, onSurfaceChanged with the screen size, then onDrawFrame about
 * 60 times a second (or per requestRender), running queued events between frames. onPause holds
 * the frames and onResume lets them go on.
 */
@Implements(GLSurfaceView.class)
public class GLSurfaceViewShadow extends ShadowSurfaceView {
	private static final long FRAME_NANOS = 1000000000L / 60;
	private static final Vector running = new Vector();
	/** What ended a GL thread, or null. */
	public static volatile Throwable crash;

	private GLSurfaceView.Renderer renderer;
	private Thread thread;
	private int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;
	private boolean paused;
	private boolean requested;
	private boolean exit;
	private final Vector events = new Vector();

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					glThread();
				} catch (Throwable e) {
					crash = e;
					e.printStackTrace();
				}
			}
		}, "GLThread");
		running.addElement(this);
		thread.start();
	}

	@Implementation
	protected synchronized void setRenderMode(int renderMode) {
		this.renderMode = renderMode;
		notifyAll();
	}

	@Implementation
	protected synchronized int getRenderMode() {
		return renderMode;
	}

	@Implementation
	protected synchronized void requestRender() {
		requested = true;
		notifyAll();
	}

	@Implementation
	protected synchronized void queueEvent(Runnable r) {
		events.addElement(r);
		notifyAll();
	}

	@Implementation
	protected synchronized void onPause() {
		paused = true;
	}

	@Implementation
	protected synchronized void onResume() {
		paused = false;
		notifyAll();
	}

	/** Ends every GL thread after a test, as the device ends it with its window. */
	public static void stopGLThreads() throws InterruptedException {
		while (!running.isEmpty()) {
			GLSurfaceViewShadow view = (GLSurfaceViewShadow) running.remove(0);
			synchronized (view) {
				view.exit = true;
				view.notifyAll();
			}
			view.thread.join(2000);
		}
		crash = null;
	}

	private void glThread() throws InterruptedException {
		while (!realView.isAttachedToWindow()) {
			if (exit)
				return;
			Thread.sleep(10);
		}
		DisplayMetrics screen = realView.getResources().getDisplayMetrics();
		GL10 gl = gl(screen.widthPixels, screen.heightPixels);
		renderer.onSurfaceCreated(gl, new EGLConfig() {
		});
		renderer.onSurfaceChanged(gl, screen.widthPixels, screen.heightPixels);
		long next = System.nanoTime();
		while (true) {
			Runnable event = null;
			synchronized (this) {
				while (!exit && events.isEmpty() && (paused || renderMode == GLSurfaceView.RENDERMODE_WHEN_DIRTY && !requested))
					wait();
				if (exit)
					return;
				if (!events.isEmpty())
					event = (Runnable) events.remove(0);
				else
					requested = false;
			}
			if (event != null) {
				event.run();
				continue;
			}
			renderer.onDrawFrame(gl);
			long now = System.nanoTime();
			next = Math.max(next + FRAME_NANOS, now);
			Thread.sleep((next - now) / 1000000);
		}
	}

	/**
	 * A GL that accepts every call and draws nothing: calls return defaults, glGen* hands out
	 * fresh names, glGetIntegerv gives a w x h screen and common limits, glGetString names it.
	 */
	static GL10 gl(final int w, final int h) {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] { GL10.class, GL10Ext.class, GL11.class, GL11Ext.class, GL11ExtensionPack.class }, new InvocationHandler() {
			private int lastName;

			public synchronized Object invoke(Object proxy, Method m, Object[] a) {
				String name = m.getName();
				if (name.startsWith("glGen")) {
					int[] names = new int[(Integer) a[0]];
					for (int i = 0; i < names.length; i++)
						names[i] = ++lastName;
					put(names, a);
				} else if (name.equals("glGetIntegerv"))
					put(integers((Integer) a[0], w, h), a);
				else if (name.equals("glGetString"))
					return (Integer) a[0] == GL10.GL_VERSION ? "OpenGL ES-CM 1.1" : (Integer) a[0] == GL10.GL_EXTENSIONS ? "" : "Robolectric stand-in";
				else if (name.equals("equals"))
					return proxy == a[0];
				else if (name.equals("hashCode"))
					return System.identityHashCode(proxy);
				else if (name.equals("toString"))
					return "GL stand-in";
				Class r = m.getReturnType();
				return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
			}
		});
	}

	/** Writes values into the int[] (at its offset) or IntBuffer that a glGen or glGet call passed. */
	private static void put(int[] values, Object[] a) {
		if (a[1] instanceof IntBuffer)
			((IntBuffer) a[1]).duplicate().put(values, 0, Math.min(values.length, ((IntBuffer) a[1]).remaining()));
		else
			System.arraycopy(values, 0, a[1], (Integer) a[2], Math.min(values.length, ((int[]) a[1]).length - (Integer) a[2]));
	}

	private static int[] integers(int pname, int w, int h) {
		switch (pname) {
		case GL10.GL_MAX_TEXTURE_SIZE:
			return new int[] { 2048 };
		case GL10.GL_MAX_VIEWPORT_DIMS:
			return new int[] { 2048, 2048 };
		case GL11.GL_VIEWPORT:
		case GL11.GL_SCISSOR_BOX:
			return new int[] { 0, 0, w, h };
		case GL10.GL_MAX_TEXTURE_UNITS:
			return new int[] { 2 };
		case GL10.GL_MAX_LIGHTS:
			return new int[] { 8 };
		case GL10.GL_MAX_MODELVIEW_STACK_DEPTH:
			return new int[] { 16 };
		case GL10.GL_MAX_PROJECTION_STACK_DEPTH:
		case GL10.GL_MAX_TEXTURE_STACK_DEPTH:
			return new int[] { 2 };
		case GL10.GL_DEPTH_BITS:
			return new int[] { 16 };
		default:
			return new int[] { 0 };
		}
	}
}
