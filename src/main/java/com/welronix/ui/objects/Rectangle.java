package com.welronix.ui.objects;

import com.welronix.ui.Object3D;

import javax.microedition.khronos.opengles.GL10;

/**
 * A flat width x height quad in the XY plane, centred on the origin and facing +Z, with the whole
 * texture stretched over it (image top at +Y).
 */
public class Rectangle extends Object3D {
	private static final float[] TEX_COORDS = { 0, 1, 1, 1, 0, 0, 1, 0 };

	private final float width, height;
	private final boolean reversed;
	private Model.Mesh mesh;

	public Rectangle(float width, float height) {
		this(width, height, false);
	}

	/**
	 * @param reversed true for a quad facing -Z instead: it is mirrored in x, so its image reads
	 *                 the right way round from that side.
	 */
	public Rectangle(float width, float height, boolean reversed) {
		this.width = width;
		this.height = height;
		this.reversed = reversed;
		setAnchorPoint(0, 0, 0);
	}

	/**
	 * Chooses the point of the quad that sits at the node's origin, from -0.5 to 0.5 of its size
	 * along each axis: (-0.5, 0.5, 0) puts the top-left corner there. A flat quad has no depth, so z
	 * moves nothing.
	 */
	public void setAnchorPoint(float ax, float ay, float az) {
		float s = reversed ? -1 : 1;
		float left = s * (-0.5f - ax) * width, right = s * (0.5f - ax) * width;
		float bottom = (-0.5f - ay) * height, top = (0.5f - ay) * height;
		float[] vertices = { left, bottom, 0, right, bottom, 0, left, top, 0, right, top, 0 };
		float[] normals = { 0, 0, s, 0, 0, s, 0, 0, s, 0, 0, s };
		mesh = new Model.Mesh(vertices, normals, TEX_COORDS, null, GL10.GL_TRIANGLE_STRIP);
	}

	protected void doRender(GL10 gl) {
		mesh.draw(gl, mesh.texCoordBuffer);
	}
}
