/*
 * Draws one rectangle as a four-vertex triangle strip, writing its corners into two shared buffers
 * that each call overwrites.
 */
package com.welronix.ui.node;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a textured rectangle with the bound texture (main thread only).
 */
final class Quad {
	private static final FloatBuffer VERTICES = floats(), COORDINATES = floats();

	private static FloatBuffer floats() {
		// 32 bytes hold 8 floats, four 2-D points; direct, native-order memory is what GL reads
		// client arrays from.
		return ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	/** Draws (x,y)-(x+w,y+h) showing the texture part (u0,v0)-(u1,v1). */
	static void draw(GL10 gl, float x, float y, float w, float h, float u0, float v0, float u1, float v1) {
		// Corners go top-left, top-right, bottom-left, bottom-right, so the strip forms two
		// triangles covering the rect; absolute puts keep the position at 0, where GL starts
		// reading.
		VERTICES.put(0, x).put(1, y).put(2, x + w).put(3, y).put(4, x).put(5, y + h).put(6, x + w).put(7, y + h);
		COORDINATES.put(0, u0).put(1, v0).put(2, u1).put(3, v0).put(4, u0).put(5, v1).put(6, u1).put(7, v1);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, VERTICES);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, COORDINATES);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
