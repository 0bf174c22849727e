/*
 * Draws a short-lived light-blue disc at the point where something hit the safety net, then
 * removes itself once it has faded. The constructor builds a triangle fan: a centre vertex at the
 * origin plus eleven rim points, the last repeating the first to close the circle. Only the centre
 * vertex gets a colour, and every rim vertex stays at all-zero bytes, so the colour fades out
 * toward the edge. update rewrites that centre colour each frame from a falling opacity, and
 * doRender draws the fan with per-vertex colours.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.ui.Object3D;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class SafetyNetFlash extends Object3D {

    private final int VERTEX_COUNT;
    private final FloatBuffer VERTEX_BUFFER;
    private final ByteBuffer COLOR_BUFFER;
    // light blue color in base color component form
    private static final float BASE_R = 164f / 255f;
    private static final float BASE_G = 251f / 255f;
    private static final float BASE_B = 1.0f;
    private static final float BASE_A = 0.9f;

    private float currentOpacity;

    public SafetyNetFlash(float hitX, float hitY) {
        this.setPosition(hitX, hitY, -0.01f);
        float scale = 8f;
        int sections = 10;

        // One centre vertex plus sections + 1 rim vertices; for 10 sections, that is 12 vertices.
        VERTEX_COUNT = sections + 2;
        float[] vertices = new float[VERTEX_COUNT * 3];
        byte[] color = new byte[VERTEX_COUNT * 4];

        // Blue filling

        color[0] = (byte)147;
        color[1] = (byte)225;
        color[2] = (byte)229;
        color[3] = (byte)229;

        // The rim is written from index 3 onward, so vertex 0 keeps its zeros and stays at the
        // centre. The radius is 0.5 × 8 = 4 units.
        for(int i = 0; i < sections + 1; i++) {
            float rad = (float)i / (float)sections * 2 * (float)Math.PI;
            float cos = (float)Math.cos(rad);
            float sin = (float)Math.sin(rad);
            vertices[i * 3 + 3] = cos * 0.5f * scale;
            vertices[i * 3 + 4] = sin * 0.5f * scale;
        }

        VERTEX_BUFFER = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        VERTEX_BUFFER.put(vertices);
        ((Buffer)VERTEX_BUFFER).rewind();

        COLOR_BUFFER = ByteBuffer.allocateDirect(color.length).order(ByteOrder.nativeOrder());
        COLOR_BUFFER.put(color);
        ((Buffer)COLOR_BUFFER).rewind();

        currentOpacity = 1.0f;
    }

    @Override
    public boolean needsUpdates() {
        return true;
    }

    @Override
    public void update(float dt) {
        // Opacity drops 2.5 per second, so the flash lasts about 0.4 s.
        currentOpacity -= 2.5f * dt;
        if(currentOpacity <= 0)
            this.removeFromParent();
        float opacity = Math.min(currentOpacity, 1.0f);
        // Colour is premultiplied by alpha. At opacity 0.75, alpha = 0.9 × 0.75 × 255 ≈ 172 and
        // red ≈ 110. Casting values above 127 gives negative Java bytes, but GL reads them as
        // unsigned.
        float alpha = BASE_A * opacity * 255f;
        byte r = (byte)(BASE_R * alpha);
        byte g = (byte)(BASE_G * alpha);
        byte b = (byte)(BASE_B * alpha);
        COLOR_BUFFER.put(r);
        COLOR_BUFFER.put(g);
        COLOR_BUFFER.put(b);
        COLOR_BUFFER.put((byte)alpha);
        ((Buffer)COLOR_BUFFER).rewind();
    }

    @Override
    public void doRender(GL10 gl) {
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, COLOR_BUFFER);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, VERTEX_BUFFER);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, VERTEX_COUNT);
        // Returns the client state and current colour to texture coordinates on, colour array off
        // and white, undoing the changes made before the draw.
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
    }

}
