/*
 * Draws a texture stretched over the whole view, but only in the band between the view's edges and
 * an inner content rectangle, so the inset content area stays undrawn. The insets and the view
 * rectangle feed setupVertices, which fills twelve corner vertices on the next doRender after any
 * inset or rect change has cleared vertexInformationValid. A static index buffer, built once,
 * joins those vertices into four quads of two triangles each. doRender then draws them, reading
 * texture and position interleaved from one direct buffer.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.system.Image;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View;
import com.welronix.util.Insets;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class OverlayDisplayer extends View
{
	/**
	 * Each vertex holds four floats (x, y, tx, ty), so the vertex array is 48 floats; four quads
	 * of two triangles need 24 indices.
	 */
	private static final int VERTEX_COUNT=12,VERTEX_SIZE=4,INDEX_COUNT=24;
	private float vertices[]=new float[VERTEX_SIZE*VERTEX_COUNT];
	/**
	 * Four bytes per float in native order, because the GL pointer calls read this buffer
	 * directly.
	 */
	private FloatBuffer vertexBuffer=ByteBuffer.allocateDirect(vertices.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	private static ByteBuffer indexBuffer;
	/**
	 * The quads are a full-height left band, a full-height right band, a bottom band between the
	 * content edges and a top band; no index is above 11, so all of them fit in unsigned bytes.
	 */
	static
	{
		byte[] indices=new byte[INDEX_COUNT];
		putQuadIndices(indices,0,0,1,10,2);
		putQuadIndices(indices,1,5,4,2,3);
		putQuadIndices(indices,2,8,5,7,6);
		putQuadIndices(indices,3,9,8,11,10);
		indexBuffer=ByteBuffer.allocateDirect(INDEX_COUNT).order(ByteOrder.nativeOrder());
		indexBuffer.put(indices);
		// Rewound so glDrawElements reads the indices from the start.
		indexBuffer.rewind();
	}

	// Insets are measured from the edge of the image to the edge of the content
	private int top,bottom,right,left;

	/**
	 * Starts false, so the first render always builds the vertices; every inset or rect change
	 * sets it false again.
	 */
	private boolean vertexInformationValid;

	/**
	 * Writes quad quadNumber into six consecutive slots as triangles (a,b,c) and (c,b,d), so a and
	 * d must be opposite corners and b–c the shared diagonal.
	 */
	private static void putQuadIndices(byte[] indices,int quadNumber,int a,int b,int c,int d)
	{
		indices[quadNumber*6]=(byte)a;
		indices[quadNumber*6+1]=(byte)b;
		indices[quadNumber*6+2]=(byte)c;
		
		indices[quadNumber*6+3]=(byte)c;
		indices[quadNumber*6+4]=(byte)b;
		indices[quadNumber*6+5]=(byte)d;
	}

	public OverlayDisplayer()
	{
		// Interaction is off, so the overlay takes no touches.
		setInteractionEnabled(false);
	}

	public void setTransparentInsets(Insets transparentInsets)
	{
		setTransparentInsets(transparentInsets.getTop(), transparentInsets.getBottom(), transparentInsets.getLeft(), transparentInsets.getRight());
	}

	public void setTransparentInsets(int top,int bottom,int left,int right)
	{
		// Only a real change invalidates the vertices, so repeating the same values costs no
		// rebuild.
		if(this.top!=top||this.bottom!=bottom||this.left!=left||this.right!=right)
		{
			this.top=top;
			this.bottom=bottom;
			this.right=right;
			this.left=left;
			vertexInformationValid=false;
		}
	}

	@Override
	public void setRect(int x, int y, int width, int height)
	{
		super.setRect(x, y, width, height);
		// Vertex positions and texture fractions both depend on width and height, so any new rect
		// forces a rebuild.
		vertexInformationValid=false;
	}

	@Override
	public void setRect(float x, float y, float width, float height)
	{
		super.setRect(x, y, width, height);
		vertexInformationValid=false;
	}

	@Override
	public void doRender(GL10 gl)
	{
		if(!vertexInformationValid)
			setupVertices();
		// The stride is 16 bytes, and position(2) makes texture coordinates start at the third
		// float. The vertex pointer is set last so the buffer position is left at 0, where
		// setupVertices puts the next 48 floats; left at 2, that put would overflow.
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 4*VERTEX_SIZE, vertexBuffer.position(2));
		gl.glVertexPointer(2, GL10.GL_FLOAT, 4*VERTEX_SIZE, vertexBuffer.position(0));
		gl.glDrawElements(GL10.GL_TRIANGLES, INDEX_COUNT, GL10.GL_UNSIGNED_BYTE, indexBuffer);
	}

	private void setupVertices()
	{
		// Works in local coordinates, 0..width by 0..height, and takes the texture size as the
		// view size, so each texture coordinate is the inset's fraction of its side. For example,
		// a 100x50 view with insets of 10 left, 10 right, 5 top and 5 bottom gives content x
		// 10..90, y 5..45, and texture 0.1..0.9 both ways. A zero width or height makes the float
		// divisions yield infinite or NaN coordinates.
		int screenLeft=0;
		int screenRight=getWidth();
		int screenTop=0;
		int screenBottom=getHeight();
		
		int contentLeft=left;
		int contentRight=screenRight-right;
		int contentTop=top;
		int contentBottom=screenBottom-bottom;
		
		float textureWidth=screenRight;
		float textureHeight=screenBottom;
		
		float screenLeftTX=0;
		float screenTopTY=0;
		float screenRightTX=1;
		float screenBottomTY=1;
		
		float contentLeftTX=contentLeft/textureWidth;
		float contentRightTX=contentRight/textureWidth;
		float contentTopTY=contentTop/textureHeight;
		float contentBottomTY=contentBottom/textureHeight;
		
		int i=0;
		// The vertex numbering must match the static index table; reordering these calls changes
		// which triangles are drawn.
		makeVertex(i++,screenRight,contentTop,screenRightTX,contentTopTY);
		makeVertex(i++,contentLeft,contentTop,contentLeftTX,contentTopTY);
		makeVertex(i++,contentLeft,screenTop,contentLeftTX,screenTopTY);
		makeVertex(i++,screenLeft,screenTop,screenLeftTX,screenTopTY);
		
		makeVertex(i++,screenLeft,screenBottom,screenLeftTX,screenBottomTY);
		makeVertex(i++,contentLeft,screenBottom,contentLeftTX,screenBottomTY);
		makeVertex(i++,contentLeft,contentBottom,contentLeftTX,contentBottomTY);
		makeVertex(i++,contentRight,contentBottom,contentRightTX,contentBottomTY);
		
		makeVertex(i++,contentRight,screenBottom,contentRightTX,screenBottomTY);
		makeVertex(i++,screenRight,screenBottom,screenRightTX,screenBottomTY);
		makeVertex(i++,contentRight,screenTop,contentRightTX,screenTopTY);
		makeVertex(i++,screenRight,screenTop,screenRightTX,screenTopTY);
		vertexBuffer.put(vertices);
		vertexBuffer.rewind();
		this.vertexInformationValid=true;
	}
	
	private final void makeVertex(int i, int x, int y, float tx, float ty)
	{
		vertices[i*VERTEX_SIZE]=x;
		vertices[i*VERTEX_SIZE+1]=y;
		vertices[i*VERTEX_SIZE+2]=tx;
		vertices[i*VERTEX_SIZE+3]=ty;
	}

	/**
	 * Sizes the view to the texture so that 0..1 texture coordinates cover the view pixel for
	 * pixel.
	 */
	public void setImage(Texture2D tex) {
		texture=tex;
		setSize(texture.getWidth(),texture.getHeight());
	}

	public void setImage(Image img) {
		// The image's native object must be a Texture2D, or the cast throws ClassCastException.
		texture=(Texture2D)img.getNativeObject();
		setSize(texture.getWidth(),texture.getHeight());
	}
	
	public Insets getTransparentInsets()
	{
		return new Insets.Int(left, right, top, bottom);
	}

	public int getTransparentInsetLeft()
	{
		return left;
	}

	public int getTransparentInsetRight()
	{
		return right;
	}

	public int getTransparentInsetTop()
	{
		return top;
	}

	public int getTransparentInsetBottom()
	{
		return bottom;
	}
}
