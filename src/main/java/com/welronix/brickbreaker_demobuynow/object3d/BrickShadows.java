package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.Brick;
import com.welronix.brickbreaker_demobuynow.game.GameRoom;
import com.welronix.brickbreaker_demobuynow.game.PhysicsBrick;
import com.welronix.brickbreaker_demobuynow.game.physics.PhysicsObject;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;
import com.welronix.ui.OpenGLStateStack;
import com.welronix.util.RGBAColor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class BrickShadows extends Object3D {
   
   private static final int VERTEX_SIZE = 8; //size, in bytes, of a vertex in the vertex buffer (2 shorts for position, 4 bytes for color)
   private static final int VERTEX_SHORT_SIZE = 4; //size, in shorts, of a vertex in the vertex buffer
   private static final int COLOR_SHORT_OFFSET = 2; //offset of color bytes into the vertex
   
   private static final float gridOffsetX = -8f; //position of the lower corner of the grid (used to translate brick positions to grid indices and vice versa)
   private static final float gridOffsetZ = -16f;
   
   private static final float SHADOW_OUTSET_SIZE = 0.8f; //how far the shadows extend beyond the bricks
   /**
    * Coordinates keep 1/2048-unit precision. A value fits in a short only while its magnitude
    * stays below 32767/2048, about 16 units. setScale(1f/SCALE_FACTOR) in the constructor undoes
    * this factor.
    */
   private static final float SCALE_FACTOR = 2048f; //vertex coordinates are stored as shorts scaled by this factor
   
   private static final byte SHADOW_COLOR_A = 77;
   private static final byte SHADOW_COLOR_R = 0x00;
   private static final byte SHADOW_COLOR_G = 0x00;
   private static final byte SHADOW_COLOR_B = 0x00;
   
   private static final int INDICES_PER_SQUARE = 20; //number of vertex slots per grid square in computedIndices
   
   private ShortBuffer vertexBuffer;
   private ShortBuffer indexBuffer;
   
   private int vertexSize = 32; //size of vertex array in vertexes
   private short[] vertices = new short[vertexSize * VERTEX_SHORT_SIZE];
   private int vertexCount;
   private int indexCount;
   
   private short shadowColorRG = 0x0000;
   private short shadowColorBA = (short) (SHADOW_COLOR_B | (SHADOW_COLOR_A << 8));
   
   /**
    * With this blend the framebuffer gets src*dst + dst*(1-srcA). A premultiplied black shadow
    * with alpha a scales dst by 1-a, and the transparent edge vertices (all bytes 0) leave dst
    * unchanged.
    */
   private OpenGLState myState = new OpenGLState(new OpenGLState.Changer[] {
         new OpenGLState.BlendingModeChanger(GL10.GL_DST_COLOR, GL10.GL_ONE_MINUS_SRC_ALPHA)
   });
   
   private short[] indices = new short[100]; //indexes into the vertex buffer of all the shadows drawn
   
   private final int width;
   private final int depth;
   private final float gridSquareWidth;
   private final float gridSquareDepth;
   private final short[] computedIndices; //indexes below
   /*
    * Map of indices of vertexes so that we don't compute the same vertex multiple times.
    * computedIndices has (width)*(depth)*(INDICES_PER_SQUARE) entries: each grid square
    * has one entry per corner offset used by makeVertex.
    * computedIndices is an array of vertex index + 1 (so that 0 can mean unset)
    */
   
   private final boolean[] bottomBricks;//whether a visible brick with its bottom below -5.88 covers each grid square
   private final byte[] brickCounts; //number of visible bricks with their bottom below -3 covering each grid square
   
   /**
    * Geometry is rebuilt only on the next render, so several brick changes in one frame cost one
    * rebuild.
    */
   private boolean needReset;
   
   public BrickShadows (GameRoom gameRoom) {
      width = gameRoom.getLevel().getWidth();
      depth = gameRoom.getLevel().getDepth();
      // The grid spans 16 units in x from -8 and 13 units in z from -16. For example, width 8
      // gives 2-unit squares.
      gridSquareWidth = 16f/width;
      gridSquareDepth = 13f/depth;
      computedIndices = new short[width*depth*INDICES_PER_SQUARE];
      bottomBricks = new boolean[width*depth];
      brickCounts = new byte[width*depth];
      setupBricks(gameRoom);
      
      needReset = true;
      setShadowColor(gameRoom.getLevel().getTheme().getShadowColor());
      
      this.setScale(1f/SCALE_FACTOR);
      
      // Vertices are 2D (x, z). The quarter turn about X lays them in the horizontal plane, and
      // the -5.96 offset puts them just below the -5.88 bottom-brick threshold.
      this.rotateParentX((float) (Math.PI/2));
      this.setPosition(0f, -5.96f, 0f);
   }

   public void setShadowColor (RGBAColor color) {
      if (color != null) {
         setShadowColor(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
      }
   }
   
   public void setShadowColor (float red, float green, float blue, float alpha) {
      // Color is premultiplied by alpha to suit that blend. For example, red 1 and alpha 0.3 give
      // r = (byte)76.5 = 76 and a = 76. Inputs are expected in 0..1, because the byte cast does
      // not clamp.
      byte r = (byte) (red * alpha * 255);
      byte g = (byte) (green * alpha * 255);
      byte b = (byte) (blue * alpha * 255);
      byte a = (byte) (alpha * 255);
      // Each byte goes into the low or high half of a short. With native little-endian order they
      // land in memory as R, G, B, A, the order glColorPointer reads. A byte above 127 is
      // negative, but the cast to short drops the sign-extended bits.
      shadowColorRG = (short) ((r & 0xFF) | (g << 8));
      shadowColorBA = (short) ((b & 0xFF) | (a << 8));
      needReset = true;
   }
   
   private void setBrickVisible (PhysicsBrick brick, boolean visible) {
      // Edges are rounded to the nearest grid line. For example, with 2-unit squares, minX -4 and
      // maxX 0 give indices 2 and 3. Indices are not clamped, so the brick must lie inside the
      // grid.
      int minXIndex = (int) (0.5f + (brick.minX - gridOffsetX)/gridSquareWidth);
      int minZIndex = (int) (0.5f + (brick.minZ - gridOffsetZ)/gridSquareDepth);
      int maxXIndex = ((int) (0.5f + (brick.maxX - gridOffsetX)/gridSquareWidth)) - 1; //max coordinate is just outside the highest index
      int maxZIndex = ((int) (0.5f + (brick.maxZ - gridOffsetZ)/gridSquareDepth)) - 1;
      
      // bottomBricks is overwritten, not counted, so for overlapping bottom bricks the last call
      // decides the square.
      if (brick.minY < -5.88f) {
         for (int z = minZIndex; z <= maxZIndex; z++) {
            for (int x = minXIndex; x <= maxXIndex; x++) {
               bottomBricks[width*z + x] = visible;
            }
         }
      }
      // Counts are signed bytes. Each visible=true call must be matched by one visible=false call
      // for a square to return to 0.
      int inc = visible ? 1 : -1;
      for (int z = minZIndex; z <= maxZIndex; z++) {
         for (int x = minXIndex; x <= maxXIndex; x++) {
            brickCounts[width*z + x] += inc;
         }
      }
   }
   
   private void setupBricks (GameRoom gameRoom) {
      Vector allBricks = gameRoom.getBricks();
      int count = allBricks.size();
      float minY = -3f; //only bricks whose bottom is below this cast shadows
      for (int i = 0; i < count; i++) {
         PhysicsBrick brick = (PhysicsBrick) allBricks.elementAt(i);
         if (brick.minY < minY) {
            // Only these bricks get the listener, so brickCounts and bottomBricks never reflect
            // any other brick.
            brick.addListener(brickListener);
            if (!brick.isInvisible()) {
               setBrickVisible(brick, true);
            }
         }
      }
   }
   
   private Brick.Listener brickListener = new Brick.Listener() {
      
      @Override
      public void visibilityChanged (Brick brick) {
         setBrickVisible((PhysicsBrick) brick, !brick.isInvisible()); //make sure it exists in the shadows
         needReset = true;
      }
      
      @Override
      public void stateChanged (Brick brick) {
         //ignore
      }
      
      @Override
      public void broken (Brick brick) {
         setBrickVisible((PhysicsBrick) brick, false); //make sure it does not exist in the shadows
         needReset = true;
      }
      
      @Override
      public void hit (Brick brick, Vector3D collisionPoint, PhysicsObject hitObject) {
         //ignore
      }
      
      @Override
      public void damaged (Brick brick) {
         //ignore
      }

      @Override
      public void removed(Brick brick) {
         setBrickVisible((PhysicsBrick) brick, false);
         needReset = true;
      }
   };

   private void setupShadows() {
      // Both scans append to the same vertex and index arrays. These are copied to the direct
      // buffers only after both scans finish.
      scanHorizontal();
      scanVertical();

      if( vertexBuffer == null || vertexBuffer.capacity() < vertexCount*VERTEX_SIZE ) {
         vertexBuffer = ByteBuffer.allocateDirect(VERTEX_SIZE*vertexCount).order(ByteOrder.nativeOrder()).asShortBuffer();
      }
      // put writes from the buffer's current position, which doRender leaves at 0.
      vertexBuffer.put(vertices, 0, vertexCount*VERTEX_SHORT_SIZE);
      
      if( indexBuffer == null || indexBuffer.capacity() < indexCount) {
         indexBuffer = ByteBuffer.allocateDirect(indexCount*Short.SIZE/8).order(ByteOrder.nativeOrder()).asShortBuffer();
      }
      indexBuffer.put(indices, 0, indexCount);
      // Rewind so glDrawElements reads from the first index.
      indexBuffer.rewind();
   }

   private void reset() {
      // vertexCount restarts at 0, so a stale entry would point at a vertex that was rebuilt,
      // possibly with another color.
      Arrays.fill(computedIndices, (short) 0);
      indexCount = 0;
      vertexCount = 0;
      setupShadows();
      needReset =false;
   }
   
   /**
    * Each row z gets three passes. Front is the z+1 side, because makeVertex puts grid line z+1 at
    * startZ. Pass one shades the front edge of runs with no brick in front, pass two fills under
    * runs lacking a bottom brick, and pass three shades the back edge of runs with nothing behind.
    * A run ends at the first square that breaks the condition, so fills end at x-1.
    */
   private void scanHorizontal () {
      //begin horizontal creation
      for (int z = 0; z < depth; z++) { //scan shadows with an empty space in front of them
         int start = 0;
         boolean fillingShadow = false;
         boolean fillMiterLeft = false;
         for (int x = 0; x < width; x++) {
            boolean hasBrick = brickCounts[width*z + x] > 0;
            boolean noBrickInFront = hasBrick && (z+1 == depth|| brickCounts[(z+1)*width + x] == 0); //check out the one in front of it.
            // The state toggles only on a change, so each maximal run of matching squares yields
            // one fill.
            if ((hasBrick && noBrickInFront) != fillingShadow) {
               if (fillingShadow) {
                  //transistion from filling a shadow to not filling one.
                  fillingShadow = false;
                  // A miter swaps outset corner 0 or 3 for the inset corner 1 or 2, so the outset
                  // stops short of the neighboring row's square instead of covering it.
                  boolean fillMiterRight = z+1 < depth && brickCounts[(z+1)*width + x] > 0; //continuing shadow on the right side; put a miter in it
                  fillShadowHorizontal(start, x-1, z, true, fillMiterLeft, fillMiterRight);
                  if (z+1 == depth || brickCounts[(z+1)*width + x] == 0) { //make the shadow pull away on the right side, because there's nothing behind it
                     makeShadowStop(x-1, z, true);
                  }
               } else {
                  //transition to filling a shadow
                  if (x > 0 && (z+1 == depth || brickCounts[(z+1)*width + x-1] == 0)) { //make the shadow stick out on the left side; there's no shadow under it, and nothing behind it.
                     makeShadowStart(x, z, true);
                  }
                  fillingShadow = true;
                  start = x;
                  fillMiterLeft = x > 0 && z+1 < depth && brickCounts[(z+1)*width + x-1] > 0; //continuing shadow on the left side; put a miter in it (set for the next cycle)
               }
            }
         }
         if (fillingShadow) { //if it's still filling a shadow, finish it at the edge of the grid
            fillShadowHorizontal(start, width-1, z, true, fillMiterLeft, false);
         }
         //Now we're at the back edge of the bricks
         fillingShadow = false;
         for (int x = 0; x < width; x++) { //scan for bricks that have no bottom brick beneath them
            boolean hasBrick = brickCounts[width*z + x] > 0;
            boolean emptySpace = !bottomBricks[width*z + x];
            if ((hasBrick && emptySpace) != fillingShadow) {
               if (fillingShadow) { //add shadowlet
                  fillingShadow = false;
                  fillShadowHorizontalBody(start, x-1, z);
               } else {
                  fillingShadow = true;
                  start = x;
               }
            }
         }
         if (fillingShadow) {
            fillShadowHorizontalBody(start, width-1, z);
         }
         //Now we're at the first empty space in back of it
         fillingShadow = false;
         for (int x = 0; x < width; x++) { //scan shadows with an empty space behind them
            boolean hasBrick = brickCounts[width*z + x] > 0;
            boolean wholeRim = hasBrick && z > 0 && brickCounts[width*(z-1) + x] == 0; //check out the one behind it.
            if ((hasBrick && wholeRim) != fillingShadow) {
               if (fillingShadow) {
                  //transistion from filling a shadow to not filling one.
                  fillingShadow = false;
                  fillShadowHorizontal(start, x-1, z, false, fillMiterLeft, z > 0 && brickCounts[width*(z-1) + x] > 0); //continuing shadow on the right side; put a miter in it
                  // Reached only with z > 0, since fillingShadow is only set after wholeRim, which
                  // requires z > 0.
                  if (brickCounts[width*(z-1) + x] == 0) { //make the shadow pull away on the right side, because there's nothing behind it
                     makeShadowStop(x-1, z, false);
                  }
               } else {
                  //transition to filling a shadow
                  if (x > 0 && brickCounts[width*(z-1) + x-1] == 0) { //make the shadow stick out on the left side; there's nothing behind it.
                     makeShadowStart(x, z, false);
                  }
                  fillingShadow = true;
                  start = x;
                  fillMiterLeft = x > 0 && z > 0 && brickCounts[width*(z-1) + x-1] > 0; //continuing shadow on the left side; put a miter in it (set for the next cycle)
               }
            }
         }
         if (fillingShadow) { //if it's still filling a shadow, finish it at the edge of the grid
            fillShadowHorizontal(start, width-1, z, false, fillMiterLeft, false);
         }
      }
   }
   
   private void scanVertical () {
      // Both passes and all columns share this flag. It is always reassigned when a run starts,
      // before the fill that reads it.
      boolean fillMiterLeft = false;
      for (int x = 0; x < width; x++) {
         //check left side for shadow
         boolean fillingShadow = false;
         int start = 0;
         // Starting at depth skips the left pass for column 0, so the grid's left border never
         // gets a side shadow. The right pass is likewise skipped for the last column.
         for (int z = (x > 0 ? 0 : depth); z < depth; z++) { //only do this if there's a column to the left
            boolean hasBrick = brickCounts[width*z + x] > 0;
            boolean emptySpace = x > 0 && brickCounts[width*z + x-1] == 0;
            if ((hasBrick && emptySpace) != fillingShadow) {
               if (fillingShadow) {
                  //stopped filling shadow
                  fillingShadow = false;
                  boolean fillMiterRight = x > 0 && z+1 < depth && brickCounts[width*z + x-1] > 0; //continuing shadow on the left side; put a miter in it (for the next block)
                  fillShadowVertical(start, z-1, x, true, fillMiterLeft, fillMiterRight);
               } else {
                  fillingShadow = true;
                  start = z;
                  fillMiterLeft = x > 0 && z > 0 && brickCounts[width*(z-1) + x-1] > 0; //continuing shadow on the left side; put a miter in it (for the next block)
               }
            }
         }
         if (fillingShadow) { //make sure last part gets filled
            fillShadowVertical(start, depth-1, x, true, fillMiterLeft, false);
         }
         //check right side for shadow
         if (x + 1 < width) {
            fillingShadow = false;
            for (int z = 0; z < depth; z++) {
               boolean hasBrick = brickCounts[width*z + x] > 0;
               boolean emptySpace = brickCounts[width*z + x+1] == 0;
               if ((hasBrick && emptySpace) != fillingShadow) {
                  if (fillingShadow) {
                     //stopped filling shadow
                     fillingShadow = false;
                     boolean fillMiterRight = x+1 < width && z+1 < depth && brickCounts[width*z + x+1] > 0; //continuing shadow on the right side; put a miter in it (for the next block)
                     fillShadowVertical(start, z-1, x, false, fillMiterLeft, fillMiterRight);
                  } else {
                     fillingShadow = true;
                     start = z;
                     fillMiterLeft = x+1 < width && z > 0 && brickCounts[width*(z-1) + x+1] > 0; //continuing shadow on the right side; put a miter in it (for the next block)
                  }
               }
            }
            if (fillingShadow) { //make sure last part gets filled
               fillShadowVertical(start, depth-1, x, false, fillMiterLeft, false);
            }
         }
      }
   }
   
   /**
    * Emits two triangles, (a,b,c) and (c,b,d), over one strip. The shaded corners sit on the brick
    * edge and the outset corners are transparent, so the strip fades away from the edge.
    */
   private void fillShadowHorizontal (int startX, int endX, int z, boolean front, boolean miterLeft, boolean miterRight) {
      requestIndexSpace(6);
      if (front) {
         indices[indexCount] = makeVertex(startX, z, 5); //start
         if (miterLeft) {
            indices[indexCount+1] = makeVertex(startX, z, 1);
         } else {
            indices[indexCount+1] = makeVertex(startX, z, 0);
         }
         indices[indexCount+2] = makeVertex(endX, z, 6); //complete the first triangle
         indices[indexCount+3] = indices[indexCount+2]; //and re-use it for the next
         indices[indexCount+4] = indices[indexCount+1]; //finish the second triangle
         if (miterRight) {
            indices[indexCount+5] = makeVertex(endX, z, 2);
         } else {
            indices[indexCount+5] = makeVertex(endX, z, 3);
         }
      } else {
         if (miterLeft) {
            indices[indexCount] = makeVertex(startX, z, 17); //start
         } else {
            indices[indexCount] = makeVertex(startX, z, 16); //start
         }
         indices[indexCount+1] = makeVertex(startX, z, 13);
         if (miterRight) {
            indices[indexCount+2] = makeVertex(endX, z, 18); //complete the first triangle
         } else {
            indices[indexCount+2] = makeVertex(endX, z, 19);
         }
         indices[indexCount+3] = indices[indexCount+2]; //and re-use it for the next
         indices[indexCount+4] = indices[indexCount+1]; //finish the second triangle
         indices[indexCount+5] = makeVertex(endX, z, 14);
      }
      indexCount += 6;
   }
   
   /**
    * Spans the square between its back corners (13, 14) and front corners (5, 6). All four are
    * shaded, so this area is solid shadow.
    */
   private void fillShadowHorizontalBody (int startX, int endX, int z) {
      requestIndexSpace(6); //draw the complete rectangle this time
      indices[indexCount]   = makeVertex(startX, z, 13);
      indices[indexCount+1] = makeVertex(startX, z, 5);
      indices[indexCount+2] = makeVertex(endX, z, 14);
      indices[indexCount+3] = indices[indexCount+2]; //and re-use it for the next
      indices[indexCount+4] = indices[indexCount+1]; //finish the second triangle
      indices[indexCount+5] = makeVertex(endX, z, 6);
      indexCount += 6;
   }
   
   private void fillShadowVertical (int startZ, int endZ, int x, boolean left, boolean miterBack, boolean miterFront) {
      requestIndexSpace(6);
      if (left) {
         indices[indexCount] = makeVertex(x, startZ, 13); //start
         if (miterBack) {
            indices[indexCount+1] = makeVertex(x, startZ, 10);
         } else {
            indices[indexCount+1] = makeVertex(x, startZ, 12);
         }
         indices[indexCount+2] = makeVertex(x, endZ, 5); //complete the first triangle
         indices[indexCount+3] = indices[indexCount+2]; //and re-use it for the next
         indices[indexCount+4] = indices[indexCount+1]; //finish the second triangle
         if (miterFront) {
            indices[indexCount+5] = makeVertex(x, endZ, 8);
         } else {
            indices[indexCount+5] = makeVertex(x, endZ, 4);
         }
      } else {
         if (miterBack) {
            indices[indexCount] = makeVertex(x, startZ, 11); //start
         } else {
            indices[indexCount] = makeVertex(x, startZ, 15); //start
         }
         indices[indexCount+1] = makeVertex(x, startZ, 14);
         if (miterFront) {
            indices[indexCount+2] = makeVertex(x, endZ, 9); //complete the first triangle
         } else {
            indices[indexCount+2] = makeVertex(x, endZ, 7);
         }
         indices[indexCount+3] = indices[indexCount+2]; //and re-use it for the next
         indices[indexCount+4] = indices[indexCount+1]; //finish the second triangle
         indices[indexCount+5] = makeVertex(x, endZ, 6);
      }
      indexCount += 6;
   }
   
   /**
    * A single triangle that fades from the run's first corner into the outset beyond it.
    * makeShadowStop mirrors it at the run's last square.
    */
   private void makeShadowStart (int x, int z, boolean front) {
      requestIndexSpace(3);
      if (front) {
         indices[indexCount] = makeVertex(x, z, 0); //start
         indices[indexCount+1] = makeVertex(x, z, 5);
         indices[indexCount+2] = makeVertex(x, z, 4);
      } else {
         indices[indexCount] = makeVertex(x, z, 13); //start
         indices[indexCount+1] = makeVertex(x, z, 16);
         indices[indexCount+2] = makeVertex(x, z, 12);
      }
      indexCount += 3;
   }
   
   private void makeShadowStop (int x, int z, boolean front) {
      requestIndexSpace(3);
      if (front) {
         indices[indexCount] = makeVertex(x, z, 3);
         indices[indexCount+1] = makeVertex(x, z, 7);
         indices[indexCount+2] = makeVertex(x, z, 6);
      } else {
         indices[indexCount] = makeVertex(x, z, 14);
         indices[indexCount+1] = makeVertex(x, z, 15);
         indices[indexCount+2] = makeVertex(x, z, 19);
      }
      indexCount += 3;
   }
   
   /**
    * Corner offsets, with x0/x1 the square's left/right edges, zF its front edge (grid line z+1),
    * zB its back edge and o the outset: 0-3 lie on zF+o at x0, x0+o, x1-o, x1; 4-7 on zF at x0-o,
    * x0, x1, x1+o; 8 and 9 at (x0-o, zF-o) and (x1+o, zF-o); 10 and 11 at (x0-o, zB+o) and (x1+o,
    * zB+o); 12-15 on zB at x0-o, x0, x1, x1+o; 16-19 on zB-o at x0, x0+o, x1-o, x1. Only 5, 6, 13
    * and 14 carry the shadow color; all others are fully transparent, so the shadow fades out
    * toward the outset.
    */
   private short makeVertex (int gridX, int gridZ, int cornerOffset) {
      int indexIndex = (width*gridZ + gridX)*INDICES_PER_SQUARE + cornerOffset;
      short validIndex = computedIndices[indexIndex];
      // Stored values are index+1, so 0 means the slot was not built since the last reset. A
      // returned vertex keeps the color it was built with until the next reset.
      if (validIndex != 0) {
         return (short) (validIndex-1);
      }
      
      //time to create a new vertex
      if (vertexCount >= vertexSize) { //expand the vertex array
         short[] newVertices = new short[2*vertexSize*VERTEX_SHORT_SIZE];
         System.arraycopy(vertices, 0, newVertices, 0, vertexCount*VERTEX_SHORT_SIZE);
         vertices = newVertices;
         vertexSize *= 2;
      }
      float startX = gridOffsetX + gridX*gridSquareWidth;
      float startZ = gridOffsetZ + (gridZ+1)*gridSquareDepth;
      int vertexOffset = vertexCount*VERTEX_SHORT_SIZE;
      switch (cornerOffset) {
      case 0:
         vertices[vertexOffset+0] = (short) (startX*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ + SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      case 1:
         vertices[vertexOffset+0] = (short) ((startX + SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ + SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      case 2:
         vertices[vertexOffset+0] = (short) ((startX + gridSquareWidth - SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ + SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      case 3:
         vertices[vertexOffset+0] = (short) ((startX + gridSquareWidth)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ + SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      case 4:
         vertices[vertexOffset+0] = (short) ((startX - SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) (startZ*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      case 5:
         vertices[vertexOffset+0] = (short) (startX*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) (startZ*SCALE_FACTOR);
         vertices[vertexOffset+2] = shadowColorRG;
         vertices[vertexOffset+3] = shadowColorBA;
         break;
      case 6:
         vertices[vertexOffset+0] = (short) ((startX + gridSquareWidth)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) (startZ*SCALE_FACTOR);
         vertices[vertexOffset+2] = shadowColorRG;
         vertices[vertexOffset+3] = shadowColorBA;
         break;
      case 7:
         vertices[vertexOffset+0] = (short) ((startX + gridSquareWidth + SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) (startZ*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      case 8:
         vertices[vertexOffset+0] = (short) ((startX - SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ - SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      case 9:
         vertices[vertexOffset+0] = (short) ((startX + gridSquareWidth + SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ - SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      case 10:
         vertices[vertexOffset+0] = (short) ((startX - SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ - gridSquareDepth + SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      case 11:
         vertices[vertexOffset+0] = (short) ((startX + gridSquareWidth + SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ - gridSquareDepth + SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      case 12:
         vertices[vertexOffset+0] = (short) ((startX - SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ - gridSquareDepth)*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      case 13:
         vertices[vertexOffset+0] = (short) (startX*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ - gridSquareDepth)*SCALE_FACTOR);
         vertices[vertexOffset+2] = shadowColorRG;
         vertices[vertexOffset+3] = shadowColorBA;
         break;
      case 14:
         vertices[vertexOffset+0] = (short) ((startX + gridSquareWidth)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ - gridSquareDepth)*SCALE_FACTOR);
         vertices[vertexOffset+2] = shadowColorRG;
         vertices[vertexOffset+3] = shadowColorBA;
         break;
      case 15:
         vertices[vertexOffset+0] = (short) ((startX + gridSquareWidth + SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ - gridSquareDepth)*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      case 16:
         vertices[vertexOffset+0] = (short) (startX*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ - gridSquareDepth - SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      case 17:
         vertices[vertexOffset+0] = (short) ((startX + SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ - gridSquareDepth - SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      case 18:
         vertices[vertexOffset+0] = (short) ((startX + gridSquareWidth - SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ - gridSquareDepth - SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      case 19:
         vertices[vertexOffset+0] = (short) ((startX + gridSquareWidth)*SCALE_FACTOR);
         vertices[vertexOffset+1] = (short) ((startZ - gridSquareDepth - SHADOW_OUTSET_SIZE)*SCALE_FACTOR);
         vertices[vertexOffset+2] = 0;
         vertices[vertexOffset+3] = 0;
         break;
      }
      vertexCount++;
      // Indices are shorts drawn as GL_UNSIGNED_SHORT, and this entry is a short, so one reset can
      // hold at most 32767 vertices.
      computedIndices[indexIndex] = (short) vertexCount; //vertexCount is one after what it should be
      return (short) (vertexCount-1);
   }

   private void requestIndexSpace (int count) {
      // count is at most 6 and indices starts at 100, so one doubling always makes enough room.
      if (indices.length < indexCount+count) {
         short[] newIndices = new short[indices.length*2];
         System.arraycopy(indices, 0, newIndices, 0, indexCount);
         indices = newIndices;
      }
   }

   @Override
   protected void doRender(GL10 gl) {
      if (needReset) {
         reset();
      }
      // With no shadow-casting squares, nothing is drawn and the GL state is left untouched.
      if (indexCount == 0) {
         return; //nothing to draw!
      }
      OpenGLStateStack stateStack = Director.getStateStack();
      stateStack.push(gl, myState);
      
      gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
      gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      // The GL binding starts each pointer at the buffer's current position. Position 2 (in
      // shorts) is the 4-byte color offset, and the stride is 8 bytes. The vertex pointer is set
      // last so the position is left at 0 for the next refill.
      gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, VERTEX_SIZE, vertexBuffer.position(2));
      gl.glVertexPointer(2, GL10.GL_SHORT, VERTEX_SIZE, vertexBuffer.position(0));
      gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_SHORT, indexBuffer);
      gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
      gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
      
      // With a color array enabled, OpenGL ES 1.x leaves the current color undefined after
      // drawing, so it is reset to opaque white for later draws.
      gl.glColor4f(1f, 1f, 1f, 1f);
      stateStack.popState(gl);
   }

}
