/*
 * Builds, each frame, textured quads that darken the scene under the balls in the room, and draws
 * them with multiplicative blending. update maps each ball's bounding box onto the level grid and,
 * for each grid column, asks the physics simulator for the first brick below the ball that has not
 * yet been shaded for that ball. makeShadow appends a quad clipped to that brick, or one full-size
 * quad on the floor when some column has no such brick. The quads are packed as fixed-point shorts
 * into a growing array, copied into direct buffers at the end of update, and drawn by doRender.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.GameRoom;
import com.welronix.brickbreaker_demobuynow.game.PhysicsBrick;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsSimulator;
import com.welronix.system.Image;
import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.OpenGLStateStack;
import com.welronix.ui.Texture2D;
import com.welronix.util.RGBAColor;
import com.welronix.util.Set;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class BallShadows extends Object3D {

	// Shadows are rendered as quads (composed of two triangles each) with the
	// following vertices:
	// (maxX, y, minZ) tex = (1, 0) vertex order = 0
	// (minX, y, minZ) tex = (0, 0) vertex order = 1
	// (maxX, y, maxZ) tex = (1, 1) vertex order = 2
	// (minX, y, maxZ) tex = (0, 1) vertex order = 3
	//
	// Tri1: (0, 1, 2)
	// Tri2: (2, 1, 3)
	private static final int VERTEX_SHORT_SIZE = 5;
	private static final int VERTEX_SIZE = VERTEX_SHORT_SIZE * 2;
	private static final int TEXTURE_SHORT_OFFSET = 3;
	private int verticesSize = 32;
	private int vertexCount = 0;
	private short[] vertices = new short[verticesSize * VERTEX_SHORT_SIZE];
	private ShortBuffer vertexBuffer;

	private static final int INDICES_PER_SHADOW = 6;
	private int indexCount = 0;
	private short[] indices = new short[INDICES_PER_SHADOW * 8];
	private ShortBuffer indexBuffer;

	// Scale the vertex positions by this before converting to shorts
	private static final float SCALE_FACTOR = 32768 >> 4;
	// Scale the texture coordinates by this before converting to shorts
	private static final float TEXTURE_SCALE_FACTOR = 16 * 1024;
	private static final float TEXTURE_SCALE_INVERSE = 1 / TEXTURE_SCALE_FACTOR;

	private static final float gridOffsetX = -8.0f;
	private static final float gridOffsetY = -6.0f;
	private static final float gridOffsetZ = -16.0f;
	private static final float FLOOR_Y = gridOffsetY;

	private static final float ALPHA = 0.03f;

	private float shadowR, shadowG, shadowB, shadowA;

	private final int width, height, depth;
	private final float gridSquareWidth, gridSquareHeight, gridSquareDepth;

	/**
	 * Holds the bricks already given a shadow for the current ball. It is cleared per ball, so a
	 * brick spanning several grid columns gets one quad, while two balls can each shade the same
	 * brick.
	 */
	private Set shadedBricks = new Set();

	private GameRoom room;
	private PhysicsSimulator simulator;

	/**
	 * With GL_DST_COLOR and GL_ONE_MINUS_SRC_ALPHA, each pixel becomes dst * (premultiplied colour
	 * + 1 - alpha). A black shadow at alpha 0.5 therefore halves what lies below it.
	 */
	private OpenGLState myState = new OpenGLState(new OpenGLState.Changer[] {
			new OpenGLState.BlendingModeChanger(GL10.GL_DST_COLOR, GL10.GL_ONE_MINUS_SRC_ALPHA),
	});

	public BallShadows(GameRoom room) {
		this.room = room;
		this.width = room.getLevel().getWidth();
		this.height = room.getLevel().getHeight();
		this.depth = room.getLevel().getDepth();

		gridSquareWidth = 16.0f / width;
		gridSquareHeight = 12.0f / height;
		gridSquareDepth = 13.0f / depth;

		texture = (Texture2D)Image.getImage("ballshadow.ctx").getNativeObject();

		setShadowColor(room.getLevel().getTheme().getShadowColor());

		// Positions are stored as shorts scaled by SCALE_FACTOR, so scale them back down
		setScale(1 / SCALE_FACTOR);

		simulator = room.getPhysicsSimulator();
	}

	public void setShadowColor(RGBAColor color) {
		if (color != null)
			setShadowColor(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
	}

	public void setShadowColor(float r, float g, float b, float a) {
		shadowR = r * a; // Premultiply the color by alpha
		shadowG = g * a;
		shadowB = b * a;
		shadowA = a;
	}

	@Override
	public boolean needsUpdates() {
		return true;
	}

	@Override
	public void update(float dt) {
		vertexCount = 0;
		indexCount = 0;

		Vector balls = room.getBalls();
		int ballsSize = balls.size();
		for (int i = 0; i < ballsSize; i++) {
			Ball ball = (Ball)balls.elementAt(i);
			float x = ball.currentState.position.x;
			float z = ball.currentState.position.z;
			float radius = ball.getRadius();
			float size = radius * 2;
			// Ball bounds become grid indices clamped to the level. For example, with 16 / 8 =
			// 2-unit cells, ball.minX -3.5 maps to (int)((-3.5 + 8) / 2) = 2. gridY is the layer
			// holding the ball's bottom, so the search below starts one layer lower.
			int gridY = Math.max((int)((ball.minY - FLOOR_Y) / gridSquareHeight), 0);
			int minGridX = Math.max((int)((ball.minX - gridOffsetX) / gridSquareWidth), 0);
			int minGridZ = Math.max((int)((ball.minZ - gridOffsetZ) / gridSquareDepth), 0);
			int maxGridX = Math.min((int)((ball.maxX - gridOffsetX) / gridSquareWidth), width - 1);
			int maxGridZ = Math.min((int)((ball.maxZ - gridOffsetZ) / gridSquareDepth), depth - 1);

			float fullMinX = x - radius;
			float fullMaxX = x + radius;
			float fullMinZ = z - radius;
			float fullMaxZ = z + radius;

			// Stays true only if every grid cell under the ball has a brick below it
			boolean visible = (maxGridX >= minGridX && maxGridZ >= minGridZ);
			shadedBricks.clear();
			for (int gx = minGridX; gx <= maxGridX; gx++) {
				for (int gz = minGridZ; gz <= maxGridZ; gz++) {
					int j;
					// The scan goes from just under the ball down to layer 0. An empty slot, or a
					// brick already shaded for this ball, is passed over, and the first new brick
					// ends the scan with j at 0 or above.
					for (j = gridY - 1; j >= 0; j--) {
						PhysicsBrick brick = (PhysicsBrick)simulator.getGridObjectAtGridPosition(gx, j, gz);
						if (brick != null && !shadedBricks.contains(brick)) {
							shadedBricks.add(brick);
							// The quad is the overlap of the brick with the ball's square, and its
							// texture coordinates are that overlap measured as fractions of the
							// square. With the ball at x 0, radius 0.5 and the brick starting at x
							// 0, shadowMinX is 0 and shadowMinTU is 0.5.
							float shadowMinX = Math.max(brick.minX, fullMinX);
							float shadowMaxX = Math.min(brick.maxX, fullMaxX);
							float shadowMinZ = Math.max(brick.minZ, fullMinZ);
							float shadowMaxZ = Math.min(brick.maxZ, fullMaxZ);

							float shadowMinTU = (shadowMinX - fullMinX) / size;
							float shadowMinTV = (shadowMinZ - fullMinZ) / size;
							float shadowMaxTU = (shadowMaxX - fullMinX) / size;
							float shadowMaxTV = (shadowMaxZ - fullMinZ) / size;
							makeShadow(shadowMinX, shadowMinZ, shadowMaxX, shadowMaxZ, shadowMinTU, shadowMinTV, shadowMaxTU, shadowMaxTV, brick.maxY + ALPHA);
							break;
						}
					}
					visible &= (j >= 0);
				}
			}
			// Any uncovered column, or an empty range of columns, adds one unclipped floor shadow
			// on top of the brick shadows already made.
			if (!visible)
				makeShadow(fullMinX, fullMinZ, fullMaxX, fullMaxZ, 0, 0, 1, 1, FLOOR_Y + 0.03f);
		}

		if (vertexBuffer == null || vertexBuffer.capacity() < vertexCount * VERTEX_SHORT_SIZE) {
			vertexBuffer = ByteBuffer.allocateDirect(VERTEX_SIZE * vertexCount).order(ByteOrder.nativeOrder())
					.asShortBuffer();
		}
		((Buffer)vertexBuffer).rewind();
		vertexBuffer.put(vertices, 0, vertexCount * VERTEX_SHORT_SIZE);

		// The index pattern is the same for every quad, so a buffer that is already large enough
		// still holds a valid prefix and is kept. Each outer pass refills the 48-entry scratch
		// array with the next 8 quads, with base carrying on from the last pass, and copies only
		// the entries still needed.
		if (indexBuffer == null || indexBuffer.capacity() < indexCount) {
			indexBuffer = ByteBuffer.allocateDirect(2 * indexCount).order(ByteOrder.nativeOrder()).asShortBuffer();
			int base = 0;
			for (int i = 0; i < indexCount;) {
				for (int j = 0; j < indices.length / INDICES_PER_SHADOW; j++) {
					int n = j * INDICES_PER_SHADOW;
					indices[n++] = (short)(base + 0);
					indices[n++] = (short)(base + 1);
					indices[n++] = (short)(base + 2);
					indices[n++] = (short)(base + 2);
					indices[n++] = (short)(base + 1);
					indices[n] = (short)(base + 3);
					base += 4;
				}
				int numToPut = Math.min(indices.length, indexCount - i);
				indexBuffer.put(indices, 0, numToPut);
				i += numToPut;
			}
			((Buffer)indexBuffer).rewind();
		}
	}

	private void makeShadow(float x1, float z1, float x2, float z2, float tx1, float tz1, float tx2, float tz2,
			float y) {
		indexCount += INDICES_PER_SHADOW;
		if (vertexCount + 4 > verticesSize) {
			short[] newVertices = new short[verticesSize * 2 * VERTEX_SHORT_SIZE];
			System.arraycopy(vertices, 0, newVertices, 0, vertexCount * VERTEX_SHORT_SIZE);
			verticesSize *= 2;
			vertices = newVertices;
		}

		// Positions become fixed point at 2048 per unit, undone by setScale(1 / SCALE_FACTOR). For
		// example, the floor shadow y of -5.97 becomes -12226 after truncation toward zero.
		short shortY = (short)(y * SCALE_FACTOR);
		// At 2048 per unit, a short holds positions only within about ±16 units. This covers the
		// grid's x range of -8..8, y range of -6..6 and z range of -16..-3.
		short shortMinX = (short)(x1 * SCALE_FACTOR);
		short shortMaxX = (short)(x2 * SCALE_FACTOR);
		short shortMinZ = (short)(z1 * SCALE_FACTOR);
		short shortMaxZ = (short)(z2 * SCALE_FACTOR);
		short tu1 = (short)(tx1 * TEXTURE_SCALE_FACTOR);
		short tu2 = (short)(tx2 * TEXTURE_SCALE_FACTOR);
		short tv1 = (short)(tz1 * TEXTURE_SCALE_FACTOR);
		short tv2 = (short)(tz2 * TEXTURE_SCALE_FACTOR);

		int offset = VERTEX_SHORT_SIZE * vertexCount;

		vertices[offset++] = shortMaxX; vertices[offset++] = shortY; vertices[offset++] = shortMinZ;
		vertices[offset++] = tu2; vertices[offset++] = tv1;

		vertices[offset++] = shortMinX; vertices[offset++] = shortY; vertices[offset++] = shortMinZ;
		vertices[offset++] = tu1; vertices[offset++] = tv1;

		vertices[offset++] = shortMaxX; vertices[offset++] = shortY; vertices[offset++] = shortMaxZ;
		vertices[offset++] = tu2; vertices[offset++] = tv2;

		vertices[offset++] = shortMinX; vertices[offset++] = shortY; vertices[offset++] = shortMaxZ;
		vertices[offset++] = tu1; vertices[offset++] = tv2;

		vertexCount += 4;
	}

	@Override
	public void doRender(GL10 gl) {
		if (indexCount == 0)
			return;

		OpenGLStateStack stateStack = Director.getStateStack();
		stateStack.push(gl, myState);

		gl.glColor4f(shadowR, shadowG, shadowB, shadowA);
		// The texture matrix is scaled by 1/16384 so that stored coordinates read as 0..1, and
		// glScalef below scales it back before the mode returns to GL_MODELVIEW.
		gl.glMatrixMode(GL10.GL_TEXTURE);
		gl.glScalef(TEXTURE_SCALE_INVERSE, TEXTURE_SCALE_INVERSE, TEXTURE_SCALE_INVERSE);

		// position() counts shorts, so 3 places the texture pointer 6 bytes into each 10-byte
		// vertex. Each pointer call uses the buffer's position at that moment.
		gl.glTexCoordPointer(2, GL10.GL_SHORT, VERTEX_SIZE, ((Buffer)vertexBuffer).position(TEXTURE_SHORT_OFFSET));
		gl.glVertexPointer(3, GL10.GL_SHORT, VERTEX_SIZE, ((Buffer)vertexBuffer).position(0));

		gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);

		gl.glScalef(TEXTURE_SCALE_FACTOR, TEXTURE_SCALE_FACTOR, TEXTURE_SCALE_FACTOR);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// The colour is reset to white and the blend state is popped, so later objects draw with
		// their own settings.
		gl.glColor4f(1, 1, 1, 1);

		stateStack.popState(gl);
	}

}
