// Stand-in for a player at a device: the start command's session (run by BrickBreakerStart; named
// so that surefire doesn't take it for a test). It starts the game and acts out one command a line
// from standard input.
package com.welronix.device;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class StartSession extends Device {
	private static final String USAGE = "commands: tap X Y | drag X1 Y1 X2 Y2 | key BACK|MENU|DPAD_UP|...|<char> | type TEXT | ball click|DX DY | wait SECONDS | show | home | resume | restart | quit";

	/** Lines are read on their own thread, so the device keeps running while nobody types. */
	@Test
	public void session() throws Exception {
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		Thread reader = new Thread(new Runnable() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					for (String line; (line = in.readLine()) != null;)
						lines.put(line);
				} catch (IOException | InterruptedException e) {
					System.out.println("standard input: " + e);
				}
				lines.add("quit");
			}
		}, "Command reader");
		reader.setDaemon(true);
		reader.start();
		start("tablet".equals(System.getProperty("screen")) ? TABLET : PHONE);
		boolean background = false;
		System.out.println(USAGE);
		while (true) {
			String line = lines.poll(10, TimeUnit.MILLISECONDS);
			if (line == null) {
				idle();
				continue;
			}
			String[] w = line.trim().split("\\s+");
			try {
				if (w[0].equals("quit"))
					break;
				else if (w[0].equals("tap"))
					tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
				else if (w[0].equals("drag"))
					drag(Float.parseFloat(w[1]), Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]));
				else if (w[0].equals("key") && w[1].length() == 1)
					type(w[1]);
				else if (w[0].equals("key") && KeyEvent.keyCodeFromString("KEYCODE_" + w[1]) != KeyEvent.KEYCODE_UNKNOWN)
					key(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]));
				else if (w[0].equals("type"))
					type(line.trim().substring(4).trim());
				else if (w[0].equals("ball") && w[1].equals("click"))
					ballClick();
				else if (w[0].equals("ball"))
					ball(MotionEvent.ACTION_MOVE, Float.parseFloat(w[1]), Float.parseFloat(w[2]));
				else if (w[0].equals("wait"))
					pass(Double.parseDouble(w[1]));
				else if (w[0].equals("show"))
					// In the background the GL thread runs nothing, and nothing is on screen.
					System.out.print(background ? "the game is in the background\n" : describe());
				else if (w[0].equals("home") && !background) {
					home();
					background = true;
				} else if (w[0].equals("resume") && background) {
					resume();
					background = false;
				} else if (w[0].equals("restart") && background) {
					restart();
					background = false;
				} else if (w[0].length() > 0)
					System.out.println(USAGE);
			} catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
				System.out.println(USAGE);
			}
		}
		System.out.println(app.isFinishing() ? "the Activity finished" : "the Activity is still running");
	}
}
