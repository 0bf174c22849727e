package com.welronix.system;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;

import com.welronix.ui.Director;

import java.util.Vector;

/**
 * The engine's Activity. It keeps the live instance for the engine and the game, and runs the
 * hooks registered with runBeforePause, runBeforeResume and runBeforeShutdown.
 * <p>
 * The hook lists are static and outlive an activity instance, because game classes register
 * hooks from static initializers, which run once per process.
 */
public class ConcreteApplication extends Activity {
	private static ConcreteApplication application;
	private static final Vector pauseHooks = new Vector();
	private static final Vector resumeHooks = new Vector();
	/** Shutdown hooks, each an Object[] { Runnable, Boolean runOnce }. */
	private static final Vector shutdownHooks = new Vector();
	private boolean shutDown;

	public static ConcreteApplication getConcreteApplication() {
		return application;
	}

	protected void onCreate(Bundle savedInstanceState) {
		application = this;
		super.onCreate(savedInstanceState);
	}

	/** Resets the engine's statics for a new activity instance, then calls initStatics. */
	protected void initAllStatics() {
		Image.cache.clear();
		ConcreteFont.cache.clear();
		StringFetcher.tables.clear();
		Preferences.shared = null;
		initStatics();
	}

	/** Hook for the application's own statics; the engine has none to reset here. */
	protected void initStatics() {
	}

	/** Returns the package that holds the application's resources (R). */
	public String getPackage() {
		return getPackageName();
	}

	/** Runs the hook on the UI thread, inside onPause, each time the activity pauses. */
	public void runBeforePause(Runnable hook) {
		pauseHooks.addElement(hook);
	}

	/** Runs the hook on the UI thread, inside onResume, each time the activity resumes. */
	public void runBeforeResume(Runnable hook) {
		resumeHooks.addElement(hook);
	}

	/** Runs the hook when the application shuts down (terminate or onDestroy); once only if runOnce. */
	protected void runBeforeShutdown(Runnable hook, boolean runOnce) {
		shutdownHooks.addElement(new Object[] { hook, Boolean.valueOf(runOnce) });
	}

	protected void onPause() {
		runHooks(pauseHooks);
		super.onPause();
	}

	protected void onResume() {
		runHooks(resumeHooks);
		super.onResume();
	}

	protected void onDestroy() {
		shutDown();
		super.onDestroy();
	}

	/** The layout's GL view has no trackball listener: the Activity hands trackball motion on. */
	public boolean onTrackballEvent(MotionEvent event) {
		return Director.onTrackballEvent(event);
	}

	/** Quits the application: runs the shutdown hooks and finishes the activity. */
	public void terminate() {
		shutDown();
		finish();
	}

	/**
	 * The policy for an exception nothing caught: it is logged, and the application does not
	 * continue.
	 */
	protected boolean shouldContinueAfterUnhandledException(Throwable e) {
		e.printStackTrace();
		return false;
	}

	/** Opens the URL in the application that views it. */
	public void gotoURL(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	private void shutDown() {
		if (shutDown)
			return;
		shutDown = true;
		Object[] hooks = shutdownHooks.toArray();
		for (int i = 0; i < hooks.length; i++) {
			Object[] hook = (Object[]) hooks[i];
			if (((Boolean) hook[1]).booleanValue())
				shutdownHooks.removeElement(hook);
			((Runnable) hook[0]).run();
		}
	}

	private static void runHooks(Vector hooks) {
		Object[] list = hooks.toArray();
		for (int i = 0; i < list.length; i++)
			((Runnable) list[i]).run();
	}
}
