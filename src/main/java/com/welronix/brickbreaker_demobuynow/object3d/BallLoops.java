package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.GameRoom;
import com.welronix.ui.Object3D;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class draws one loop for each ball in the room that is not caught, at the ball's depth. Note that it does not
 * account for the balls being of different sizes.
 * 
 */
public class BallLoops extends Object3D {

	/**
	 * Depth of each loop along z, centered on the ball's z.
	 */
	private static final float LOOP_WIDTH = 8.0f / 7.0f;
	/**
	 * z is stored as shorts multiplied by this, and the z scale in the constructor divides it
	 * back: 1975.9563 × 0.00050608406 ≈ 1. A short then fits z within about ±16.5. For example, z
	 * = -3 gives nearZ ≈ -4798.
	 */
	private static final float SCALE_Z = 1975.9563f;

	/**
	 * The number of vertices per loop
	 */
	private static final int VERTICES_PER_LOOP = 8;

	/**
	 * The number of indices per loop
	 */
	private static final int INDICES_PER_LOOP = 24;

	/**
	 * The number of shorts in the vertex buffer per vertex
	 */
	private static final int VERTEX_SHORT_SIZE = 4;

	/**
	 * The number of bytes in the vertex buffer for each vertex
	 */
	private static final int VERTEX_SIZE = VERTEX_SHORT_SIZE * 2;

	/**
	 * The number of vertices the vertex array has room for
	 */
	private int verticesSize = 0;

	/**
	 * The number of vertices in use
	 */
	private int vertexCount = 0;

	/**
	 * The vertex buffer is a short array
	 */
	private short[] vertices = new short[verticesSize * VERTEX_SHORT_SIZE];

	/**
	 * The number of indices we've used
	 */
	private int indexCount = 0;

	/**
	 * Scratch array the index buffer is filled from, holding the indices of four loops.
	 */
	private byte[] indices = new byte[INDICES_PER_LOOP * 4];

	/**
	 * A direct byte buffer that stores the loop vertices in short format
	 */
	private java.nio.ByteBuffer vertexBuffer;

	/**
	 * A short view of <code>vertexBuffer</code>
	 */
	private ShortBuffer shortVertexBuffer;

	/**
	 * A direct byte buffer filled from <code>indices</code>
	 */
	private java.nio.ByteBuffer indexBuffer;
	private GameRoom room;

	public BallLoops(GameRoom room) {
		this.room = room;
		// The fixed ±1 corners become ±7.96 in x and ±5.96 in y.
		setScale(7.96f, 5.96f, 0.00050608406f);
		setColor(1,1,1,0.5f);
	}

	public boolean needsUpdates() {
		return true;
	}

	/**
	 * Vertices are rebuilt every frame. Buffers are only reallocated when they grow, never shrunk.
	 */
	public void update(float dt) {
		vertexCount = 0;
		indexCount = 0;
		Vector balls = room.getBalls();
		int count = balls.size();
		int i;

		for (i = 0; i < count; i++) {
			Ball ball = (Ball) balls.elementAt(i);
			// Caught balls get no loop.
			if (!ball.isCaught())
				makeLoop(ball.currentState.position.z);
		}
		
		if (vertexBuffer == null || vertexBuffer.capacity() < vertexCount * VERTEX_SIZE) {
			vertexBuffer = ByteBuffer.allocateDirect(vertexCount * VERTEX_SIZE).order(ByteOrder.nativeOrder());
			shortVertexBuffer = vertexBuffer.asShortBuffer();
		} 
		((Buffer) shortVertexBuffer).rewind();
		shortVertexBuffer.put(vertices, 0, vertexCount * VERTEX_SHORT_SIZE);
		
		// Index data is only regenerated when the buffer has to grow.
		if (indexBuffer == null || indexBuffer.capacity() < indexCount) {
			indexBuffer = ByteBuffer.allocateDirect(indexCount).order(ByteOrder.nativeOrder());
			int putCount = 0;
			int vertexNum = 0;
			while (putCount < indexCount) {
				// Each loop has 8 vertices: a far and near pair at each of the four corners.
				// Consecutive pairs form 4 quads, or 8 triangles, and the last quad wraps back to
				// vertices 0 and 1.
				for (i = 0; i < indices.length / INDICES_PER_LOOP; i++) {
					int indexIndex = i * INDICES_PER_LOOP;
					indices[indexIndex] = (byte) vertexNum;
					indices[indexIndex + 1] = (byte) (vertexNum + 1);
					indices[indexIndex + 2] = (byte) (vertexNum + 2);

					indices[indexIndex + 3] = (byte) (vertexNum + 2);
					indices[indexIndex + 4] = (byte) (vertexNum + 1);
					indices[indexIndex + 5] = (byte) (vertexNum + 3);

					indices[indexIndex + 6] = (byte) (vertexNum + 2);
					indices[indexIndex + 7] = (byte) (vertexNum + 3);
					indices[indexIndex + 8] = (byte) (vertexNum + 4);

					indices[indexIndex + 9] = (byte) (vertexNum + 4);
					indices[indexIndex + 10] = (byte) (vertexNum + 3);
					indices[indexIndex + 11] = (byte) (vertexNum + 5);

					indices[indexIndex + 12] = (byte) (vertexNum + 4);
					indices[indexIndex + 13] = (byte) (vertexNum + 5);
					indices[indexIndex + 14] = (byte) (vertexNum + 6);

					indices[indexIndex + 15] = (byte) (vertexNum + 6);
					indices[indexIndex + 16] = (byte) (vertexNum + 5);
					indices[indexIndex + 17] = (byte) (vertexNum + 7);

					indices[indexIndex + 18] = (byte) (vertexNum + 6);
					indices[indexIndex + 19] = (byte) (vertexNum + 7);
					indices[indexIndex + 20] = (byte) (vertexNum + 0);

					indices[indexIndex + 21] = (byte) (vertexNum + 0);
					indices[indexIndex + 22] = (byte) (vertexNum + 7);
					indices[indexIndex + 23] = (byte) (vertexNum + 1);

					vertexNum += VERTICES_PER_LOOP;
				}
				int toPut = Math.min(indices.length, indexCount - putCount);
				indexBuffer.put(indices, 0, toPut);
				putCount += toPut;
			}
			((Buffer) indexBuffer).rewind();
		}
		
	}

	private void makeLoop(float z) {

		// Expand the vertex buffer if we need to.
		indexCount += INDICES_PER_LOOP;
		// The first growth gives 48 vertices, which is 6 loops. After that capacity doubles.
		if (vertexCount + VERTICES_PER_LOOP > verticesSize) {
			if (verticesSize == 0)
				verticesSize = 24;
			short[] newVertices = new short[verticesSize * 2 * VERTEX_SHORT_SIZE];
			System.arraycopy(vertices, 0, newVertices, 0, vertexCount * VERTEX_SHORT_SIZE);
			verticesSize *= 2;
			vertices = newVertices;
			// Corner x/y never change, so they are written once per growth. Per loop only z is
			// written afterwards. The fourth short of each vertex is left unused.
			for (int i = 0; i < vertices.length; i += VERTEX_SHORT_SIZE * VERTICES_PER_LOOP) {
				vertices[i] = -1;
				vertices[i + 1] = -1;
				vertices[i + 4] = -1;
				vertices[i + 5] = -1;
				vertices[i + 8] = 1;
				vertices[i + 9] = -1;
				vertices[i + 12] = 1;
				vertices[i + 13] = -1;
				vertices[i + 16] = 1;
				vertices[i + 17] = 1;
				vertices[i + 20] = 1;
				vertices[i + 21] = 1;
				vertices[i + 24] = -1;
				vertices[i + 25] = 1;
				vertices[i + 28] = -1;
				vertices[i + 29] = 1;
			}
		}

		// Even vertices are far, odd vertices are near.
		int offset = vertexCount * VERTEX_SHORT_SIZE;
		short nearZ = (short) ((z + LOOP_WIDTH / 2) * SCALE_Z);
		short farZ = (short) ((z - LOOP_WIDTH / 2) * SCALE_Z);
		vertices[offset + 2] = farZ;
		vertices[offset + 6] = nearZ;
		vertices[offset + 10] = farZ;
		vertices[offset + 14] = nearZ;
		vertices[offset + 18] = farZ;
		vertices[offset + 22] = nearZ;
		vertices[offset + 26] = farZ;
		vertices[offset + 30] = nearZ;

		vertexCount += VERTICES_PER_LOOP;
	}

	public void doRender(GL10 gl) {

		// Don't render if no indices
		if (indexCount == 0)
			return;

		// Vertices carry no texture coordinates. The array is re-enabled afterwards for the draws
		// that follow.
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		// A stride of 8 bytes skips the unused fourth short of each vertex.
		gl.glVertexPointer(3, GL10.GL_SHORT, VERTEX_SIZE, ((Buffer) vertexBuffer).position(0));

		gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_BYTE, indexBuffer);

		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
}
