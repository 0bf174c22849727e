/*
 * Animates a level-start banner: the level number, or the bonus title, over a horizontal color
 * strip. The banner flies in from the right edge, drifts slowly left near the center, then flies
 * off the left edge. The constructor sizes and places both children from the LevelNumberDisplayer
 * layout entry, parks the label just past the right edge and queues one sequence of actions on it.
 * That sequence ends by removing this view and calling finishLevelStartAnimation on the scene.
 * LevelNameGradient draws the strip itself as a six-vertex triangle strip whose center alpha
 * follows its opacity.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.system.ConcreteFont;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Label;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class LevelNumberDisplayer extends View {
	/**
	 * Speeds are tied to screen width; each fly phase lasts its distance divided by its speed,
	 * while the drift always takes DRIFT_TIME.
	 */
	private static final float FLY_SPEED = Director.screenSize.width * 2;
	private static final float FLY_OUT_SPEED = Director.screenSize.width * 3;
	private static final float DRIFT_TIME = 1.0f;

	private GameScene scene;

	private Label levelName;
	private LevelNameGradient gradient;

	private int verticalOffset;

	/**
	 * Horizontal distance covered during the drift, split evenly either side of the centered
	 * position.
	 */
	private int driftDistance;

	public LevelNumberDisplayer(GameScene scene, int levelNumber, boolean isBonusLevel, int verticalOffset) {
		this.scene = scene;

		if(isBonusLevel)
			levelName = new Label(Strings.getString("BonusLevelTitle"));
		else
			levelName = new Label(Strings.getFormattedString("LevelNumberFormat", String.valueOf(levelNumber)));
		gradient = new LevelNameGradient();
		addChild(gradient);
		addChild(levelName);

		this.verticalOffset = verticalOffset;

		setupNode();

		// Starts just past the right edge, matching the first MoveAction's starting point.
		levelName.setX(Director.screenSize.width);

		setupAnimations();
	}

	private void setupNode() {
		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("LevelNumberDisplayer", true);
		ConcreteFont font = dict.getFont("levelNumberFont");
		driftDistance = dict.getInt("driftDistance");
		levelName.setFont(font);

		int gradientHeightAdjust = dict.getInt("gradientHeightAdjust");
		int gradientYAdjust = dict.getInt("gradientYAdjust");


		levelName.sizeToFit();
		// Centers the label in the area below verticalOffset: with a 480-high screen, offset 80
		// and label height 40, y is 80 + (480 - 80 - 40) / 2 = 260.
		levelName.setY(verticalOffset + (Director.screenSize.height - verticalOffset - levelName.getHeight()) / 2);

		// The strip spans the screen width; its size must be set before setupAnimations calls
		// setOpacity, because only opacity or color changes rebuild its vertices.
		gradient.setSize(Director.screenSize.width, font.getBaselinePosition() + gradientHeightAdjust);
		gradient.setY(levelName.getY() + gradientYAdjust);
	}

	private void setupAnimations() {
		int xCentered = (Director.screenSize.width - levelName.getWidth()) / 2;

		int xStart = Director.screenSize.width;
		int xEnd = xCentered + driftDistance / 2;
		int xDriftEnd = xCentered - driftDistance / 2;
		int xOffLeft = -levelName.getWidth();
		int yPosition = levelName.getY();

		// Both start invisible; this setOpacity call also builds the gradient's vertices with the
		// size set in setupNode.
		levelName.setOpacity(0);
		gradient.setOpacity(0);

		// On a 480-wide screen with a 200-wide label and a drift distance of 40: xCentered is 140,
		// xEnd 160, xDriftEnd 120 and xOffLeft -200, so flyInTime is 320 / 960 = 0.333 and
		// flyOutTime is 320 / 1440 = 0.222.
		float flyInTime = (xStart - xEnd) / FLY_SPEED;
		float flyOutTime = (xDriftEnd - xOffLeft) / FLY_OUT_SPEED;

		// During fly-in the label reaches full opacity halfway while the strip fades in over the
		// whole move. The drift follows. During fly-out the strip fades out in the first half and
		// the label waits half before fading. Finally the view removes itself and notifies the
		// scene.
		levelName.addAction(new SequenceAction(new CompositeAction(new FadeToAction(flyInTime * 0.5f, levelName, 1.0f),
                                                                           new FadeToAction(flyInTime, gradient, 1.0f),
						                                                   new MoveAction(flyInTime, levelName, new float[][] {
								                                                  { xStart, xEnd },
								                                                  { yPosition, yPosition } }, false, false)),
                                               new MoveAction(DRIFT_TIME, levelName, new float[][] {
                                                      { xEnd, xDriftEnd },
                                                      { yPosition, yPosition } }, false, false),
                                               new CompositeAction(new MoveAction(flyOutTime, levelName, new float[][] {
                                                      { xDriftEnd, xOffLeft },
                                                      { yPosition, yPosition } }, false, false),
						                                           new FadeToAction(flyOutTime * 0.5f, gradient, 0.0f),
						                                           new SequenceAction(new WaitAction(flyOutTime * 0.5f),
								                                                      new FadeToAction(flyOutTime * 0.5f, levelName, 0.0f))),
                                               new CallFunctionAction(new Runnable() {
                                                      public void run() {
                                                          removeFromParent();
						                                  scene.finishLevelStartAnimation();
                                                      }
                                               })));
	}

	/**
	 * Reports every touch as handled while the banner exists.
	 */
	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
		return true;
	}

	private static class LevelNameGradient extends View {
		private static final float FILL_RED = 0.45882352941f;
		private static final float FILL_GREEN = 1;
		private static final float FILL_BLUE = 0.89019607843f;
		private static final float FILL_ALPHA = 0.8f;

		private final static int COLOR_SHORT_OFFSET = 2;
		private final static int TRANSPARENT = 0;

		private final static int VERTEX_SHORT_SIZE = 4;
        private static final int VERTEX_SIZE = VERTEX_SHORT_SIZE * 2;

		private static int VERTEX_COUNT = 6;

		// Each vertex is 4 shorts: 2 for the position, 2 for the color
		private static final short vertices[] = new short[VERTEX_COUNT * VERTEX_SHORT_SIZE];

		/**
		 * All instances share the static scratch vertex array, and its contents are copied here;
		 * this direct, native-order buffer is what GL reads when drawing.
		 */
		private final ShortBuffer buffer = ByteBuffer.allocateDirect(VERTEX_COUNT * VERTEX_SIZE).order(ByteOrder.nativeOrder()).asShortBuffer();

		// Packs a premultiplied color: the high short holds red and green, the low short blue and alpha
		private static final int makeColor(float red, float green, float blue, float alpha) {
			// Color channels are multiplied by alpha, so the packed color is premultiplied and a
			// zero alpha gives zero in every byte.
			int r = (int)(red * alpha * 255);
			int g = (int)(green * alpha * 255);
			int b = (int)(blue * alpha * 255);
			int a = (int)(alpha * 255);
			// Red lands in the low byte of the high short and blue in the low byte of the low
			// short, so with little-endian native order the bytes read red, green, blue, alpha.
			return (r & 0xFF | g << 8) << 16 | (b & 0xFF | a << 8);
		}

		private static void makeVertex(int index, int x, int y, int color) {
			index = index * VERTEX_SHORT_SIZE;
			vertices[index] = (short)x;
			vertices[index+1] = (short)y;
			// The red/green short is stored before the blue/alpha short, matching the order the
			// color pointer reads.
			vertices[index+2] = (short)(color >>> 16);
			vertices[index+3] = (short)color;
		}

		public void setColor(float red, float green, float blue, float alpha) {
			// The fill color comes from the FILL constants; this call forwards only alpha as
			// opacity and then rebuilds the vertices.
			super.setOpacity(alpha);
			recomputeColors();
		}

		private void recomputeColors() {
			int w = getWidth();
			int h = getHeight();
			int x = w / 2;

			// Only the center column carries color, with its alpha scaled by the current opacity,
			// so opacity changes alter the drawn strip.
			int middle = makeColor(FILL_RED, FILL_GREEN, FILL_BLUE, FILL_ALPHA * getOpacity());

			// Vertices alternate bottom and top edge from left to right, so the strip forms two
			// quads that blend from transparent edges to the colored center.
			makeVertex(0, 0, h, TRANSPARENT);
			makeVertex(1, 0, 0, TRANSPARENT);
			makeVertex(2, x, h, middle);
			makeVertex(3, x, 0, middle);
			makeVertex(4, w, h, TRANSPARENT);
			makeVertex(5, w, 0, TRANSPARENT);

			// Rewinding first makes the put overwrite the buffer from index 0.
			buffer.rewind();
			buffer.put(vertices);
		}

		public void setOpacity(float opacity) {
			super.setOpacity(opacity);
			recomputeColors();
		}

	    public void doRender(GL10 gl) {
	        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
	        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

	        // position() returns the buffer, so each pointer starts at that offset: colors two
	        // shorts in, positions at zero, both with an 8-byte stride per vertex.
	        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, VERTEX_SIZE, buffer.position(COLOR_SHORT_OFFSET));
	        gl.glVertexPointer(2, GL10.GL_SHORT, VERTEX_SIZE, buffer.position(0));
	        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, VERTEX_COUNT);

	        // After drawing the untextured strip, re-enables texture coordinates and resets the
	        // current color to opaque white.
	        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	        gl.glColor4f(1, 1, 1, 1);
	    }
	}
}
