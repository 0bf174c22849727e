/*
 * Simulates short-lived white line particles that fall under gravity, and draws all of them in one
 * batched GL_LINES call. Each spark's update moves its head and places its tail a tenth of a
 * second of travel behind it. accumulate then packs both endpoints into a static vertex array
 * shared by all sparks. render uploads that array, draws every spark accumulated since the
 * previous render, and resets the shared count, buffers and index type, so accumulate must run for
 * each spark before render.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.ui.AbstractRenderableNode;
import com.welronix.ui.Object3D;
import com.welronix.util.Random;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Creates a spark to be used as a particle. In other words, it's a line in 3d 
 * space that starts at one point and ends at a trailing point behind it.
 */
public class Spark3D extends Object3D implements BlendingSorter.BlendedObject
{
    private float tailX;
    private float headX;
    private float tailY;
    private float headY;
    private float tailZ;
    private float headZ;
    private float vx;
    private float vy;
    private float vz;

    private short redGreen;
    private short blueAlpha;

    private float lifespan;

    /**
     * Returned by every spark's getBatchID, so all sparks report the same batch.
     */
    private static final int SPARK_UID = AbstractRenderableNode.getUID();
    private float distance;
    
    private static final int INDICES_PER_LINE = 2;
    private static final int VERTICES_PER_LINE = 2;
	/**
	 * Each vertex is 6 shorts (12 bytes): x, y and z in shorts 0-2, short 3 unused, and the four
	 * RGBA color bytes in shorts 4-5, which begin at byte 8.
	 */
	private static final int COLOR_OFFSET = 8;
	private static final int COLOR_SHORT_OFFSET = 4;
	private static final int VERTEX_SHORT_SIZE = 6;
	private static final int VERTEX_SIZE = VERTEX_SHORT_SIZE * (Short.SIZE / Byte.SIZE);
	private static final float LIFE_MEAN = 0.35f;
	private static final float LIFE_WIGGLE = 0.1f;
	private static final float TRAIL_TIME = 0.1f;
	/**
	 * Positions are stored as fixed-point shorts scaled by 1024, so x = 1.5 becomes 1536, and
	 * coordinates must stay within about ±32 units to fit in a short; render undoes the scale with
	 * glScalef.
	 */
	private static final float coordinateScale = 1024;
	private static final float GRAVITY = -10;
	private static int sparkCount = 0;
	/**
	 * Capacity in sparks of the byte index buffer: 128 sparks need indices 0-255, the most an
	 * unsigned byte can hold. resize raises it within a frame and render sets it back to 128.
	 */
	private static int maxSparks = 128;
	private static int indexType = GL10.GL_UNSIGNED_BYTE;
	private static ShortBuffer indexShortBuffer;
	private static ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(maxSparks * INDICES_PER_LINE * VERTEX_SIZE).order(ByteOrder.nativeOrder());
	private static ShortBuffer vertexShortBuffer = vertexByteBuffer.asShortBuffer();
	private static ByteBuffer indexBuffer = ByteBuffer.allocateDirect(maxSparks * INDICES_PER_LINE).order(ByteOrder.nativeOrder());
	private static Buffer activeIndexBuffer;
	private static short[] vertices;
    
    static {
        byte[] indices = new byte[maxSparks * INDICES_PER_LINE];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = (byte)(i&0xff);
        }
        indexBuffer.put(indices);
        indexBuffer.rewind();
        activeIndexBuffer = indexBuffer;
        
        vertices = new short[maxSparks * VERTEX_SHORT_SIZE * VERTICES_PER_LINE];
    }
    
    public Spark3D(float x, float y, float z, float vx, float vy, float vz)
    {
        // opaque white
        byte red = -1, green = -1, blue = -1, alpha = -1;
        // Red sits in the low byte and green in the high byte, so in little-endian native order
        // the color bytes come out as r, g, b, a.
        redGreen = (short)((green << 8) | (red & 0xff));
        blueAlpha = (short)((alpha << 8) | (blue & 0xff));
        
        headX = tailX = x;
        headY = tailY = y;
        headZ = tailZ = z;
        this.vx = vx;
        this.vy = vy;
        this.vz = vz;
        
        lifespan = LIFE_MEAN + (Random.sharedRandom.nextFloat() - 0.5f) * LIFE_WIGGLE;
        
    }

    public int getBatchID()
    {
        return SPARK_UID;
    }

    public float getDistance()
    {
        return distance;
    }

    public void recomputeDistance(float cameraX, float cameraY, float cameraZ, boolean cameraMoved)
    {
        // The depth sort key is just the negated head z, ignoring the camera position.
        distance = -headZ;
    }
    
    public boolean needsUpdates()
    {
        return true;
    }

    public void update(float dt)
    {
        lifespan -= dt;
        if (lifespan < 0) {
            removeFromParent();
            return;
        }
        
        vy += GRAVITY * dt;
        
        headX += vx * dt;
        headY += vy * dt;
        headZ += vz * dt;
        
        // The tail trails the head by one TRAIL_TIME of current velocity, so faster sparks draw
        // longer lines; at speed 10 the line is 1 unit long.
        tailX = headX - vx * TRAIL_TIME;
        tailY = headY - vy * TRAIL_TIME;
        tailZ = headZ - vz * TRAIL_TIME;
    }
    
    /**
     * Switches to 16-bit indices and grows the shared arrays to newSize sparks, reallocating only
     * when the short index buffer is too small; existing vertex data is copied, so sparks already
     * accumulated this frame survive.
     */
    private static void resize(int newSize)
    {
        indexType = GL10.GL_UNSIGNED_SHORT;
        
        if (indexShortBuffer == null || indexShortBuffer.capacity() < newSize * 2) {
            indexShortBuffer = ByteBuffer.allocateDirect(newSize * INDICES_PER_LINE * Short.SIZE / Byte.SIZE).order(ByteOrder.nativeOrder()).asShortBuffer();
            short[] indices = new short[newSize * INDICES_PER_LINE];
            for (int i = 0; i < indices.length; i++) {
                indices[i] = (short)i;
            }
            indexShortBuffer.put(indices);
            
            short[] newVertices = new short[newSize * VERTEX_SHORT_SIZE * VERTICES_PER_LINE];
            System.arraycopy(vertices, 0, newVertices, 0, vertices.length);
            vertices = newVertices;
            
            vertexByteBuffer = ByteBuffer.allocateDirect(newSize * INDICES_PER_LINE * VERTEX_SIZE).order(ByteOrder.nativeOrder());
            vertexShortBuffer = vertexByteBuffer.asShortBuffer();
        }
        
        activeIndexBuffer = indexShortBuffer;
        maxSparks = newSize;
    }

    public Object accumulate(Object state)
    {
        // When the 129th spark of a frame arrives, capacity doubles to 256 and the index type
        // becomes GL_UNSIGNED_SHORT.
        if (sparkCount >= maxSparks) {
            resize(maxSparks * 2);
        }
        // Each spark owns 12 shorts: the head vertex at offset and the tail vertex at offset + 6.
        int offset = sparkCount * INDICES_PER_LINE * VERTEX_SHORT_SIZE;
        if (offset >= vertices.length) {
            System.out.println("Spark3D problem! offset: " + offset + ", vertices.length: " + vertices.length);
        }
        vertices[offset] = (short)(headX * coordinateScale);
        vertices[offset + 1] = (short)(headY * coordinateScale);
        vertices[offset + 2] = (short)(headZ * coordinateScale);
        vertices[offset + VERTEX_SHORT_SIZE] = (short)(tailX * coordinateScale);
        vertices[offset + VERTEX_SHORT_SIZE + 1] = (short)(tailY * coordinateScale);
        vertices[offset + VERTEX_SHORT_SIZE + 2] = (short)(tailZ * coordinateScale);
        
        vertices[offset + COLOR_SHORT_OFFSET] = redGreen;
        vertices[offset + COLOR_SHORT_OFFSET + 1] = blueAlpha;
        vertices[offset + COLOR_SHORT_OFFSET + VERTEX_SHORT_SIZE] = redGreen;
        vertices[offset + COLOR_SHORT_OFFSET + VERTEX_SHORT_SIZE + 1] = blueAlpha;
        
        sparkCount++;
        return null;
    }

    @Override
    public void render(GL10 gl, Object state)
    {
        vertexShortBuffer.rewind();
        vertexShortBuffer.put(vertices, 0, sparkCount * VERTEX_SHORT_SIZE * VERTICES_PER_LINE);
        
        float spaceScale = 1 / coordinateScale;
        // Shrinks the modelview by 1/1024 so the fixed-point shorts map back to world units; the
        // matching glScalef at the end restores the matrix.
        gl.glScalef(spaceScale, spaceScale, spaceScale);
        
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        // Both pointers share the 12-byte stride; colors are read as unsigned bytes starting at
        // byte 8 of each vertex.
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, VERTEX_SIZE, vertexByteBuffer.position(COLOR_OFFSET));
        gl.glVertexPointer(3, GL10.GL_SHORT, VERTEX_SIZE, vertexByteBuffer.position(0));
        gl.glDrawElements(GL10.GL_LINES, sparkCount * INDICES_PER_LINE, indexType, activeIndexBuffer.position(0));
        
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        
        // Resetting the count and returning to the 128-spark byte index buffer makes the next
        // frame start empty; the enlarged vertex array is kept.
        sparkCount = 0;
        
        activeIndexBuffer = indexBuffer;
        maxSparks = 128;
        indexType = GL10.GL_UNSIGNED_BYTE;
        
        gl.glColor4f(1, 1, 1, 1);
        
        spaceScale = coordinateScale;
        gl.glScalef(spaceScale, spaceScale, spaceScale);
    }
}
