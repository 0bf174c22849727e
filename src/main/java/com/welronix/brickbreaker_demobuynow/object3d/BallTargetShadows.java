/*
 * Draws a small dark dot at the point where a ball's path will reach z = -radius, for live and
 * dead balls, fading it in as the ball comes closer. Unless a cheat flag shows it everywhere, the
 * dot is clipped to a force-field-sized rectangle around the paddle. update rebuilds the vertex
 * data through addBallTargets, which finds each point with Ball.bounceToZ and passes a rectangle
 * to makeTarget. It then copies the data into direct buffers, which doRender draws as indexed
 * triangles. Vertices are two-dimensional fixed-point shorts with a packed per-vertex colour.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.GameRoom;
import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.system.Image;
import com.welronix.ui.Object3D;
import com.welronix.ui.Texture2D;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class BallTargetShadows extends Object3D {

    /**
     * These are fade ranges in world z. A ball with negative z velocity is fully visible above 0
     * and gone below -5; otherwise it is full above -6 and gone below -10.
     */
    private static final float FULL_POINT_AWAY = 0;
    private static final float INVISIBLE_POINT_AWAY = -5;
    private static final float FULL_POINT_TOWARD = -6;
    private static final float INVISIBLE_POINT_TOWARD = -10;

    /**
     * Each vertex is six shorts: x and y, texture u and v, then four colour bytes packed into the
     * last two shorts. VERTEX_SIZE is the 12-byte stride.
     */
    private static final int VERTEX_SHORT_SIZE = 6;
    private static final int COLOR_SHORT_OFFSET = 4;
    private static final int VERTEX_SIZE = VERTEX_SHORT_SIZE * 2;
    private static final int TEXTURE_SHORT_OFFSET = 2;
    private static final int COLOR_OFFSET = COLOR_SHORT_OFFSET * 2;
    private static final int TEXTURE_OFFSET = 4;
    private int verticesSize = 2;
    private int vertexCount = 0;
    private short[] vertices = new short[verticesSize * VERTEX_SHORT_SIZE * 4];
    private ShortBuffer vertexBuffer;

    private static final int INDICES_PER_TARGET = 6;
    private int indexCount = 0;
    /**
     * Indices are bytes drawn as GL_UNSIGNED_BYTE, so they can address vertices 0 to 255 only,
     * which is 64 targets.
     */
    private ByteBuffer indexBuffer;

    private GameRoom room;

    // Scale the vertex positions by this before converting to shorts
    static private final float SCALE_FACTOR = 32767f / 17;
    /**
     * Texture coordinates are stored at 1024 per unit. Positions use SCALE_FACTOR, about 1927 per
     * unit, so a short holds x and y within ±17.
     */
    static private final float TEXTURE_SCALE_FACTOR = 8 * 128;
    static private final float INVERSE_TEXTURE_SCALE_FACTOR = 1 / TEXTURE_SCALE_FACTOR;
    static private final int VERTICES_PER_TARGET = 4;

    static private final float baseR = 0, baseG = 0, baseB = 0, baseA = 0.6f;

    /**
     * These are ratios of force field size to default paddle size, so addBallTargets turns the
     * current paddle's size into the force field rectangle.
     */
    static private final float PADDLE_WIDTH_SCALE = ForceField.FORCE_FIELD_WIDTH / (Paddle.getPaddleWidth() / 1.0f);
    static private final float PADDLE_HEIGHT_SCALE = ForceField.FORCE_FIELD_HEIGHT / (Paddle.getPaddleHeight() / 1.0f);


    public BallTargetShadows(GameRoom room) {
        this.room = room;
        setScale(1f / SCALE_FACTOR);
        texture = (Texture2D)Image.getImage("dot.ctx").getNativeObject();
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
        addBallTargets(dt, balls);

        Vector deadBalls = room.getDeadBalls();
        addBallTargets(dt, deadBalls);

        if (vertexBuffer == null || vertexBuffer.capacity() < vertexCount * VERTEX_SHORT_SIZE)
            vertexBuffer = ByteBuffer.allocateDirect(VERTEX_SIZE * vertexCount).order(ByteOrder.nativeOrder())
                    .asShortBuffer();
        ((Buffer)vertexBuffer).rewind();
        vertexBuffer.put(vertices, 0, vertexCount * VERTEX_SHORT_SIZE);

        // Every target uses the same six-index pattern, so an existing buffer that is large enough
        // is kept as it is.
        if (indexBuffer == null || indexBuffer.capacity() < indexCount * INDICES_PER_TARGET) {
            byte indices[] = new byte[INDICES_PER_TARGET * indexCount];
            int numTargets = vertexCount / VERTICES_PER_TARGET;
            int base = 0;
            int index = 0;
            for ( int i = 0; i < numTargets; ++i ) {
                indices[index++] = (byte)(base + 0);
                indices[index++] = (byte)(base + 1);
                indices[index++] = (byte)(base + 2);

                indices[index++] = (byte)(base + 2);
                indices[index++] = (byte)(base + 1);
                indices[index++] = (byte)(base + 3);

                base += VERTICES_PER_TARGET;
            }
            indexBuffer = ByteBuffer.allocateDirect(INDICES_PER_TARGET * indexCount).order(ByteOrder.nativeOrder());
            indexBuffer.put(indices);
            ((Buffer)indexBuffer).rewind();
        }
    }

    private void addBallTargets(float dt, Vector balls) {
        int ballsSize = balls.size();
        Paddle paddle = room.getPaddle();
        float halfWidth = paddle.getWidth() * PADDLE_WIDTH_SCALE * 0.5f;
        float halfHeight = paddle.getHeight() * PADDLE_HEIGHT_SCALE * 0.5f;
        float forceFieldMinX = paddle.currentState.position.x - halfWidth;
        float forceFieldMinY = paddle.currentState.position.y - halfHeight;
        float forceFieldMaxX = paddle.currentState.position.x + halfWidth;
        float forceFieldMaxY = paddle.currentState.position.y + halfHeight;

        for ( int i = 0; i < ballsSize; ++i ) {
            Ball ball = (Ball)balls.elementAt(i);
            float radius = ball.getRadius();
            float size = 0.4f;
            float ballZ = ball.currentState.position.z;
            float minZ = -radius;

            float velocityZ = ball.currentState.velocity.z;
            float fullPoint;
            float invisiblePoint;
            // A ball moving toward negative z uses the AWAY pair; zero or positive velocity uses
            // the TOWARD pair.
            if (velocityZ < 0) {
                fullPoint = FULL_POINT_AWAY;
                invisiblePoint = INVISIBLE_POINT_AWAY;
            } else {
                fullPoint = FULL_POINT_TOWARD;
                invisiblePoint = INVISIBLE_POINT_TOWARD;
            }
            // Caught balls, and balls already past the invisible point for their direction, get no
            // target.
            if (ball.isCaught() || (velocityZ < 0 && ballZ < INVISIBLE_POINT_AWAY) || (velocityZ > 0 && ballZ < INVISIBLE_POINT_TOWARD))
                continue;
            // The target centre is read below from the shared Ball.sharedBounceInfo, so nothing
            // may call bounceToZ between here and those reads.
            ball.bounceToZ(minZ, null);
            float alpha;
            // The fade is linear between the two points. A ball moving away at ballZ -2.5 gets 0.6
            // * (-2.5 + 5) / (0 + 5) = 0.3.
            if (ballZ > fullPoint)
                alpha = baseA;
            else {
                alpha = baseA * (ballZ - invisiblePoint) / (fullPoint - invisiblePoint);
            }
            float alphaR = baseR * alpha;
            float alphaG = baseG * alpha;
            float alphaB = baseB * alpha;
            float r = alphaR;
            float g = alphaG;
            float b = alphaB;
            float a = alpha;
            
            float minU = 0;
            float maxU = 1;
            float minV = 0;
            float maxV = 1;

            float minX = Ball.sharedBounceInfo.finalPosX + size * -0.5f;
            float maxX = Ball.sharedBounceInfo.finalPosX + size * 0.5f;
            float minY = Ball.sharedBounceInfo.finalPosY + size * -0.5f;
            float maxY = Ball.sharedBounceInfo.finalPosY + size * 0.5f;

            // With CheatCodes.targetsVisibleEverywhere set, the whole 0.4-unit dot is drawn.
            // Otherwise, only a dot that overlaps the force field rectangle is drawn, cut down to
            // the overlap.
            if (CheatCodes.targetsVisibleEverywhere) {
                makeTarget(minX, minY, maxX, maxY, minU, minV, maxU, maxV, r, g, b, a);
            } else if (forceFieldMaxX >= minX && forceFieldMinX <= maxX && forceFieldMaxY >= minY && forceFieldMinY <= maxY) {
                // Figure out how much of the texture gets clipped
                float clippedMaxX = Math.min(maxX, forceFieldMaxX);
                float clippedMaxY = Math.min(maxY, forceFieldMaxY);

                float clippedMinX = Math.max(minX, forceFieldMinX);
                float clippedMinY = Math.max(minY, forceFieldMinY);

                // Texture coordinates shrink by the clipped fraction of the size. For example,
                // maxX 1.4 against a force field edge at 1.3 gives clippedMaxX 1.3 and maxU 1 -
                // 0.1 / 0.4 = 0.75.
                maxU = 1.0f - ((maxX - clippedMaxX) / size);
                maxV = 1.0f - ((maxY - clippedMaxY) / size);

                minU = (clippedMinX - minX) / size;
                minV = (clippedMinY - minY) / size;

                makeTarget(clippedMinX, clippedMinY, clippedMaxX, clippedMaxY, minU, minV, maxU, maxV, r, g, b, a);
            }
        }
    }

    private void makeTarget(float minX, float minY, float maxX, float maxY, float minTU, float minTV, float maxTU, float maxTV,
            float r, float g, float b, float a) {
        indexCount += INDICES_PER_TARGET;

        if (vertexCount + VERTICES_PER_TARGET > verticesSize) {
            short[] newVertices = new short[verticesSize * 2 * VERTEX_SHORT_SIZE];
            System.arraycopy(vertices, 0, newVertices, 0, vertexCount * VERTEX_SHORT_SIZE);
            verticesSize *= 2;
            vertices = newVertices;
        }

        float colorScale = 255.0f;
        short shortMinX = (short)(minX * SCALE_FACTOR);
        short shortMaxX = (short)(maxX * SCALE_FACTOR);
        short shortMinY = (short)(minY * SCALE_FACTOR);
        short shortMaxY = (short)(maxY * SCALE_FACTOR);

        short shortMinTU = (short)(minTU * TEXTURE_SCALE_FACTOR);
        short shortMaxTU = (short)(maxTU * TEXTURE_SCALE_FACTOR);
        short shortMinTV = (short)(minTV * TEXTURE_SCALE_FACTOR);
        short shortMaxTV = (short)(maxTV * TEXTURE_SCALE_FACTOR);

        // Each channel becomes 0..255, and two channels share a short with the low byte first. In
        // little-endian native order the bytes land as red, green, blue, alpha, which is the order
        // glColorPointer reads with GL_UNSIGNED_BYTE.
        short shortRG = (short)(((int)(g * colorScale) << 8) | (int)(r * colorScale));
        short shortBA = (short)(((int)(a * colorScale) << 8) | (int)(b * colorScale));

        int offset;

        // The vertex order is max/max, min/max, max/min, min/min, which the index pattern (0, 1,
        // 2), (2, 1, 3) splits into two triangles.
        offset = (vertexCount + 0) * VERTEX_SHORT_SIZE;
        vertices[offset++] = shortMaxX; vertices[offset++] = shortMaxY;
        vertices[offset++] = shortMaxTU; vertices[offset++] = shortMaxTV;
        vertices[offset++] = shortRG; vertices[offset++] = shortBA;

        offset = (vertexCount + 1) * VERTEX_SHORT_SIZE;
        vertices[offset++] = shortMinX; vertices[offset++] = shortMaxY;
        vertices[offset++] = shortMinTU; vertices[offset++] = shortMaxTV;
        vertices[offset++] = shortRG; vertices[offset++] = shortBA;

        offset = (vertexCount + 2) * VERTEX_SHORT_SIZE;
        vertices[offset++] = shortMaxX; vertices[offset++] = shortMinY;
        vertices[offset++] = shortMaxTU; vertices[offset++] = shortMinTV;
        vertices[offset++] = shortRG; vertices[offset++] = shortBA;

        offset = (vertexCount + 3) * VERTEX_SHORT_SIZE;
        vertices[offset++] = shortMinX; vertices[offset++] = shortMinY;
        vertices[offset++] = shortMinTU; vertices[offset++] = shortMinTV;
        vertices[offset++] = shortRG; vertices[offset++] = shortBA;

        vertexCount += VERTICES_PER_TARGET;
    }

    @Override
    protected void doRender(GL10 gl) {
        if (vertexCount == 0)
            return;

        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glMatrixMode(GL10.GL_TEXTURE);
        gl.glScalef(INVERSE_TEXTURE_SCALE_FACTOR, INVERSE_TEXTURE_SCALE_FACTOR, INVERSE_TEXTURE_SCALE_FACTOR);

        // position() counts shorts: colour starts 4 shorts (8 bytes) and texture 2 shorts (4
        // bytes) into each 12-byte vertex. Positions have two components, so z is 0 in this
        // object's space.
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, VERTEX_SIZE, ((Buffer)vertexBuffer).position(COLOR_SHORT_OFFSET));
        gl.glTexCoordPointer(2, GL10.GL_SHORT, VERTEX_SIZE, ((Buffer)vertexBuffer).position(TEXTURE_SHORT_OFFSET));
        gl.glVertexPointer(2, GL10.GL_SHORT, VERTEX_SIZE, ((Buffer)vertexBuffer).position(0));

        gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_BYTE, indexBuffer);

        // The texture matrix and the colour array are restored after the draw, and the colour is
        // reset to white.
        gl.glScalef(TEXTURE_SCALE_FACTOR, TEXTURE_SCALE_FACTOR, TEXTURE_SCALE_FACTOR);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glColor4f(1, 1, 1, 1);
    }
}
