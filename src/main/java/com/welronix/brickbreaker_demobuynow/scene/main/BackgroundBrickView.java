/*
 * Draws brick formations drifting through a 3D space behind the menu, under linear fog. The
 * constructor reads patterns from a text file once, and each pattern is a grid of brick cells.
 * update counts down a timer and calls addRandomBlock. That method picks a pattern, a depth and
 * one of four directions, starts the formation just outside the visible area and sets a limit on
 * the far side, so the formation removes itself after crossing. seed places formations inside the
 * view instead, and maxXRatio and maxYRatio turn a depth into the visible half-width and
 * half-height there.
 */
package com.welronix.brickbreaker_demobuynow.scene.main;

import com.welronix.system.ResourceLoader;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View3D;
import com.welronix.util.Random;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class BackgroundBrickView extends View3D {
	/**
	 * Half the visible height per unit of distance from the camera, the tangent of half the
	 * vertical field of view; maxXRatio is this times width over height.
	 */
	private float			maxYRatio;
	private float			maxXRatio;

	private boolean			didGlFogSetup;

	private static final float	MIN_SPEED					= 3.2f;
	private static final float	MAX_SPEED					= 6.4f;

	private static final float	NEAREST						= 80.0f;
	private static final float	FARTHEST					= 120.0f;
	private static final float	MEAN_BLOCK_CREATION_INTERVAL	= 3.75f;
	private static final float  BLOCK_CREATION_INTERVAL_WIGGLE = 0.25f;    // how much the interval between new blocks varies
	/**
	 * Seconds until update adds the next formation; it starts at zero, so the first update with a
	 * positive dt adds one at once.
	 */
	private float				timeToNextBlockCreation;

	private boolean[][][]		patterns;
	int					patternCount	= 0;

	private static final float[]	FOG_COLOR		= {
		0.8745098f, // sky blue is 223 242 255
		0.9490196f,
		1.0f,
		1.0f
	};

	public BackgroundBrickView() {
		loadPatterns();
		// The near plane is 28 and the far plane 160, so every depth addRandomBlock picks (80 to
		// 120) lies inside the clipping range.
		setNearClippingPlane(NEAREST * 0.35f);
		setFarClippingPlane(FARTHEST + (NEAREST * 0.5f));
		float fovyRadians = getFieldOfViewAngle() / 360.0f * (float)Math.PI;
		maxYRatio = (float)Math.tan(fovyRadians);
		maxXRatio = maxYRatio * (getWidthf() / getHeightf());
	}

	public void setRect(int x, int y, int width, int height) {
		super.setRect(x, y, width, height);
		// Recomputed because the constructor used the size the view had before setRect; the
		// vertical ratio depends only on the field of view.
		maxXRatio = maxYRatio * (getWidthf() / getHeightf());	
	}

	public boolean needsUpdates() {
		return true;
	}


	public void update(float dt) {
		super.update(dt);

		timeToNextBlockCreation -= dt;
		// A loop rather than an if, so a long frame adds every formation that fell due; each
		// interval lies between 3.625 and 3.875 seconds.
		while (timeToNextBlockCreation < 0) {
			addRandomBlock(false);
			timeToNextBlockCreation += MEAN_BLOCK_CREATION_INTERVAL + (Random.sharedRandom.nextFloat() - 0.5f) * BLOCK_CREATION_INTERVAL_WIGGLE;
		}
	}

	public void seed(int count) {
		for (int i = 0; i < count; i++) {
			addRandomBlock(true);
		}
	}

	private void addRandomBlock(boolean onScreen) {
		float r = Random.sharedRandom.nextFloat();
		// Squaring r biases depth toward the near plane: r = 0.5 gives z = -(80 + 40 * 0.25) =
		// -90, and only r = 1 reaches -120.
		float z = -(NEAREST + (FARTHEST - NEAREST) * r * r);
		boolean[][] blockPattern = patterns[Random.sharedRandom.nextInt(patternCount)];
		BrickFormation brick = new BrickFormation(blockPattern, z);
		float maxDepthX = -z * maxXRatio;
		float maxDepthY = -z * maxYRatio;
		float x, y;
		// A formation's position is its lower-left corner. Off-screen starts on the left or bottom
		// subtract the full width or height, and on-screen placements subtract half to center it
		// on a random point in view. Each case limits only the side it moves toward.
		switch (Random.sharedRandom.nextInt(4)) {
			case 0:
				brick.setVelocity(MIN_SPEED + (MAX_SPEED - MIN_SPEED) * Random.sharedRandom.nextFloat(), 0);
				x = -maxDepthX - brick.getWidth();
				if (onScreen) {
					x = (Random.sharedRandom.nextFloat() * 2 - 1) * maxDepthX - brick.getWidth() * 0.5f;
				}
				y = (Random.sharedRandom.nextFloat() * 2 - 1) * maxDepthY - brick.getHeight() * 0.5f;
				brick.setPosition(x, y, z);
				// Moving right, it is removed once its left edge passes maxDepthX, after it has
				// fully left the view.
				brick.setLimit(Float.NEGATIVE_INFINITY, maxDepthX, Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
				break;
			case 1:
				brick.setVelocity(-(MIN_SPEED + (MAX_SPEED - MIN_SPEED) * Random.sharedRandom.nextFloat()), 0);
				x = maxDepthX;
				if (onScreen) {
					x = (Random.sharedRandom.nextFloat() * 2 - 1) * maxDepthX - brick.getWidth() * 0.5f;
				}
				y = (Random.sharedRandom.nextFloat() * 2 - 1) * maxDepthY - brick.getHeight() * 0.5f;
				brick.setPosition(x, y, z);
				brick.setLimit(-maxDepthX - brick.getWidth(), Float.POSITIVE_INFINITY, 
						Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
				break;
			case 2:
				brick.setVelocity(0, -(MIN_SPEED + (MAX_SPEED - MIN_SPEED) * Random.sharedRandom.nextFloat()));
				y = maxDepthY;
				if (onScreen) {
					y = (Random.sharedRandom.nextFloat() * 2 - 1) * maxDepthY - brick.getHeight() * 0.5f;
				}
				x = (Random.sharedRandom.nextFloat() * 2 - 1) * maxDepthX - brick.getWidth() * 0.5f;
				brick.setPosition(x, y, z);
				brick.setLimit(Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, 
						-maxDepthY - brick.getHeight(), Float.POSITIVE_INFINITY);
				break;
			default:
				brick.setVelocity(0, MIN_SPEED + (MAX_SPEED - MIN_SPEED) * Random.sharedRandom.nextFloat());
				y = -maxDepthY - brick.getHeight();
				if (onScreen) {
					y = (Random.sharedRandom.nextFloat() * 2 - 1) * maxDepthY - brick.getHeight() * 0.5f;
				}
				x = (Random.sharedRandom.nextFloat() * 2 - 1) * maxDepthX - brick.getWidth() * 0.5f;
				brick.setPosition(x, y, z);
				brick.setLimit(Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY, maxDepthY);
				break;
		}
		addChild(brick);
	}

	private void loadPatterns() {
		InputStream in = null;
		try {
			LayoutDictionary props = Layout.getDefaultResources().getChildDictionary("data.filemap",false);
			in = ResourceLoader.getInstance().loadResource(props.getString("mainmenubackgrounds.txt"));
			if (in == null) { throw new FileNotFoundException("Couldn't find main menu backgrounds file."); }
			patterns = new boolean[30][][];
			final int LENGTH = 100;
			byte[] buffer = new byte[LENGTH];
			int n;
			boolean eof = false;
			int p = 0, a = 0;	// pointer and anchor
			int last = 0;
			int L = 0;
			int W = 0;
			int lines = 0;
			while (!eof || p < last) {
				// Refilling while one unread byte remains keeps the byte after a '\r' available
				// for the CRLF check; the pattern being collected is shifted to index 0 so it
				// stays whole, and every index moves by the same amount.
				if (p + 1 >= last) {
					if (a < last) {
						// copy the remains down
						System.arraycopy(buffer, a, buffer, 0, last - a);
						last -= a;
						p -= a;
						L -= a;
						a = 0;
					} else {
						last = L = a = p = 0;
					}
					n = in.read(buffer, last, buffer.length - last);
					if (n == -1) {
						eof = true;
					} else {
						last += n;
					}
				}
				if (p >= last) {
					continue;
				}
				if (buffer[p] == '\n' || buffer[p] == '\r') {
					int w = p - L;
					lines++;
					if (p + 1 < last && buffer[p] == '\r' && buffer[p + 1] == '\n') {
						p++;
					}
					// An empty line ends a pattern: that blank line was just counted, so lines
					// drops by one before bytes [a, p] are stored and the counters reset.
					if (w == 0) {                  
						lines--;
						addPattern(buffer, a, p, W, lines);
						W = lines = 0;
						a = p + 1;
					} else if (w > W) {
						W = w;
					}
					L = p + 1;
				}
				p++;
			}
			// count a last line that has no line break
			int w = p - L;
			if (w > 0) {
				lines++;
				if (w > W) {
					W = w;
				}
			}
			if (lines != 0) {
				addPattern(buffer, a, p, W, lines);
			}
		} catch (IOException e) {
			System.err.println("error reading backgrounds file: " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}
	}

	/**
	 * Turns bytes [start, end) into height rows of width cells, where a non-space character is a
	 * brick and short lines are padded with false. The first text line goes to the highest row,
	 * because BrickFormation puts row 0 at the bottom. For example, "XX" then "X" give pattern[1]
	 * = {true, true} and pattern[0] = {true, false}.
	 */
	private void addPattern(byte[] buffer, int start, int end, int width, int height) {
		if (width == 0 || height == 0) {
			System.out.println("that's not good: pattern " + patternCount + " and the next one has no size.");
		}
		boolean[][] pattern = new boolean[height][];
		int ph = height;
		int p = start;
		int x, y;
		char c;
		for (y = ph - 1; y >= 0; y--) {
			pattern[y] = new boolean[width];
			x = 0;
			boolean eol = false;
			while (p < end && !eol) {
				if ((c = (char)buffer[p]) == '\r' || c == '\n') {
					if (p + 1 < end && c == '\r' && buffer[p + 1] == '\n') {
						p++;
					}
					eol = true;
				} else {
					pattern[y][x] = c != ' ';
				}
				p++;
				x++;
			}
		}

		// see if the pattern is repeated
		boolean similar = false;
		boolean duplicateFound = false;
		// A match with an earlier pattern is only printed; the new grid is still appended below.
		for (p = 0; !duplicateFound && p < patternCount; p++) {
			boolean[][] existing = patterns[p];
			if (existing.length == ph && existing[0].length == width) {
				similar = true;
				for (y = 0; similar && y < ph; y++) {
					for (x = 0; x < width; x++) {
						if (existing[y][x] != pattern[y][x]) {
							similar = false;
							x = width;
							y = ph;
							break;
						}
					}
				}
				if (similar) {
					duplicateFound = true;
					System.out
					.println("Duplicate pattern found:");
					for (p = start; p < end; p++) {
						System.out.print((char)buffer[p]);
					}
					System.out.println("\n^^^duplicate^^^");
				}
			}
		}

		// add it
		if (patterns.length == patternCount) {
			boolean[][][] b = new boolean[patterns.length * 2][][];
			System.arraycopy(patterns, 0, b, 0, patternCount);
			patterns = b;
		}
		patterns[patternCount++] = pattern;
	}

	public void render(GL10 gl) {
		gl.glEnable(GL10.GL_FOG);
		// Fog parameters are sent only on the first render, while fog itself is enabled just
		// around super.render, so views drawn later are unfogged.
		if (!didGlFogSetup) {
			gl.glFogfv(GL10.GL_FOG_COLOR, FOG_COLOR, 0);
			gl.glFogx(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
			gl.glFogf(GL10.GL_FOG_START, -27.44f);
			gl.glFogf(GL10.GL_FOG_END, 252.0f);
			didGlFogSetup = true;
		}
		super.render(gl);
		gl.glDisable(GL10.GL_FOG);
	}

}
