/*
 * Draws a pooled, flat glow disk at a point on one of the walls, with its peak brightness set by a
 * physics object's speed. newWallGlow reuses a pooled instance or builds one. renew orients the
 * disk and moves it just off the chosen wall, then rebuilds its fan geometry in static scratch
 * arrays and copies them into the instance's own buffers. Each frame, update raises and then
 * lowers the opacity; once it reaches zero, the glow goes back to the pool and is removed from its
 * parent.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.ui.Object3D;
import com.welronix.ui.Texture2D;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * This object draws a flat circular glow on a wall that fades in and out.
 *
 */
public class WallGlow extends Object3D {
    public static final int WALL_TOP = 0;
    public static final int WALL_BOTTOM = 1;
    public static final int WALL_LEFT = 2;
    public static final int WALL_RIGHT = 3;
    public static final int WALL_BACK = 4;

    /**
     * Distance renew moves a glow off a side wall, e.g. y = 6 on the top wall becomes 5.96.
     */
    private static final float ALPHA = 0.04f;
    /**
     * The fan has 12 vertices: the center plus 11 rim points, the last repeating the first, giving
     * 10 triangles.
     */
    private static final int VERTEX_COUNT = 12;
    private static final int sections = VERTEX_COUNT-2;

    /**
     * Holds at most 10 idle glows.
     */
    private static final WallGlow[] wallGlowPool = new WallGlow[sections];
    private static int wallGlowCount = 0;

    /**
     * Scratch arrays shared by all instances. Entries renew never writes stay zero: the center
     * position, every z, and all color bytes after the center vertex.
     */
    private static final float[] vertices = new float[(VERTEX_COUNT * 3)];
    private static final float[] textureCoords = new float[(VERTEX_COUNT * 2)];
    private static final byte[] color = new byte[4 * VERTEX_COUNT];

    private float currentOpacity;
    private float targetOpacity;

    private final FloatBuffer VERTEX_BUFFER = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final ByteBuffer COLOR_BUFFER = ByteBuffer.allocateDirect(color.length).order(ByteOrder.nativeOrder());
    private final FloatBuffer TEXTURE_BUFFER = ByteBuffer.allocateDirect(textureCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    private boolean comingIn;

    /**
     * Returns a new or recycled WallGlow object.
     */
    public static WallGlow newWallGlow(PhysicsObject ball, float x, float y, float z, int wall, Texture2D texture) {
        WallGlow wallGlow;
        // Pops the last pooled glow and clears its slot so the pool keeps no reference to a glow
        // in use.
        if (wallGlowCount > 0) {
            wallGlowCount--;
            wallGlow = wallGlowPool[wallGlowCount];
            wallGlowPool[wallGlowCount] = null;
            wallGlow.renew(ball, x, y, z, wall, texture);
        } else {
            wallGlow = new WallGlow(ball, x, y, z, wall, texture);
        }
        return wallGlow;
    }

    /**
     * Recycles a WallGlow for future use. It will be shoved into the pool if the pool has room.
     *
     */
    private static void recycleWallGlow(WallGlow wallGlow) {
        // When the pool is full, the glow is not kept.
        if (wallGlowCount < wallGlowPool.length) {
            wallGlowPool[wallGlowCount] = wallGlow;
            wallGlowCount++;
        }
    }

    private WallGlow(PhysicsObject ball, float x, float y, float z, int wall, Texture2D texture) {
        renew(ball, x, y, z, wall, texture);
    }

    /**
     * Used to reset the shape data for a recycled WallGlow.
     */
    private void renew(PhysicsObject ball, float x, float y, float z, int wall, Texture2D texture) {
        this.texture = texture;

        comingIn = true;
        resetRotation();
        float particleX;
        float particleY;

        int texMapSize = 6;

        // Each side case turns the disk a quarter turn into the wall's plane, moves it ALPHA
        // toward the box center, and keeps the two in-plane coordinates for texture alignment. Any
        // other value, WALL_BACK included, leaves the disk unrotated and moves it 0.08 along +z.
        switch (wall) {
            case WALL_TOP:
                rotateX((float) (Math.PI * 0.5f));
                particleX = x;
                particleY = z;
                y -= ALPHA;
                break;
            case WALL_BOTTOM:
                rotateX((float) (Math.PI * -0.5f));
                particleX = x;
                particleY = z;
                y += ALPHA;
                break;
            case WALL_LEFT:
                rotateY((float) (Math.PI * 0.5f));
                particleX = z;
                particleY = y;
                x += ALPHA;
                break;
            case WALL_RIGHT:
                rotateY((float) (Math.PI * -0.5f));
                particleX = z;
                particleY = y;
                x -= ALPHA;
                break;
            default:
                particleX = x;
                particleY = y;
                z += 0.08f;
                break;
        }
        setPosition(x, y, z);

        // Fractional parts, truncated toward zero: 2.3 gives about 0.3, and -2.3 gives about -0.3.
        float texTranslateX = particleX - (int) particleX;
        float texTranslateY = particleY - (int) particleY;

        // The center's texture coordinate is the offset plus half of texMapSize, i.e. plus 3.
        textureCoords[0] = texTranslateX + (0.5f * texMapSize);
        textureCoords[1] = texTranslateY + (0.5f * texMapSize);
        // Only the center vertex gets full color; the rim colors stay zero, so the glow fades from
        // the center to its edge.
        color[0] = color[1] = color[2] = color[3] = -1;
        // c runs from 0 to 10, so the point at angle 2π repeats the one at 0 and closes the fan.
        // Rim points lie at radius 3, and their texture coordinates span a 6-unit square shifted
        // by the fractions; e.g. c = 0 gives vertex (3, 0) and texture (offset + 6, offset + 3).
        for (int c = 0; c < sections + 1; c++) {
            float angle = (c / (float) sections) * 2 * (float) Math.PI;
            float cosine = (float) Math.cos(angle);
            float sine = (float) Math.sin(angle);
            vertices[c * 3 + 3] = cosine * 0.5f * texMapSize;
            vertices[c * 3 + 4] = sine * 0.5f * texMapSize;
            textureCoords[c * 2 + 2] = texTranslateX + ((cosine * 0.5f) + 0.5f) * texMapSize;
            textureCoords[c * 2 + 3] = texTranslateY + ((sine * 0.5f) + 0.5f) * texMapSize;
        }
        // Each put is followed by a rewind so the GL pointers read from position 0.
        VERTEX_BUFFER.put(vertices);
        ((Buffer) VERTEX_BUFFER).rewind();
        COLOR_BUFFER.put(color);
        ((Buffer) COLOR_BUFFER).rewind();
        TEXTURE_BUFFER.put(textureCoords);
        ((Buffer) TEXTURE_BUFFER).rewind();
        setOpacity(0.2f);
        
        // Peak opacity is the speed over 6: a speed of 3 gives 0.5.
        targetOpacity = ball.currentState.velocity.getMagnitude() / 6.0f;
    }

    @Override
    public boolean needsUpdates() {
        return true;
    }

    @Override
    public void update(float deltaTime) {
        // Fades in at 5 per second up to the target, then out at 1 per second; a 0.5 target is
        // reached in 0.1 s and faded out after another 0.5 s.
        if (comingIn) {
            currentOpacity += deltaTime * 5;
            if (currentOpacity > targetOpacity) {
                currentOpacity = targetOpacity;
                comingIn = false;
            }
        } else {
            currentOpacity -= deltaTime;
            if (currentOpacity <= 0) {
                recycleWallGlow(this);
                removeFromParent();
            }
        }
        float opacity = currentOpacity;
        // Opacity is clamped to 1 so the value stays within 255; e.g. 0.5 gives 127. Only the
        // center vertex's four bytes are rewritten. The byte cast wraps values above 127, and GL
        // reads them back as unsigned.
        opacity = Math.min(opacity, 1);
        byte c = (byte) (opacity * 255);
        COLOR_BUFFER.put(c);
        COLOR_BUFFER.put(c);
        COLOR_BUFFER.put(c);
        COLOR_BUFFER.put(c);
        ((Buffer) COLOR_BUFFER).rewind();
    }

    @Override
    public void doRender(GL10 gl) {
        // The color array is enabled only for this draw, and the current color is reset to white
        // afterwards.
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, COLOR_BUFFER);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TEXTURE_BUFFER);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, VERTEX_BUFFER);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, VERTEX_COUNT);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glColor4f(1, 1, 1, 1);
    }
}
