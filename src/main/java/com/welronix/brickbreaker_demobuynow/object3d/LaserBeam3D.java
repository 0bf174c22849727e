/*
 * Renders a laser group as textured quads: one strip per beam from its start to its hit point,
 * plus one flash quad per distinct hit point. doRender() rebuilds the positions every frame
 * through updateVertices(), which writes the four beam quads first and then appends flash quads,
 * merging hits that lie close together into one larger flash. Texture coordinates are written once
 * in the constructor, because vertex slots never change meaning. The object removes itself from
 * its parent when the laser group reports that it has stopped.
 */
package com.welronix.brickbreaker_demobuynow.object3d;

import com.welronix.brickbreaker_demobuynow.game.LaserBeam;
import com.welronix.brickbreaker_demobuynow.game.LaserBeamGroup;
import com.welronix.brickbreaker_demobuynow.game.Paddle;
import com.welronix.brickbreaker_demobuynow.game.physics.Vector3D;
import com.welronix.system.Image;
import com.welronix.ui.Object3D;
import com.welronix.ui.Texture2D;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class LaserBeam3D extends Object3D implements LaserBeamGroup.Listener
{
	private static final float BEAM_TEX_TOP = 0.5f;
	private static final float BEAM_TEX_BOTTOM = 1.0f;
	private static final float BEAM_TEX_LEFT = 0.0f;
	private static final float BEAM_TEX_RIGHT = 1.0f;
	private static final float FLASH_TEX_TOP = 0.0f;
	private static final float FLASH_TEX_BOTTOM = 0.5f;
	private static final float FLASH_TEX_LEFT = 0.0f;
	private static final float FLASH_TEX_RIGHT = 1.0f;
	
	/**
	 * Hits closer than the square root of this, about 0.316 units, share one flash quad.
	 */
	private static final float MAX_SPOT_MERGE_DISTANCE_SQUARED = 0.1f;
	private static final float BEAM_WIDTH = 0.5f;
	private static final float FLASH_SIZE = 0.875f;
	private static final float FLASH_OBJECT_OFFSET = 0.1f;
	
	/**
	 * At most 32 vertices and 48 indices, which is small enough for the unsigned byte indices used
	 * in doRender().
	 */
	private static final int MAX_VERTEX_COUNT = 4 /* beams */ * 4 /* vertices per beam */ + 4 /* spots */ * 4 /* vertices per spot */;
	private static final int MAX_INDEX_COUNT = 4 /* beams */ * 6 /* indices per beam */ + 4 /* spots */ * 6 /* indices per spot */;
	private static final int VERTEX_FLOAT_SIZE = 3 /* position */ + 2 /* texture coord */;
	/**
	 * Byte stride of one interleaved vertex: 5 floats of 4 bytes each, so 20.
	 */
	private static final int VERTEX_SIZE = VERTEX_FLOAT_SIZE * 4;
	private static final int TEX_FLOAT_OFFSET = 3;
	
	/**
	 * Each quad is two triangles, (a, b, c) and (c, b, d), over four consecutive vertices. The
	 * table is fixed, and indexCount alone decides how many quads are drawn.
	 */
	private static final ByteBuffer INDEX_BUFFER = ByteBuffer.allocateDirect(MAX_INDEX_COUNT).order(ByteOrder.nativeOrder());
	static {
		INDEX_BUFFER.put(new byte[] {
			// Beam elements
			0, 1, 2, 2, 1, 3,
			4, 5, 6, 6, 5, 7,

			8, 9, 10, 10, 9, 11,
			12, 13, 14, 14, 13, 15,

			// Spot elements
			16, 17, 18, 18, 17, 19,
			20, 21, 22, 22, 21, 23,

			24, 25, 26, 26, 25, 27,
			28, 29, 30, 30, 29, 31
		});		
		((Buffer)INDEX_BUFFER).rewind();
	}
	
	/**
	 * These scratch vectors are static, so every instance shares them. updateSpotVertices() reads
	 * hit exactly as updateVertices() left it.
	 */
	private static final Vector3D start = new Vector3D();
	private static final Vector3D hit = new Vector3D();
	private static final Vector3D temp1 = new Vector3D();
	private static final Vector3D temp2 = new Vector3D();
	private static final Vector3D perp1 = new Vector3D();
	private static final Vector3D perp2 = new Vector3D();
	private static final Vector3D hitNormal = new Vector3D();
	
	private int vertexCount;
	private int indexCount;
	private float[] vertices;
	private FloatBuffer vertexBuffer;

	private LaserBeamGroup laser;
	/**
	 * Working copy of the group's beams. Merged entries are set to null here, which leaves the
	 * group's own array unchanged.
	 */
	private static final LaserBeam[] beams = new LaserBeam[4];
	private Paddle paddle;
	
	public LaserBeam3D(LaserBeamGroup boundLaser, Paddle paddle)
	{
		vertices = new float[MAX_VERTEX_COUNT * VERTEX_FLOAT_SIZE];
		vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		
		this.laser = boundLaser;
		this.paddle = paddle;
		laser.addListener(this);

		Image image = Image.getImage("paddle_laser_beampoint.ctx");
		texture = (Texture2D)image.getNativeObject();
		
		initializeTextureCoordinates();
	}

	private void initializeTextureCoordinates()
	{
		// Beam quads use the lower half of the texture (v from 0.5 to 1.0), with vertices 0 and 2
		// on the v = 1.0 row and vertices 1 and 3 on the v = 0.5 row.
		for (int i = 0; i < 4; i++)
		{
			int index = i * 4 * VERTEX_FLOAT_SIZE;
			
			vertices[index + TEX_FLOAT_OFFSET] = BEAM_TEX_LEFT;
			vertices[index + TEX_FLOAT_OFFSET + 1] = BEAM_TEX_BOTTOM;
			vertices[index + VERTEX_FLOAT_SIZE + TEX_FLOAT_OFFSET] = BEAM_TEX_LEFT;
			vertices[index + VERTEX_FLOAT_SIZE + TEX_FLOAT_OFFSET + 1] = BEAM_TEX_TOP;
			vertices[index + VERTEX_FLOAT_SIZE * 2 + TEX_FLOAT_OFFSET] = BEAM_TEX_RIGHT;
			vertices[index + VERTEX_FLOAT_SIZE * 2 + TEX_FLOAT_OFFSET + 1] = BEAM_TEX_BOTTOM;
			vertices[index + VERTEX_FLOAT_SIZE * 3 + TEX_FLOAT_OFFSET] = BEAM_TEX_RIGHT;
			vertices[index + VERTEX_FLOAT_SIZE * 3 + TEX_FLOAT_OFFSET + 1] = BEAM_TEX_TOP;
		}
		
		// Flash quads in slots 4 to 7 use the upper half of the same texture, with v from 0.0 to
		// 0.5.
		for (int i = 4; i < 4 + 4; i++)
		{
			int index = i * 4 * VERTEX_FLOAT_SIZE;
			
			vertices[index + TEX_FLOAT_OFFSET] = FLASH_TEX_LEFT;
			vertices[index + TEX_FLOAT_OFFSET + 1] = FLASH_TEX_TOP;
			vertices[index + VERTEX_FLOAT_SIZE + TEX_FLOAT_OFFSET] = FLASH_TEX_LEFT;
			vertices[index + VERTEX_FLOAT_SIZE + TEX_FLOAT_OFFSET + 1] = FLASH_TEX_BOTTOM;
			vertices[index + VERTEX_FLOAT_SIZE * 2 + TEX_FLOAT_OFFSET] = FLASH_TEX_RIGHT;
			vertices[index + VERTEX_FLOAT_SIZE * 2 + TEX_FLOAT_OFFSET + 1] = FLASH_TEX_TOP;
			vertices[index + VERTEX_FLOAT_SIZE * 3 + TEX_FLOAT_OFFSET] = FLASH_TEX_RIGHT;
			vertices[index + VERTEX_FLOAT_SIZE * 3 + TEX_FLOAT_OFFSET + 1] = FLASH_TEX_BOTTOM;
		}
	}
	
	@Override
	public void stopped(LaserBeamGroup laser)
	{
		removeFromParent();
	}
	
	private void updateVertices()
	{
		// The four beams always occupy the first 16 vertices and 24 indices
		vertexCount = 16;
		indexCount = 24;
		
		System.arraycopy(laser.beams, 0, beams, 0, beams.length);
		
		updateBeamVertices(0, beams[0]);
		updateBeamVertices(4, beams[1]);
		updateBeamVertices(8, beams[2]);
		updateBeamVertices(12, beams[3]);
		
		for (int i = 0; i < beams.length; i++)
		{
			if (beams[i] != null)
			{
				// Each remaining hit is compared with the later ones. Every later hit within range
				// is dropped from the copy and enlarges this flash; for example, three hits close
				// together give one flash 3 × 0.875 = 2.625 wide.
				int count = 1;
				beams[i].getHit(hit);
				
				for (int j = i + 1; j < beams.length; j++)
				{
					if (beams[j] != null)
					{
						beams[j].getHit(temp1);
						temp1.subtract(hit);
						
						if (temp1.getSquaredMagnitude() < MAX_SPOT_MERGE_DISTANCE_SQUARED)
						{
							beams[j] = null;
							count++;
						}
					}
				}
				
				// vertexCount is the next free slot, so flashes pack in right after the 16 beam
				// vertices. hit still holds beams[i]'s point here, because the inner loop wrote
				// only to temp1.
				updateSpotVertices(vertexCount, count * FLASH_SIZE, beams[i]);
			}
		}
	}
	
	/**
	 * Builds a strip 0.5 wide from start to hit. Its width runs along the normal of the plane
	 * through the beam and the paddle's position, so the strip faces the paddle.
	 */
	private void updateBeamVertices(int startVertex, LaserBeam laser)
	{
		laser.getStart(start);
		laser.getHit(hit);
		
		Vector3D.subtract(hit, start, temp1);
		Vector3D.subtract(paddle.currentState.position, start, temp2);
		Vector3D.cross(temp1, temp2, perp1);
		perp1.normalize();
		
		int index = startVertex * VERTEX_FLOAT_SIZE;
		
		// Vertex order is start-minus, start-plus, hit-minus, hit-plus, each offset 0.25 along
		// perp1, which matches the two triangles in the index table.
		vertices[index] = start.x - perp1.x * (BEAM_WIDTH / 2);
		vertices[index + 1] = start.y - perp1.y * (BEAM_WIDTH / 2);
		vertices[index + 2] = start.z - perp1.z * (BEAM_WIDTH / 2);
		
		vertices[index + VERTEX_FLOAT_SIZE] = start.x + perp1.x * (BEAM_WIDTH / 2);
		vertices[index + VERTEX_FLOAT_SIZE + 1] = start.y + perp1.y * (BEAM_WIDTH / 2);
		vertices[index + VERTEX_FLOAT_SIZE + 2] = start.z + perp1.z * (BEAM_WIDTH / 2);
		
		vertices[index + VERTEX_FLOAT_SIZE * 2] = hit.x - perp1.x * (BEAM_WIDTH / 2);
		vertices[index + VERTEX_FLOAT_SIZE * 2 + 1] = hit.y - perp1.y * (BEAM_WIDTH / 2);
		vertices[index + VERTEX_FLOAT_SIZE * 2 + 2] = hit.z - perp1.z * (BEAM_WIDTH / 2);
		
		vertices[index + VERTEX_FLOAT_SIZE * 3] = hit.x + perp1.x * (BEAM_WIDTH / 2);
		vertices[index + VERTEX_FLOAT_SIZE * 3 + 1] = hit.y + perp1.y * (BEAM_WIDTH / 2);
		vertices[index + VERTEX_FLOAT_SIZE * 3 + 2] = hit.z + perp1.z * (BEAM_WIDTH / 2);
	}
	
	/**
	 * Writes a square flash with sides of length size, centred on hit and pushed 0.1 out along the
	 * hit normal, then adds its 6 indices and 4 vertices to the counts.
	 */
	private void updateSpotVertices(int startVertex, float size, LaserBeam laser)
	{
		// Get two vectors perpendicular to the hit normal.
		laser.getHitNormal(hitNormal);
		// The reference vector must not be parallel to the normal, or the cross product would be
		// zero. So world up is used unless the normal's y is exactly 1 or -1, in which case the x
		// axis, signed by that y, is used instead.
		if (hitNormal.y != 1 && hitNormal.y != -1)
		{
			temp1.z = temp1.x = 0;
			temp1.y = 1;
		}
		else
		{
			temp1.z = temp1.y = 0;
			temp1.x = hitNormal.y;
		}
		Vector3D.cross(temp1, hitNormal, perp1);
		perp1.normalize();
		// perp1 and perp2 both lie in the plane of the hit surface and serve as the flash quad's
		// two edge directions.
		Vector3D.cross(hitNormal, perp1, perp2);
		
		int index = startVertex * VERTEX_FLOAT_SIZE;
		
		vertices[index]     = hit.x - (size / 2) * perp1.x + (size / 2) * perp2.x + hitNormal.x * FLASH_OBJECT_OFFSET;
		vertices[index + 1] = hit.y - (size / 2) * perp1.y + (size / 2) * perp2.y + hitNormal.y * FLASH_OBJECT_OFFSET;
		vertices[index + 2] = hit.z - (size / 2) * perp1.z + (size / 2) * perp2.z + hitNormal.z * FLASH_OBJECT_OFFSET;
		
		vertices[index + VERTEX_FLOAT_SIZE] = hit.x - (size / 2) * perp1.x - (size / 2) * perp2.x + hitNormal.x * FLASH_OBJECT_OFFSET;
		vertices[index + VERTEX_FLOAT_SIZE + 1] = hit.y - (size / 2) * perp1.y - (size / 2) * perp2.y + hitNormal.y * FLASH_OBJECT_OFFSET;
		vertices[index + VERTEX_FLOAT_SIZE + 2] = hit.z - (size / 2) * perp1.z - (size / 2) * perp2.z + hitNormal.z * FLASH_OBJECT_OFFSET;
		
		vertices[index + VERTEX_FLOAT_SIZE * 2] = hit.x + (size / 2) * perp1.x + (size / 2) * perp2.x + hitNormal.x * FLASH_OBJECT_OFFSET;
		vertices[index + VERTEX_FLOAT_SIZE * 2 + 1] = hit.y + (size / 2) * perp1.y + (size / 2) * perp2.y + hitNormal.y * FLASH_OBJECT_OFFSET;
		vertices[index + VERTEX_FLOAT_SIZE * 2 + 2] = hit.z + (size / 2) * perp1.z + (size / 2) * perp2.z + hitNormal.z * FLASH_OBJECT_OFFSET;
		
		vertices[index + VERTEX_FLOAT_SIZE * 3] = hit.x + (size / 2) * perp1.x - (size / 2) * perp2.x + hitNormal.x * FLASH_OBJECT_OFFSET;
		vertices[index + VERTEX_FLOAT_SIZE * 3 + 1] = hit.y + (size / 2) * perp1.y - (size / 2) * perp2.y + hitNormal.y * FLASH_OBJECT_OFFSET;
		vertices[index + VERTEX_FLOAT_SIZE * 3 + 2] = hit.z + (size / 2) * perp1.z - (size / 2) * perp2.z + hitNormal.z * FLASH_OBJECT_OFFSET;
		
		indexCount += 6;
		vertexCount += 4;
	}
	
	@Override
	public void doRender(GL10 gl)
	{
		updateVertices();
		
		// The whole array is uploaded each frame, but the drawn indices refer only to the first
		// vertexCount vertices.
		vertexBuffer.put(vertices);
		((Buffer)vertexBuffer).rewind();
		
		// Both pointers share one interleaved buffer with a 20-byte stride. Texture coordinates
		// start 3 floats in, and the position is reset to 0 before the vertex pointer is set.
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, VERTEX_SIZE, ((Buffer)vertexBuffer).position(TEX_FLOAT_OFFSET));
		gl.glVertexPointer(3, GL10.GL_FLOAT, VERTEX_SIZE, ((Buffer)vertexBuffer).position(0));
        
        gl.glDrawElements(GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_BYTE, INDEX_BUFFER);
	}
}
