/*
 * Batches many textured, colored quads into one indexed draw call. Each sprite's accumulate builds
 * its four corners in its own short array, stored as fixed-point values, and appends them to a
 * shared static vertex array at slot spriteCount, doubling capacity when full. One render call
 * then uploads every appended quad into a direct buffer, draws them all with that instance's
 * texture and resets the count. All accumulate calls for a frame must come before that single
 * render, and every sprite reports the same batch ID.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.ui.AbstractRenderableNode;
import com.welronix.ui.Object3D;
import com.welronix.ui.Texture2D;
import com.welronix.ui.TextureAtlas;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Sprite3D extends Object3D implements BlendingSorter.BlendedObject {
    protected float x;
    protected float y;
    protected float z;
    private float distance;

    /**
     * Color channels default to -1, all bits set, which GL reads as unsigned 255 each: opaque
     * white.
     */
    protected byte r = -1;
    protected byte g = -1;
    protected byte b = -1;
    protected byte a = -1;
    /**
     * The dirty flags let accumulate skip rewriting the color and texture slots of myVertices,
     * which keep their values between calls; position slots are rewritten on every call.
     */
    protected boolean colorDirty = true;
    protected boolean textureDirty = true;

    protected float rotation;

    /**
     * Texture bounds are in texels, not 0..1; render scales the texture matrix by the texture size
     * to normalize them.
     */
    protected short texMinX;
    protected short texMaxX;
    protected short texMinY;
    protected short texMaxY;

    protected TextureAtlas atlas;

    protected float w;
    protected float h;
    protected float scaleX;
    protected float scaleY;

    private boolean rotated;

    /**
     * Fixed-point factor: coordinates are multiplied by 1024 and stored as shorts, e.g. x = 0.5
     * becomes 512, so positions must stay within about ±32 units (32767 / 1024).
     */
    private float coordinateScale = 1024;
    /**
     * This sprite's staging copy: 4 vertices of 8 shorts each.
     */
    private short[] myVertices;
    
    private static final int PARTICLE_UID = AbstractRenderableNode.getUID();
    
    /**
     * Quads appended since the last render, shared by all instances.
     */
    private static int spriteCount = 0;
    private static int maxSprites = 42;
    private static final int VERTICES_PER_SPRITE = 4;
    private static final int INDICES_PER_SPRITE = 6;
    private static final short[] indexTemp = new short[INDICES_PER_SPRITE];
    /**
     * Each vertex is 8 shorts: x, y, z at 0 to 2, a short at 3 that is never written, the color as
     * 4 bytes in shorts 4 and 5, and u, v in shorts 6 and 7; the byte constants below are these
     * doubled.
     */
    private static final int VERTEX_SHORT_SIZE = 8;
    private static final int COLOR_SHORT_OFFSET = 4;
    private static final int TEXTURE_SHORT_OFFSET = 6;
    
    private static short[] vertices = new short[maxSprites * VERTICES_PER_SPRITE * VERTEX_SHORT_SIZE];
    
    private static final int VERTEX_SIZE = VERTEX_SHORT_SIZE * 2;
    private static final int COLOR_OFFSET = COLOR_SHORT_OFFSET * 2;
    private static final int TEXTURE_OFFSET = TEXTURE_SHORT_OFFSET * 2;
    
    private static ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(maxSprites * VERTEX_SIZE * VERTICES_PER_SPRITE).order(ByteOrder.nativeOrder());
    private static ShortBuffer vertexShortBuffer = vertexByteBuffer.asShortBuffer();
    private static ShortBuffer indexBuffer = ByteBuffer.allocateDirect(maxSprites * INDICES_PER_SPRITE * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
    
    static {
        // Quad c uses vertices 4c to 4c+3 as triangles (0,1,2) and (2,1,3), which share the edge
        // from vertex 1 to vertex 2 given accumulate's corner order (top-left, bottom-left,
        // top-right, bottom-right); for c = 2 the indices are 8, 9, 10, 10, 9, 11.
        for (int c = 0; c < maxSprites; c++) {
            indexTemp[0] = (short)(VERTICES_PER_SPRITE*c);
            indexTemp[1] = (short)(VERTICES_PER_SPRITE*c + 1);
            indexTemp[2] = (short)(VERTICES_PER_SPRITE*c + 2);
            indexTemp[3] = (short)(VERTICES_PER_SPRITE*c + 2);
            indexTemp[4] = (short)(VERTICES_PER_SPRITE*c + 1);
            indexTemp[5] = (short)(VERTICES_PER_SPRITE*c + 3);
            indexBuffer.put(indexTemp);
        }
        ((Buffer) indexBuffer).rewind();
    }

    public Sprite3D() {
        this.h = 1;
        this.w = 1;
        this.scaleY = 1;
        this.scaleX = 1;
        myVertices = new short[VERTICES_PER_SPRITE * VERTEX_SHORT_SIZE];
    }

    @Override
    public void setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setSize(float width, float height) {
        this.w = width;
        this.h = height;
    }

    public void setColor(byte r, byte g, byte b, byte a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
        colorDirty = true;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        rotated = true;
    }
    
    public float getRotation() {
        return rotation;
    }

    public void setAtlas(TextureAtlas atlas) {
        this.atlas = atlas;
        // The sprite draws with the atlas texture; setImageName then picks a region of it.
        texture = atlas.getTexture();
    }

    /**
     * Requires setAtlas first. texMinY takes info.y and texMaxY is info.y minus the height, so the
     * V range runs downward; e.g. y = 64 and height = 32 give texMinY 64 and texMaxY 32.
     */
    public void setImageName(String imageName) {
        TextureAtlas.SubtextureInfo info = atlas.getInfoForSprite(imageName);
        texMinX = (short) info.x;
        texMaxX = (short) (info.x + info.width);
        texMaxY = (short) (info.y - info.height);
        texMinY = (short) info.y;
        textureDirty = true;
    }

    /**
     * Covers the whole texture in texels, e.g. a 256×128 texture gives u 0..256 and v 0..128.
     */
    public void setTexture(Texture2D texture) {
        this.texture = texture;
        texMinX = 0;
        texMaxX = (short) texture.getWidth();
        texMinY = 0;
        texMaxY = (short) texture.getHeight();
        textureDirty = true;
    }
    
    @Override
    public int getBatchID() {
        return PARTICLE_UID;
    }

    @Override
    public float getDistance() {
        return distance;
    }

    @Override
    public void recomputeDistance(float eyeX, float eyeY, float eyeZ, boolean cameraMoved) {
        // The depth key is just the negated z, so z = -5 gives distance 5; the eye position and
        // cameraMoved are not used.
        distance = -z;
    }
    
    /**
     * Copies the existing vertex data into a larger array, but reallocates both direct buffers and
     * rebuilds the index pattern for every slot, because render reads only those buffers.
     */
    private static void resize(int newMax) {
        maxSprites = newMax;
        
        vertexByteBuffer = ByteBuffer.allocateDirect(maxSprites * VERTEX_SIZE * VERTICES_PER_SPRITE).order(ByteOrder.nativeOrder());
        vertexShortBuffer = vertexByteBuffer.asShortBuffer();
        short[] newVertices = new short[maxSprites * VERTICES_PER_SPRITE * VERTEX_SHORT_SIZE];
        System.arraycopy(vertices, 0, newVertices, 0, vertices.length);
        vertices = newVertices;
        
        indexBuffer = ByteBuffer.allocateDirect(maxSprites * INDICES_PER_SPRITE * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int c = 0; c < maxSprites; c++) {
            indexTemp[0] = (short)(VERTICES_PER_SPRITE*c);
            indexTemp[1] = (short)(VERTICES_PER_SPRITE*c + 1);
            indexTemp[2] = (short)(VERTICES_PER_SPRITE*c + 2);
            indexTemp[3] = (short)(VERTICES_PER_SPRITE*c + 2);
            indexTemp[4] = (short)(VERTICES_PER_SPRITE*c + 1);
            indexTemp[5] = (short)(VERTICES_PER_SPRITE*c + 3);
            indexBuffer.put(indexTemp);
        }
        ((Buffer) indexBuffer).rewind();
    }

    @Override
    public Object accumulate(Object updateParam) {
        // Grows before writing so that slot spriteCount exists; with the initial 42 slots, the
        // 43rd sprite doubles capacity to 84.
        if (spriteCount >= maxSprites)
            resize(maxSprites * 2);
        
        float halfWidthScaled = w * 0.5f * scaleX;
        float halfHeightScaled = h * 0.5f * scaleY;
        
        short quantizedZ = (short) (z*coordinateScale);
        // Unrotated corners are axis-aligned: vertex 0 is (x1, y2), 1 is (x1, y1), 2 is (x2, y2)
        // and 3 is (x2, y1). For x = 0.5, w = 1 and scaleX = 1 the half width is 0.5, so x1 = 0
        // and x2 = 1024.
        if (!rotated) {
            short x1 = (short) ((x - halfWidthScaled) * coordinateScale);
            short x2 = (short) ((x + halfWidthScaled) * coordinateScale);
            short y1 = (short) ((y - halfHeightScaled) * coordinateScale);
            short y2 = (short) ((y + halfHeightScaled) * coordinateScale);
            myVertices[0] = x1;
            myVertices[1] = y2;
            myVertices[2] = quantizedZ;
            myVertices[8] = x1;
            myVertices[9] = y1;
            myVertices[10] = quantizedZ;
            myVertices[16] = x2;
            myVertices[17] = y2;
            myVertices[18] = quantizedZ;
            myVertices[24] = x2;
            myVertices[25] = y1;
            myVertices[26] = quantizedZ;
        } else {
            // After any setRotation call, each corner offset (±half width, ±half height) is
            // rotated by the angle in radians before the center is added; vertex 0 uses offset
            // (-hw, +hh), keeping the unrotated corner order.
            float rotCos = (float)Math.cos(rotation);
            float rotSin = (float)Math.sin(rotation);
            myVertices[0] = (short) ((x - rotCos * halfWidthScaled - rotSin * halfHeightScaled) * coordinateScale);
            myVertices[1] = (short) ((y - rotSin * halfWidthScaled + rotCos * halfHeightScaled) * coordinateScale);
            myVertices[2] = quantizedZ;
            myVertices[8] = (short) ((x - rotCos * halfWidthScaled + rotSin * halfHeightScaled) * coordinateScale);
            myVertices[9] = (short) ((y - rotSin * halfWidthScaled - rotCos * halfHeightScaled) * coordinateScale);
            myVertices[10] = quantizedZ;
            myVertices[16] = (short) ((x + rotCos * halfWidthScaled - rotSin * halfHeightScaled) * coordinateScale);
            myVertices[17] = (short) ((y + rotSin * halfWidthScaled + rotCos * halfHeightScaled) * coordinateScale);
            myVertices[18] = quantizedZ;
            myVertices[24] = (short) ((x + rotCos * halfWidthScaled + rotSin * halfHeightScaled) * coordinateScale);
            myVertices[25] = (short) ((y + rotSin * halfWidthScaled - rotCos * halfHeightScaled) * coordinateScale);
            myVertices[26] = quantizedZ;
        }
        if (colorDirty) {
            // Packs two channels per short with the first in the low byte; masking r stops its
            // sign extension from overwriting g, and with a little-endian native order memory then
            // reads r, g, b, a.
            short rg = (short) ((((short)r)&0xff) | (g<<8));
            short ba = (short) ((((short)b)&0xff) | (a<<8));
            myVertices[4] = rg;
            myVertices[5] = ba;
            myVertices[12] = rg;
            myVertices[13] = ba;
            myVertices[20] = rg;
            myVertices[21] = ba;
            myVertices[28] = rg;
            myVertices[29] = ba;
            colorDirty = false;
        }
        // Vertices 0 and 2 (the y2 corners) get texMinY, and vertices 1 and 3 (the y1 corners) get
        // texMaxY.
        if (textureDirty) {
            myVertices[6] = texMinX;
            myVertices[7] = texMinY;
            myVertices[14] = texMinX;
            myVertices[15] = texMaxY;
            myVertices[22] = texMaxX;
            myVertices[23] = texMinY;
            myVertices[30] = texMaxX;
            myVertices[31] = texMaxY;
            textureDirty = false;
        }
        
        // Appends this quad's 32 shorts at slot spriteCount, i.e. starting at spriteCount × 32.
        System.arraycopy(myVertices, 0, vertices, spriteCount*VERTICES_PER_SPRITE*VERTEX_SHORT_SIZE, myVertices.length);
        spriteCount++;
        return null;
    }

    @Override
    public void render(GL10 gl, Object drawingParam) {
        // Removes the fixed-point factor on the current matrix; the last glScalef puts it back on
        // the modelview matrix.
        float coordinateReduction = 1.0f / coordinateScale;
        gl.glScalef(coordinateReduction, coordinateReduction, coordinateReduction);
        
        texture.bind();
        
        // GL_TEXTURE stays the current mode until the texture scale is undone below.
        gl.glMatrixMode(GL10.GL_TEXTURE);
        float textureHeight = texture.getHeight();
        float textureWidth = texture.getWidth();
        gl.glScalef(1 / textureWidth, 1 / textureHeight, 1);

        gl.glEnable(GL10.GL_TEXTURE_2D);

        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        
        ((Buffer) vertexShortBuffer).position(0);
        // Writing through the short view fills the byte buffer the pointers read; only the
        // accumulated quads are copied.
        vertexShortBuffer.put(vertices, 0, spriteCount*VERTICES_PER_SPRITE*VERTEX_SHORT_SIZE);
        // All three attributes share the 16-byte stride: colors at byte 8, texture coordinates at
        // byte 12, positions at byte 0.
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, VERTEX_SIZE, ((Buffer) vertexByteBuffer).position(COLOR_OFFSET));
        gl.glTexCoordPointer(2, GL10.GL_SHORT, VERTEX_SIZE, ((Buffer) vertexByteBuffer).position(TEXTURE_OFFSET));
        gl.glVertexPointer(3, GL10.GL_SHORT, VERTEX_SIZE, ((Buffer) vertexByteBuffer).position(0));

        // With culling off, the quads draw whatever their winding; culling is turned back on after
        // the draw.
        gl.glDisable(GL10.GL_CULL_FACE);
        gl.glDrawElements(GL10.GL_TRIANGLES, INDICES_PER_SPRITE * spriteCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glEnable(GL10.GL_CULL_FACE);
        // Empties the batch so the next accumulate calls start again at slot 0.
        spriteCount = 0;

        // Reverses the earlier texture-matrix scale while GL_TEXTURE is still current.
        gl.glScalef(textureWidth, textureHeight, 1);

        texture.unbind();
        gl.glColor4f(1, 1, 1, 1);

        gl.glMatrixMode(GL10.GL_MODELVIEW);

        gl.glScalef(coordinateScale, coordinateScale, coordinateScale);
    }

}
