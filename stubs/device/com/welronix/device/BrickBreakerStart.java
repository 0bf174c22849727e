// Stand-in for launching the game on a device: the start command's main. It starts the ad-order
// server and runs StartSession under Robolectric.
package com.welronix.device;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Run from the project folder:
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.welronix.device.BrickBreakerStart
 * (add -Dscreen=tablet for the 1024x600 screen).
 */
public class BrickBreakerStart {
	public static void main(String[] args) throws Exception {
		// What surefire's argLine gives the tests.
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("robolectric.graphicsMode", "NATIVE");
		OrderServer.start(OrderServer.ORDERS);
		Result result = JUnitCore.runClasses(StartSession.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
