/*
 * Draws a translucent rectangle divided into a 3 by 3 grid by two vertical and two horizontal
 * lines, plus nine glow shapes that can flash and fade: the center cell, four edge strips and four
 * corner cells. All geometry is built once in the static initializer. Positions are stored as
 * scaled shorts and each vertex carries one opacity byte. Each instance copies the grid into its
 * own direct buffers. flash sets a glow's level to 1 and update lowers every level over time.
 * doRender packs the lit glows after the grid, recolors them from their levels and draws
 * everything in one indexed call.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Object3D;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class ForceField extends Object3D {
	private static final int GRID_RECT_COUNT=9;
	/**
	 * Each grid rectangle is one quad of 4 vertices drawn as two triangles of 3 indices each, so
	 * the grid has 36 vertices and 54 indices.
	 */
	private static final int GRID_INDEX_COUNT=6*GRID_RECT_COUNT;
	private static final int GRID_VERTEX_COUNT=4*GRID_RECT_COUNT;
	private static final int CENTER_VERTEX_COUNT=12;
	private static final int EDGE_VERTEX_COUNT=6;
	private static final int CORNER_VERTEX_COUNT=8;
	/**
	 * Triangle counts per glow are 14 for the center, 4 for each edge and 7 for each corner,
	 * matching the index arrays written in the static block.
	 */
	private static final int CENTER_INDEX_COUNT=42;
	private static final int EDGE_INDEX_COUNT=12;
	private static final int CORNER_INDEX_COUNT=21;
	/**
	 * These are the totals when all nine glows are lit: 36+12+24+32=104 vertices and
	 * 54+42+48+84=228 indices. They size each instance's buffers, and because indices are unsigned
	 * bytes the vertex total must stay at or below 256.
	 */
	private static final int MAX_VERTEX_COUNT=GRID_VERTEX_COUNT+CENTER_VERTEX_COUNT+4*EDGE_VERTEX_COUNT+4*CORNER_VERTEX_COUNT;
	private static final int MAX_INDEX_COUNT=GRID_INDEX_COUNT+CENTER_INDEX_COUNT+4*EDGE_INDEX_COUNT+4*CORNER_INDEX_COUNT;
	/**
	 * Vertex layout is two short coordinates (4 bytes) followed by four color bytes, which is 8
	 * bytes or 4 shorts, with color starting at short 2.
	 */
	private static final int VERTEX_SIZE=8;
	private static final int VERTEX_SHORT_SIZE=4;
	private static final int COLOR_SHORT_OFFSET=2;

	/**
	 * Opacities become bytes through (byte)(opacity*255), so 0.25 gives 63 and 0.1 gives 25.
	 */
	private static final float GRID_LINE_OPACITY=0.25f;
	private static final float FORCE_FIELD_BACK_OPACITY=0.1f;
	private static final float GLOW_FULL_OPACITY=0.7f;
	/**
	 * A level falls by this much per unit of timeSinceLastUpdate, so a flash goes from 1 to 0 over
	 * one unit.
	 */
	private static final float GLOW_FADE_RATE=1.0f;
	
	private static final float PADDLE_WIDTH=Paddle.getPaddleWidth()/1.0f;
	private static final float PADDLE_HEIGHT=Paddle.getPaddleHeight()/1.0f;
	public static final float FORCE_FIELD_WIDTH=PADDLE_WIDTH*0.9f;
	public static final float FORCE_FIELD_HEIGHT=PADDLE_HEIGHT*0.9f;
	
	/**
	 * Maps x=±FORCE_FIELD_WIDTH/2 to ±Short.MAX_VALUE/2, which is 16383.5 and is truncated to
	 * 16383 by the short cast in addVertex.
	 */
	private static final float SCALE_FACTOR=Short.MAX_VALUE/FORCE_FIELD_WIDTH;
	/**
	 * Read once at class initialization; the default scale of 1.0 gives a line width of 0.05.
	 */
	private static final float GRID_LINE_WIDTH=Layout.getDefaultLayout().getChildDictionary("game.ForceField", true).getFloat("gridLineScaleFactor", 1.0f)*0.05f;
	private static final float GLOW_WIDTH=0.35f;
	
	/**
	 * Holds 36 vertices of 4 shorts each, shared by all instances and copied into each
	 * vertexBuffer by the constructor.
	 */
	private static final short[] gridVertices=new short[4*36];
	private static final byte[] gridIndices=new byte[GRID_INDEX_COUNT];
	/**
	 * Holds one vertex array per GLOW_* slot, in that order. updateColors rewrites their color
	 * shorts in place, so these arrays are state shared by every instance.
	 */
	private static final short[][] glowVertices={
		new short[4*CENTER_VERTEX_COUNT],
		new short[4*EDGE_VERTEX_COUNT], new short[4*EDGE_VERTEX_COUNT], new short[4*EDGE_VERTEX_COUNT], new short[4*EDGE_VERTEX_COUNT],
		new short[4*CORNER_VERTEX_COUNT], new short[4*CORNER_VERTEX_COUNT], new short[4*CORNER_VERTEX_COUNT], new short[4*CORNER_VERTEX_COUNT],
	};
	private static final byte[][] glowIndices={
		new byte[CENTER_INDEX_COUNT],
		new byte[EDGE_INDEX_COUNT], new byte[EDGE_INDEX_COUNT], new byte[EDGE_INDEX_COUNT], new byte[EDGE_INDEX_COUNT],
		new byte[CORNER_INDEX_COUNT], new byte[CORNER_INDEX_COUNT], new byte[CORNER_INDEX_COUNT], new byte[CORNER_INDEX_COUNT],
	};
	/**
	 * For each glow, lists the local vertex numbers whose color follows the glow level. All other
	 * vertices keep opacity 0 and form the fading fringe.
	 */
	private static final int[][] glowOpaqueVertexIndices=new int[9][];
	
	/**
	 * These values index glowVertices, glowIndices, glowOpaqueVertexIndices and percentOn, and are
	 * the valid arguments to flash.
	 */
	public static final int GLOW_CENTER=0;
	public static final int GLOW_TOP=1;
	public static final int GLOW_RIGHT=2;
	public static final int GLOW_BOTTOM=3;
	public static final int GLOW_LEFT=4;
	public static final int GLOW_TOP_LEFT=5;
	public static final int GLOW_TOP_RIGHT=6;
	public static final int GLOW_BOTTOM_RIGHT=7;
	public static final int GLOW_BOTTOM_LEFT=8;
	
	/**
	 * Holds each glow's level. It is 1 right after flash, then update lowers it without clamping,
	 * so any value at or below 0 means the glow is off.
	 */
	private final float percentOn[]=new float[9];
	/**
	 * Holds the first vertex number in vertexBuffer where each glow was last copied. It is -1
	 * while the glow is not drawn, so lighting it again forces updateIndices.
	 */
	private final int[] displayedPosition={-1,-1,-1,-1,-1,-1,-1,-1,-1};
	/**
	 * Holds the index slot at which each glow's indices were last written.
	 */
	private final int[] displayedIndexSlot={-1,-1,-1,-1,-1,-1,-1,-1,-1};
	/**
	 * The first 36 vertices are the grid. The rest is repacked every frame with whichever glows
	 * are lit.
	 */
	final private ShortBuffer vertexBuffer;
	final private ByteBuffer indexBuffer;

	static {
		// Edges of the grid lines, each paired with the extent of the glow beside it
		float centerMinX=-0.5f*FORCE_FIELD_WIDTH;
		// The vertical lines are centered at ±PADDLE_WIDTH/4 and are GRID_LINE_WIDTH wide. Each
		// glow extent lies GLOW_WIDTH beyond the far side of its line. For example, with
		// PADDLE_WIDTH 4 and line width 0.05, leftMinX is -1.025, leftMaxX -0.975, leftGlowMinX
		// -1.375 and leftGlowMaxX -0.625.
		float leftMinX=-0.5f*PADDLE_WIDTH*0.5f+-0.5f*GRID_LINE_WIDTH;
		float leftGlowMinX=leftMinX-GLOW_WIDTH;
		float leftMaxX=-0.5f*PADDLE_WIDTH*0.5f+0.5f*GRID_LINE_WIDTH;
		float leftGlowMaxX=leftMaxX+GLOW_WIDTH;
		float rightMinX=0.5f*PADDLE_WIDTH*0.5f+-0.5f*GRID_LINE_WIDTH;
		float rightGlowMinX=rightMinX-GLOW_WIDTH;
		float rightMaxX=0.5f*PADDLE_WIDTH*0.5f+0.5f*GRID_LINE_WIDTH;
		float rightGlowMaxX=rightMaxX+GLOW_WIDTH;
		float centerMaxX=0.5f*FORCE_FIELD_WIDTH;

		float centerMinY=-0.5f*FORCE_FIELD_HEIGHT;
		// The Y values follow the same pattern, with the line named top at -PADDLE_HEIGHT/4 and
		// the line named bottom at +PADDLE_HEIGHT/4.
		float topMinY=-0.5f*PADDLE_HEIGHT*0.5f+-0.5f*GRID_LINE_WIDTH;
		float topGlowMinY=topMinY-GLOW_WIDTH;
		float topMaxY=-0.5f*PADDLE_HEIGHT*0.5f+0.5f*GRID_LINE_WIDTH;
		float topGlowMaxY=topMaxY+GLOW_WIDTH;
		float bottomMinY=0.5f*PADDLE_HEIGHT*0.5f+-0.5f*GRID_LINE_WIDTH;
		float bottomGlowMinY=bottomMinY-GLOW_WIDTH;
		float bottomMaxY=0.5f*PADDLE_HEIGHT*0.5f+0.5f*GRID_LINE_WIDTH;
		float bottomGlowMaxY=bottomMaxY+GLOW_WIDTH;
		float centerMaxY=0.5f*FORCE_FIELD_HEIGHT;

		int offset=0;
		int indexOffset=0;
		// The background quad covers the whole field at the lowest opacity.
		addRect(gridVertices,gridIndices,offset,indexOffset,FORCE_FIELD_BACK_OPACITY,centerMinX,centerMinY,FORCE_FIELD_WIDTH,FORCE_FIELD_HEIGHT);
		offset+=4;
		indexOffset+=6;
		// Both vertical lines run the full field height.
		addRect(gridVertices,gridIndices,offset,indexOffset,GRID_LINE_OPACITY,leftMinX,centerMinY,GRID_LINE_WIDTH,FORCE_FIELD_HEIGHT);
		offset+=4;
		indexOffset+=6;
		addRect(gridVertices,gridIndices,offset,indexOffset,GRID_LINE_OPACITY,rightMinX,centerMinY,GRID_LINE_WIDTH,FORCE_FIELD_HEIGHT);
		offset+=4;
		indexOffset+=6;
		// Each horizontal line is split into three segments that stop at the vertical lines, so
		// the crossing squares are covered only by the vertical lines.
		addRect(gridVertices,gridIndices,offset,indexOffset,GRID_LINE_OPACITY,centerMinX,topMinY,leftMinX-centerMinX,GRID_LINE_WIDTH);
		offset+=4;
		indexOffset+=6;
		addRect(gridVertices,gridIndices,offset,indexOffset,GRID_LINE_OPACITY,leftMaxX,topMinY,rightMinX-leftMaxX,GRID_LINE_WIDTH);
		offset+=4;
		indexOffset+=6;
		addRect(gridVertices,gridIndices,offset,indexOffset,GRID_LINE_OPACITY,rightMaxX,topMinY,centerMaxX-rightMaxX,GRID_LINE_WIDTH);
		offset+=4;
		indexOffset+=6;
		addRect(gridVertices,gridIndices,offset,indexOffset,GRID_LINE_OPACITY,centerMinX,bottomMinY,leftMinX-centerMinX,GRID_LINE_WIDTH);
		offset+=4;
		indexOffset+=6;
		addRect(gridVertices,gridIndices,offset,indexOffset,GRID_LINE_OPACITY,leftMaxX,bottomMinY,rightMinX-leftMaxX,GRID_LINE_WIDTH);
		offset+=4;
		indexOffset+=6;
		addRect(gridVertices,gridIndices,offset,indexOffset,GRID_LINE_OPACITY,rightMaxX,bottomMinY,centerMaxX-rightMaxX,GRID_LINE_WIDTH);

		{
			// The center glow is an opaque quad between the inner edges of the four lines
			// (vertices 1, 3, 8 and 10). Fringe vertices sit GLOW_WIDTH past each side, measured
			// from the line's far edge, so the fade crosses the lines into the neighboring cells.
			short vertices[]=glowVertices[GLOW_CENTER];
			byte[] indices=glowIndices[GLOW_CENTER];
			offset=0;
			indexOffset=0;
			// Every vertex given -78 appears in the opaque list, so updateColors replaces its
			// color before any draw. Vertices given 0 stay fully transparent. GL reads -78 as 178,
			// the same byte (byte)(0.7f*255f) produces at full level.
			addVertex(vertices,offset+0,leftMaxX,bottomGlowMaxY,(byte)0);
			addVertex(vertices,offset+1,leftMaxX,bottomMinY,(byte)-78);
			addVertex(vertices,offset+2,leftGlowMinX,bottomMinY,(byte)0);
			addVertex(vertices,offset+3,leftMaxX,topMaxY,(byte)-78);
			addVertex(vertices,offset+4,leftGlowMinX,topMaxY,(byte)0);
			addVertex(vertices,offset+5,leftMaxX,topGlowMinY,(byte)0);
			addVertex(vertices,offset+6,rightMinX,bottomGlowMaxY,(byte)0);
			addVertex(vertices,offset+7,rightGlowMaxX,bottomMinY,(byte)0);
			addVertex(vertices,offset+8,rightMinX,bottomMinY,(byte)-78);
			addVertex(vertices,offset+9,rightGlowMaxX,topMaxY,(byte)0);
			addVertex(vertices,offset+10,rightMinX,topMaxY,(byte)-78);
			addVertex(vertices,offset+11,rightMinX,topGlowMinY,(byte)0);
			// The 42 indices form 14 triangles. Six of them fill the opaque center through
			// vertices 1, 3, 8 and 10, and the rest fan out to the transparent fringe vertices.
			indices[indexOffset]=(byte)(offset+0);indices[indexOffset+1]=(byte)(offset+1);indices[indexOffset+2]=(byte)(offset+2);indices[indexOffset+3]=(byte)(offset+1);indices[indexOffset+4]=(byte)(offset+2);indices[indexOffset+5]=(byte)(offset+3);indices[indexOffset+6]=(byte)(offset+3);indices[indexOffset+7]=(byte)(offset+2);indices[indexOffset+8]=(byte)(offset+4);indices[indexOffset+9]=(byte)(offset+3);indices[indexOffset+10]=(byte)(offset+4);indices[indexOffset+11]=(byte)(offset+5);indices[indexOffset+12]=(byte)(offset+5);indices[indexOffset+13]=(byte)(offset+11);indices[indexOffset+14]=(byte)(offset+3);indices[indexOffset+15]=(byte)(offset+3);indices[indexOffset+16]=(byte)(offset+11);indices[indexOffset+17]=(byte)(offset+10);indices[indexOffset+18]=(byte)(offset+3);indices[indexOffset+19]=(byte)(offset+10);indices[indexOffset+20]=(byte)(offset+1);indices[indexOffset+21]=(byte)(offset+1);indices[indexOffset+22]=(byte)(offset+10);indices[indexOffset+23]=(byte)(offset+8);indices[indexOffset+24]=(byte)(offset+1);indices[indexOffset+25]=(byte)(offset+8);indices[indexOffset+26]=(byte)(offset+0);indices[indexOffset+27]=(byte)(offset+0);indices[indexOffset+28]=(byte)(offset+8);indices[indexOffset+29]=(byte)(offset+6);indices[indexOffset+30]=(byte)(offset+6);indices[indexOffset+31]=(byte)(offset+8);indices[indexOffset+32]=(byte)(offset+7);indices[indexOffset+33]=(byte)(offset+8);indices[indexOffset+34]=(byte)(offset+10);indices[indexOffset+35]=(byte)(offset+7);indices[indexOffset+36]=(byte)(offset+7);indices[indexOffset+37]=(byte)(offset+10);indices[indexOffset+38]=(byte)(offset+9);indices[indexOffset+39]=(byte)(offset+9);indices[indexOffset+40]=(byte)(offset+10);indices[indexOffset+41]=(byte)(offset+11);
			int[] opaqueVertexIndices={offset+1,offset+3,offset+8,offset+10};
			glowOpaqueVertexIndices[GLOW_CENTER]=opaqueVertexIndices;
		}		

		{
			// This strip spans the full width and is opaque from centerMaxY to bottomMaxY,
			// covering the outer row and the line named bottom. It then fades to 0 at
			// bottomGlowMinY, toward the field's middle.
			short vertices[]=glowVertices[GLOW_TOP];
			byte[] indices=glowIndices[GLOW_TOP];
			offset=0;
			addVertex(vertices,offset+0,centerMaxX,centerMaxY,(byte)-78);
			addVertex(vertices,offset+1,centerMinX,centerMaxY,(byte)-78);
			addVertex(vertices,offset+2,centerMaxX,bottomMaxY,(byte)-78);
			addVertex(vertices,offset+3,centerMinX,bottomMaxY,(byte)-78);
			addVertex(vertices,offset+4,centerMaxX,bottomGlowMinY,(byte)0);
			addVertex(vertices,offset+5,centerMinX,bottomGlowMinY,(byte)0);
			// The first two triangles fill the opaque quad from vertices 0 to 3. The last two use
			// vertices 2 to 5 to form the fade strip.
			indices[0]=(byte)(offset+0);indices[1]=(byte)(offset+1);indices[2]=(byte)(offset+2);indices[3]=(byte)(offset+2);indices[4]=(byte)(offset+1);indices[5]=(byte)(offset+3);indices[6]=(byte)(offset+2);indices[7]=(byte)(offset+3);indices[8]=(byte)(offset+4);indices[9]=(byte)(offset+4);indices[10]=(byte)(offset+3);indices[11]=(byte)(offset+5);
			glowOpaqueVertexIndices[GLOW_TOP]=new int[]{offset+0,offset+1,offset+2,offset+3};
		}		

		{
			// This is the mirror of the top strip: opaque from centerMinY to topMinY and fading to
			// topGlowMaxY.
			short vertices[]=glowVertices[GLOW_BOTTOM];
			byte[] indices=glowIndices[GLOW_BOTTOM];
			offset=0;
			addVertex(vertices,offset+0,centerMaxX,topGlowMaxY,(byte)0);
			addVertex(vertices,offset+1,centerMinX,topGlowMaxY,(byte)0);
			addVertex(vertices,offset+2,centerMaxX,topMinY,(byte)-78);
			addVertex(vertices,offset+3,centerMinX,topMinY,(byte)-78);
			addVertex(vertices,offset+4,centerMaxX,centerMinY,(byte)-78);
			addVertex(vertices,offset+5,centerMinX,centerMinY,(byte)-78);
			indices[0]=(byte)(offset+0);indices[1]=(byte)(offset+1);indices[2]=(byte)(offset+2);indices[3]=(byte)(offset+2);indices[4]=(byte)(offset+1);indices[5]=(byte)(offset+3);indices[6]=(byte)(offset+2);indices[7]=(byte)(offset+3);indices[8]=(byte)(offset+4);indices[9]=(byte)(offset+4);indices[10]=(byte)(offset+3);indices[11]=(byte)(offset+5);
			glowOpaqueVertexIndices[GLOW_BOTTOM]=new int[]{offset+2,offset+3,offset+4,offset+5};
		}		

		{
			// Opaque from centerMinX to leftMinX across the full height, then fading to 0 at
			// leftGlowMaxX.
			short vertices[]=glowVertices[GLOW_LEFT];
			byte[] indices=glowIndices[GLOW_LEFT];
			offset=0;
			addVertex(vertices,offset+0,centerMinX,centerMaxY,(byte)-78);
			addVertex(vertices,offset+1,centerMinX,centerMinY,(byte)-78);
			addVertex(vertices,offset+2,leftMinX,centerMaxY,(byte)-78);
			addVertex(vertices,offset+3,leftMinX,centerMinY,(byte)-78);
			addVertex(vertices,offset+4,leftGlowMaxX,centerMaxY,(byte)0);
			addVertex(vertices,offset+5,leftGlowMaxX,centerMinY,(byte)0);
			indices[0]=(byte)(offset+0);indices[1]=(byte)(offset+1);indices[2]=(byte)(offset+2);indices[3]=(byte)(offset+2);indices[4]=(byte)(offset+1);indices[5]=(byte)(offset+3);indices[6]=(byte)(offset+2);indices[7]=(byte)(offset+3);indices[8]=(byte)(offset+4);indices[9]=(byte)(offset+4);indices[10]=(byte)(offset+3);indices[11]=(byte)(offset+5);
			glowOpaqueVertexIndices[GLOW_LEFT]=new int[]{offset+0,offset+1,offset+2,offset+3};
		}		

		{
			// Opaque from rightMaxX to centerMaxX, then fading toward the middle down to
			// rightGlowMinX.
			short vertices[]=glowVertices[GLOW_RIGHT];
			byte[] indices=glowIndices[GLOW_RIGHT];
			offset=0;
			addVertex(vertices,offset+0,rightGlowMinX,centerMaxY,(byte)0);
			addVertex(vertices,offset+1,rightGlowMinX,centerMinY,(byte)0);
			addVertex(vertices,offset+2,rightMaxX,centerMaxY,(byte)-78);
			addVertex(vertices,offset+3,rightMaxX,centerMinY,(byte)-78);
			addVertex(vertices,offset+4,centerMaxX,centerMaxY,(byte)-78);
			addVertex(vertices,offset+5,centerMaxX,centerMinY,(byte)-78);
			indices[0]=(byte)(offset+0);indices[1]=(byte)(offset+1);indices[2]=(byte)(offset+2);indices[3]=(byte)(offset+2);indices[4]=(byte)(offset+1);indices[5]=(byte)(offset+3);indices[6]=(byte)(offset+2);indices[7]=(byte)(offset+3);indices[8]=(byte)(offset+4);indices[9]=(byte)(offset+4);indices[10]=(byte)(offset+3);indices[11]=(byte)(offset+5);
			glowOpaqueVertexIndices[GLOW_RIGHT]=new int[]{offset+2,offset+3,offset+4,offset+5};
		}		

		{
			// The corner cell beyond both lines is opaque (vertices 1, 3, 6 and 7). An L-shaped
			// fringe fades to 0 in x toward leftGlowMaxX and in y toward bottomGlowMinY, with
			// vertex 4 at the fringe's inner corner. The other three corner blocks mirror this
			// layout.
			short vertices[]=glowVertices[GLOW_TOP_LEFT];
			byte[] indices=glowIndices[GLOW_TOP_LEFT];
			offset=0;
			indexOffset=0;
			addVertex(vertices,offset+0,leftGlowMaxX,centerMaxY,(byte)0);
			addVertex(vertices,offset+1,leftMinX,centerMaxY,(byte)-78);
			addVertex(vertices,offset+2,leftGlowMaxX,bottomMaxY,(byte)0);
			addVertex(vertices,offset+3,leftMinX,bottomMaxY,(byte)-78);
			addVertex(vertices,offset+4,leftMinX,bottomGlowMinY,(byte)0);
			addVertex(vertices,offset+5,centerMinX,bottomGlowMinY,(byte)0);
			addVertex(vertices,offset+6,centerMinX,bottomMaxY,(byte)-78);
			addVertex(vertices,offset+7,centerMinX,centerMaxY,(byte)-78);
			indices[indexOffset+0]=(byte)(offset+0);indices[indexOffset+1]=(byte)(offset+1);indices[indexOffset+2]=(byte)(offset+2);indices[indexOffset+3]=(byte)(offset+2);indices[indexOffset+4]=(byte)(offset+1);indices[indexOffset+5]=(byte)(offset+3);indices[indexOffset+6]=(byte)(offset+2);indices[indexOffset+7]=(byte)(offset+3);indices[indexOffset+8]=(byte)(offset+4);indices[indexOffset+9]=(byte)(offset+5);indices[indexOffset+10]=(byte)(offset+4);indices[indexOffset+11]=(byte)(offset+6);indices[indexOffset+12]=(byte)(offset+6);indices[indexOffset+13]=(byte)(offset+4);indices[indexOffset+14]=(byte)(offset+3);indices[indexOffset+15]=(byte)(offset+6);indices[indexOffset+16]=(byte)(offset+3);indices[indexOffset+17]=(byte)(offset+7);indices[indexOffset+18]=(byte)(offset+7);indices[indexOffset+19]=(byte)(offset+3);indices[indexOffset+20]=(byte)(offset+1);
			int[] indices2={offset+1,offset+3,offset+6,offset+7};
			glowOpaqueVertexIndices[GLOW_TOP_LEFT]=indices2;
		}		

		{
			short vertices[]=glowVertices[GLOW_TOP_RIGHT];
			byte[] indices=glowIndices[GLOW_TOP_RIGHT];
			offset=0;
			indexOffset=0;
			addVertex(vertices,offset+0,rightMaxX,centerMaxY,(byte)-78);
			addVertex(vertices,offset+1,rightGlowMinX,centerMaxY,(byte)0);
			addVertex(vertices,offset+2,rightMaxX,bottomMaxY,(byte)-78);
			addVertex(vertices,offset+3,rightGlowMinX,bottomMaxY,(byte)0);
			addVertex(vertices,offset+4,rightMaxX,bottomGlowMinY,(byte)0);
			addVertex(vertices,offset+5,centerMaxX,bottomGlowMinY,(byte)0);
			addVertex(vertices,offset+6,centerMaxX,bottomMaxY,(byte)-78);
			addVertex(vertices,offset+7,centerMaxX,centerMaxY,(byte)-78);
			indices[indexOffset+0]=(byte)(offset+0);indices[indexOffset+1]=(byte)(offset+1);indices[indexOffset+2]=(byte)(offset+2);indices[indexOffset+3]=(byte)(offset+2);indices[indexOffset+4]=(byte)(offset+1);indices[indexOffset+5]=(byte)(offset+3);indices[indexOffset+6]=(byte)(offset+2);indices[indexOffset+7]=(byte)(offset+3);indices[indexOffset+8]=(byte)(offset+4);indices[indexOffset+9]=(byte)(offset+4);indices[indexOffset+10]=(byte)(offset+5);indices[indexOffset+11]=(byte)(offset+2);indices[indexOffset+12]=(byte)(offset+2);indices[indexOffset+13]=(byte)(offset+5);indices[indexOffset+14]=(byte)(offset+6);indices[indexOffset+15]=(byte)(offset+2);indices[indexOffset+16]=(byte)(offset+6);indices[indexOffset+17]=(byte)(offset+0);indices[indexOffset+18]=(byte)(offset+0);indices[indexOffset+19]=(byte)(offset+6);indices[indexOffset+20]=(byte)(offset+7);
			int[] indices2={offset+0,offset+2,offset+6,offset+7};
			glowOpaqueVertexIndices[GLOW_TOP_RIGHT]=indices2;
		}		

		{
			short vertices[]=glowVertices[GLOW_BOTTOM_LEFT];
			byte[] indices=glowIndices[GLOW_BOTTOM_LEFT];
			offset=0;
			indexOffset=0;
			addVertex(vertices,offset+0,leftMinX,centerMinY,(byte)-78);
			addVertex(vertices,offset+1,leftGlowMaxX,centerMinY,(byte)0);
			addVertex(vertices,offset+2,leftMinX,topMinY,(byte)-78);
			addVertex(vertices,offset+3,leftGlowMaxX,topMinY,(byte)0);
			addVertex(vertices,offset+4,leftMinX,topGlowMaxY,(byte)0);
			addVertex(vertices,offset+5,centerMinX,topGlowMaxY,(byte)0);
			addVertex(vertices,offset+6,centerMinX,topMinY,(byte)-78);
			addVertex(vertices,offset+7,centerMinX,centerMinY,(byte)-78);
			indices[indexOffset+0]=(byte)(offset+0);indices[indexOffset+1]=(byte)(offset+1);indices[indexOffset+2]=(byte)(offset+2);indices[indexOffset+3]=(byte)(offset+2);indices[indexOffset+4]=(byte)(offset+1);indices[indexOffset+5]=(byte)(offset+3);indices[indexOffset+6]=(byte)(offset+3);indices[indexOffset+7]=(byte)(offset+4);indices[indexOffset+8]=(byte)(offset+2);indices[indexOffset+9]=(byte)(offset+4);indices[indexOffset+10]=(byte)(offset+5);indices[indexOffset+11]=(byte)(offset+2);indices[indexOffset+12]=(byte)(offset+2);indices[indexOffset+13]=(byte)(offset+5);indices[indexOffset+14]=(byte)(offset+6);indices[indexOffset+15]=(byte)(offset+2);indices[indexOffset+16]=(byte)(offset+6);indices[indexOffset+17]=(byte)(offset+0);indices[indexOffset+18]=(byte)(offset+0);indices[indexOffset+19]=(byte)(offset+6);indices[indexOffset+20]=(byte)(offset+7);
			int[] indices2={offset+0,offset+2,offset+6,offset+7};
			glowOpaqueVertexIndices[GLOW_BOTTOM_LEFT]=indices2;
		}		

		{
			short vertices[]=glowVertices[GLOW_BOTTOM_RIGHT];
			byte[] indices=glowIndices[GLOW_BOTTOM_RIGHT];
			offset=0;
			indexOffset=0;
			addVertex(vertices,offset+0,rightGlowMinX,centerMinY,(byte)0);
			addVertex(vertices,offset+1,rightMaxX,centerMinY,(byte)-78);
			addVertex(vertices,offset+2,rightGlowMinX,topMinY,(byte)0);
			addVertex(vertices,offset+3,rightMaxX,topMinY,(byte)-78);
			addVertex(vertices,offset+4,rightMaxX,topGlowMaxY,(byte)0);
			addVertex(vertices,offset+5,centerMaxX,topGlowMaxY,(byte)0);
			addVertex(vertices,offset+6,centerMaxX,topMinY,(byte)-78);
			addVertex(vertices,offset+7,centerMaxX,centerMinY,(byte)-78);
			indices[indexOffset+0]=(byte)(offset+0);indices[indexOffset+1]=(byte)(offset+1);indices[indexOffset+2]=(byte)(offset+2);indices[indexOffset+3]=(byte)(offset+2);indices[indexOffset+4]=(byte)(offset+1);indices[indexOffset+5]=(byte)(offset+3);indices[indexOffset+6]=(byte)(offset+2);indices[indexOffset+7]=(byte)(offset+3);indices[indexOffset+8]=(byte)(offset+4);indices[indexOffset+9]=(byte)(offset+5);indices[indexOffset+10]=(byte)(offset+4);indices[indexOffset+11]=(byte)(offset+6);indices[indexOffset+12]=(byte)(offset+6);indices[indexOffset+13]=(byte)(offset+4);indices[indexOffset+14]=(byte)(offset+3);indices[indexOffset+15]=(byte)(offset+6);indices[indexOffset+16]=(byte)(offset+3);indices[indexOffset+17]=(byte)(offset+7);indices[indexOffset+18]=(byte)(offset+7);indices[indexOffset+19]=(byte)(offset+3);indices[indexOffset+20]=(byte)(offset+1);
			int[] indices2={offset+1,offset+3,offset+6,offset+7};
			glowOpaqueVertexIndices[GLOW_BOTTOM_RIGHT]=indices2;
		}		

		// The buffer is sized to the largest single block, the grid's 54 indices, so any glow's 12
		// to 42 indices fit.
		scratchIndices=new byte[Math.max(GRID_INDEX_COUNT,Math.max(CENTER_INDEX_COUNT,Math.max(CORNER_INDEX_COUNT,EDGE_INDEX_COUNT)))];
	}
	
	/**
	 * Writes one quad with corner (x,y) as triangles (v,v+1,v+2) and (v+2,v+1,v+3). vertexCount
	 * and indexCount are starting slots, not counts. All four vertices share one opacity byte, so
	 * for example 0.25 gives 63.
	 */
	private static void addRect(short[] vertices, byte[] indices, int vertexCount, int indexCount, float opacity, float x, float y, float width, float height) {
		byte colorByte=(byte)(opacity*255.0f);
		addVertex(vertices,vertexCount,x,y,colorByte);
		addVertex(vertices,vertexCount+1,x+width,y,colorByte);
		addVertex(vertices,vertexCount+2,x,y+height,colorByte);
		addVertex(vertices,vertexCount+3,x+width,y+height,colorByte);

		indices[indexCount]=(byte)vertexCount;
		indices[indexCount+1]=(byte)(vertexCount+1);
		indices[indexCount+2]=(byte)(vertexCount+2);
		indices[indexCount+3]=(byte)(vertexCount+2);
		indices[indexCount+4]=(byte)(vertexCount+1);
		indices[indexCount+5]=(byte)(vertexCount+3);
	}
	
	private static void addVertex(short[] vertices, int vertexCount, float x, float y, byte opacity) {
		// the same byte goes into all four color components
		short color=(short)((opacity<<8)|(opacity&0xff));
		// Casting to short truncates toward zero, so coordinates scaled by SCALE_FACTOR lose their
		// fractional part.
		vertices[vertexCount*VERTEX_SHORT_SIZE]=(short)(SCALE_FACTOR*x);
		vertices[vertexCount*VERTEX_SHORT_SIZE+1]=(short)(SCALE_FACTOR*y);
		vertices[vertexCount*VERTEX_SHORT_SIZE+COLOR_SHORT_OFFSET]=color;
		vertices[vertexCount*VERTEX_SHORT_SIZE+COLOR_SHORT_OFFSET+1]=color;
	}
	
	/**
	 * This blank final is assigned in the static block above. It is fully overwritten for the
	 * needed length before each copy, so nothing carries over between calls.
	 */
	private static final byte scratchIndices[];
	
	public ForceField() {
		// Allocates direct buffers in native byte order, as the GL10 pointer calls read them. The
		// vertex buffer is 2*104*4 = 832 bytes and the index buffer is 228 bytes. Only the grid is
		// copied now; the glow regions are filled by doRender.
		vertexBuffer=ByteBuffer.allocateDirect(Short.SIZE/Byte.SIZE*MAX_VERTEX_COUNT*VERTEX_SHORT_SIZE).order(ByteOrder.nativeOrder()).asShortBuffer();
		vertexBuffer.put(gridVertices);
		indexBuffer=ByteBuffer.allocateDirect(Byte.SIZE/Byte.SIZE*MAX_INDEX_COUNT).order(ByteOrder.nativeOrder());
		indexBuffer.put(gridIndices);
		((Buffer)indexBuffer).rewind();

		// Passes the reciprocal of the factor applied in addVertex.
		setScale(1.0f/SCALE_FACTOR);
	}
	
	@Override
	public boolean needsUpdates() {
		return true;
	}
	
	@Override
	public void update(float timeSinceLastUpdate) {
		// The fade is linear and applies to every glow, lit or not. For example, a level of 1 with
		// timeSinceLastUpdate 0.25 drops to 0.75, and levels keep falling below zero until the
		// next flash.
		float timeFactor=GLOW_FADE_RATE*timeSinceLastUpdate;
		int count=percentOn.length;
		for (int i=0;i<count;i++) {
			percentOn[i]-=timeFactor;
		}
	}
	
	/**
	 * position must be 0 to 8 or the array access throws. A repeated flash restarts the level at 1
	 * rather than adding to it.
	 */
	public void flash(int position) {
		percentOn[position]=1.0f;
	}

	@Override
	public void doRender(GL10 gl) {
		// Lit glows are packed after the grid in GLOW_* order. For example, with only center, top
		// and top-left lit, they land at vertex offsets 36, 48 and 54 with index slots 54, 96 and
		// 108, giving 129 indices in total. If center then goes out, top moves to 36/54 and its
		// indices are rewritten.
		int indexCount=GRID_INDEX_COUNT;
		int offset=GRID_VERTEX_COUNT;
		for (int i=0;i<percentOn.length;i++) {
			if (percentOn[i]>0) {
				// Indices hold absolute vertex numbers, so they are rewritten only when this
				// glow's vertex offset or index slot changes. This must run before updateColors, which writes at
				// displayedPosition.
				if (displayedPosition[i]!=offset || displayedIndexSlot[i]!=indexCount) {
					updateIndices(i,offset,indexCount);
				}
				// The glow's color is 0.7 times its level. A level of 0.5 gives 0.35*255=89.25,
				// written as byte 89 on its opaque vertices.
				updateColors(i,GLOW_FULL_OPACITY*percentOn[i]);
				offset+=glowVertices[i].length/4;
				indexCount+=glowIndices[i].length;
			} else {
				// Only the position is cleared. The -1 alone makes the comparison fail when the
				// glow is lit again.
				displayedPosition[i]=-1;
			}
		}
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		// Each pointer call takes the buffer's position at the moment of the call. Colors start at
		// short 2 (byte 4) and positions at 0, both with an 8-byte stride.
		gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, VERTEX_SIZE, ((Buffer)vertexBuffer).position(COLOR_SHORT_OFFSET));
		gl.glVertexPointer(2, GL10.GL_SHORT, VERTEX_SIZE, ((Buffer)vertexBuffer).position(0));
		// Draws the grid plus all lit glows; any tail of the buffers left from earlier frames lies
		// past indexCount and is not read.
		gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_BYTE, ((Buffer)indexBuffer).position(0));
		// After drawing, the color array is disabled and the texture-coordinate array enabled,
		// whatever state they had on entry.
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
	
	/**
	 * Converts the glow's local indices to absolute vertex numbers by adding offset and writes
	 * them at slot indexCount. The largest result is 103, within the unsigned byte range GL reads.
	 */
	private void updateIndices(int i, int offset, int indexCount) {
		displayedPosition[i]=offset;
		displayedIndexSlot[i]=indexCount;
		byte sourceIndices[]=glowIndices[i];
		for (int j=0;j<sourceIndices.length;j++) {
			scratchIndices[j]=(byte) (sourceIndices[j]+offset);
		}
		((Buffer)indexBuffer).position(indexCount);
		indexBuffer.put(scratchIndices,0,sourceIndices.length);
	}
	
	/**
	 * Sets both color shorts of each opaque vertex in the shared static array, then copies the
	 * whole array, positions included, into vertexBuffer. It needs displayedPosition[i] already
	 * set by updateIndices, since a -1 there would give a negative position.
	 */
	private void updateColors(int i, float opacity) {
		int indices[]=glowOpaqueVertexIndices[i];
		short colorArray[]=glowVertices[i];
		byte colorByte=(byte)(opacity*255.0f);
		short color=(short)((colorByte<<8)|(colorByte&0xff));
		int count=indices.length;
		for (int j=0;j<count;j++) {
			int index=indices[j];
			colorArray[index*VERTEX_SHORT_SIZE+2]=color;
			colorArray[index*VERTEX_SHORT_SIZE+3]=color;
		}
		((Buffer)vertexBuffer).position(displayedPosition[i]*VERTEX_SHORT_SIZE);
		vertexBuffer.put(colorArray);
	}
}
