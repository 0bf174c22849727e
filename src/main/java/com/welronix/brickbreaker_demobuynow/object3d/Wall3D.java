/*
 * Holds fixed geometry for four sides and the back of a box spanning x -8..8, y -6..6 and z
 * 1..-16, and draws one chosen face per instance. A static block fills one interleaved position
 * and texture-coordinate table per face. The constructor copies the table chosen by the wall index
 * into a direct buffer, and doRender points GL at that buffer and draws it as a triangle strip.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.ui.Object3D;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Wall3D extends Object3D {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int TOP = 2;
    public static final int BOTTOM = 3;
    public static final int BACK = 4;

    private static final int VERTICES_PER_SIDE_WALL = 6;
    private static final int VERTICES_PER_BACK_WALL = 4;

    private int vertexCount;

    private static final float[][] vertices = new float[5][];

    /**
     * Writes the vertex at index as five floats: x, y, z, u, v. VERTEX_FLOAT_SIZE is declared
     * further down, but as a compile-time constant it is already 5 here.
     */
    private static void addVertex(float[] array, int index, float x, float y, float z, float u, float v) {
        array[index * VERTEX_FLOAT_SIZE + 0] = x;
        array[index * VERTEX_FLOAT_SIZE + 1] = y;
        array[index * VERTEX_FLOAT_SIZE + 2] = z;
        array[index * VERTEX_FLOAT_SIZE + 3] = u;
        array[index * VERTEX_FLOAT_SIZE + 4] = v;
    }

    static {
        // Each side face is a six-vertex strip in two segments, z 1 to 0 and z 0 to -16. The
        // texture coordinate that follows z (u on left and right, v on top and bottom) changes by
        // 1/16 per unit, so it spans the texture once over the long segment and mirrors the
        // sixteenth next to z = 0 over the short one; e.g. on the left face z = 1 maps to 1/16, 0
        // to 0, and -16 to 1.
        vertices[LEFT] = new float[VERTICES_PER_SIDE_WALL * 5];
        addVertex(vertices[LEFT], 0, -8, 6, 1, 1 / 16f, 0);
        addVertex(vertices[LEFT], 1, -8, -6, 1, 1 / 16f, 1);
        addVertex(vertices[LEFT], 2, -8, 6, 0, 0, 0);
        addVertex(vertices[LEFT], 3, -8, -6, 0, 0, 1);
        addVertex(vertices[LEFT], 4, -8, 6, -16, 1, 0);
        addVertex(vertices[LEFT], 5, -8, -6, -16, 1, 1);

        vertices[RIGHT] = new float[VERTICES_PER_SIDE_WALL * 5];
        addVertex(vertices[RIGHT], 0, 8, 6, -16, 0, 0);
        addVertex(vertices[RIGHT], 1, 8, -6, -16, 0, 1);
        addVertex(vertices[RIGHT], 2, 8, 6, 0, 1, 0);
        addVertex(vertices[RIGHT], 3, 8, -6, 0, 1, 1);
        addVertex(vertices[RIGHT], 4, 8, 6, 1, 15f / 16, 0);
        addVertex(vertices[RIGHT], 5, 8, -6, 1, 15f / 16, 1);

        vertices[TOP] = new float[VERTICES_PER_SIDE_WALL * 5];
        addVertex(vertices[TOP], 0, 8, 6, 1, 1, 1 / 16f);
        addVertex(vertices[TOP], 1, -8, 6, 1, 0, 1 / 16f);
        addVertex(vertices[TOP], 2, 8, 6, 0, 1, 0);
        addVertex(vertices[TOP], 3, -8, 6, 0, 0, 0);
        addVertex(vertices[TOP], 4, 8, 6, -16, 1, 1);
        addVertex(vertices[TOP], 5, -8, 6, -16, 0, 1);

        vertices[BOTTOM] = new float[VERTICES_PER_SIDE_WALL * 5];
        addVertex(vertices[BOTTOM], 0, 8, -6, -16, 1, 0);
        addVertex(vertices[BOTTOM], 1, -8, -6, -16, 0, 0);
        addVertex(vertices[BOTTOM], 2, 8, -6, 0, 1, 1);
        addVertex(vertices[BOTTOM], 3, -8, -6, 0, 0, 1);
        addVertex(vertices[BOTTOM], 4, 8, -6, 1, 1, 15f / 16);
        addVertex(vertices[BOTTOM], 5, -8, -6, 1, 0, 15f / 16);

        // The back is a single quad at z = -16 that maps the texture once.
        vertices[BACK] = new float[VERTICES_PER_BACK_WALL * 5];
        addVertex(vertices[BACK], 0, 8, 6, -16, 1, 0);
        addVertex(vertices[BACK], 1, -8, 6, -16, 0, 0);
        addVertex(vertices[BACK], 2, 8, -6, -16, 1, 1);
        addVertex(vertices[BACK], 3, -8, -6, -16, 0, 1);
    }

    private FloatBuffer buffer;

    /**
     * wall indexes the static tables, so it must be 0 to 4; the buffer is 4 bytes per float.
     */
    public Wall3D(float width, float height, int wall) {
        buffer = ByteBuffer.allocateDirect(4 * vertices[wall].length).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(vertices[wall]);
        // Gives 6 vertices for a side face and 4 for the back.
        vertexCount = vertices[wall].length / VERTEX_FLOAT_SIZE;
    }

    private static final int VERTEX_FLOAT_SIZE = 5;
    private static final int VERTEX_SIZE = VERTEX_FLOAT_SIZE * 4;
    private static final int TEXTURE_FLOAT_OFFSET = 3;

    @Override
    public void doRender(GL10 gl) {
        // Positions are set here, so the position the constructor's put leaves does not matter.
        // Texture coordinates start 3 floats in, and both pointers use a 20-byte stride.
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, VERTEX_SIZE, ((Buffer) buffer).position(TEXTURE_FLOAT_OFFSET));
        gl.glVertexPointer(3, GL10.GL_FLOAT, VERTEX_SIZE, ((Buffer) buffer).position(0));
        // A strip of n vertices yields n - 2 triangles: 4 for a side face and 2 for the back.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertexCount);
    }
}
