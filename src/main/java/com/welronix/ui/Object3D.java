package com.welronix.ui;

import javax.microedition.khronos.opengles.GL10;

/**
 * A 3-D node (y up) with a transform relative to its parent, an Object3D or a View3D. The
 * transform t (4x4, column-major, local to parent) is translation * rotation * scale, rebuilt
 * whenever one of them changes.
 */
public class Object3D extends AbstractRenderableNode {
	protected float[] t = new float[16];
	private final float[] rotation = new float[16];
	private float x, y, z, scaleX = 1, scaleY = 1, scaleZ = 1;
	private boolean dirty = true;

	public Object3D() {
		android.opengl.Matrix.setIdentityM(rotation, 0);
		recomputeTransformation();
	}

	/** Keeps t current for subclasses that read it between renders. */
	private void changed() {
		dirty = true;
		recomputeTransformation();
	}

	/** Rebuilds t from position, rotation and scale when they changed. */
	protected void recomputeTransformation() {
		if (!dirty)
			return;
		float[] s = { scaleX, scaleY, scaleZ };
		for (int c = 0; c < 3; c++)
			for (int r = 0; r < 4; r++)
				t[c * 4 + r] = rotation[c * 4 + r] * s[c];
		t[12] = x;
		t[13] = y;
		t[14] = z;
		t[15] = 1;
		dirty = false;
	}

	/** The View3D this node is drawn in, or null. */
	public View3D getView() {
		for (Node n = getParentNode(); n != null; n = n.getParentNode())
			if (n instanceof View3D)
				return (View3D) n;
		return null;
	}

	public void setPosition(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		changed();
	}

	public float getX() { return x; }
	public float getY() { return y; }
	public float getZ() { return z; }
	public void setX(float x) { setPosition(x, y, z); }
	public void setY(float y) { setPosition(x, y, z); }
	public void setZ(float z) { setPosition(x, y, z); }

	/** Moves by a vector in the parent's frame. */
	public void translateWorld(float dx, float dy, float dz) {
		setPosition(x + dx, y + dy, z + dz);
	}

	public void setScale(float s) {
		setScale(s, s, s);
	}

	public void setScale(float sx, float sy, float sz) {
		scaleX = sx;
		scaleY = sy;
		scaleZ = sz;
		changed();
	}

	public void setScaleX(float sx) { setScale(sx, scaleY, scaleZ); }
	public float getScaleX() { return scaleX; }
	public float getScaleY() { return scaleY; }
	public float getScaleZ() { return scaleZ; }

	/** Turns about the node's own x axis. */
	public void rotateX(float rad) { rotateRad(rad, 1, 0, 0); }
	public void rotateY(float rad) { rotateRad(rad, 0, 1, 0); }
	public void rotateZ(float rad) { rotateRad(rad, 0, 0, 1); }

	/** Turns about the parent's x axis. */
	public void rotateParentX(float rad) { rotateParent(rad, 1, 0, 0); }
	public void rotateParentY(float rad) { rotateParent(rad, 0, 1, 0); }
	public void rotateParentZ(float rad) { rotateParent(rad, 0, 0, 1); }

	/** Turns about a unit axis of the node's own frame. */
	public void rotateRad(float angle, float ax, float ay, float az) {
		float[] r = new float[16], out = new float[16];
		android.opengl.Matrix.setRotateM(r, 0, (float) Math.toDegrees(angle), ax, ay, az);
		GLUtils.multiply(rotation, r, out);
		System.arraycopy(out, 0, rotation, 0, 16);
		changed();
	}

	private void rotateParent(float angle, float ax, float ay, float az) {
		float[] r = new float[16], out = new float[16];
		android.opengl.Matrix.setRotateM(r, 0, (float) Math.toDegrees(angle), ax, ay, az);
		GLUtils.multiply(r, rotation, out);
		System.arraycopy(out, 0, rotation, 0, 16);
		changed();
	}

	/** Sets the rotation to angle about a unit axis. */
	public void setRotateRad(float angle, float ax, float ay, float az) {
		android.opengl.Matrix.setRotateM(rotation, 0, (float) Math.toDegrees(angle), ax, ay, az);
		changed();
	}

	/** Sets the rotation from a row-major 3x3 orientation (object to parent). */
	public void setRotationArbitrary(float[] m) {
		android.opengl.Matrix.setIdentityM(rotation, 0);
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++)
				rotation[c * 4 + r] = m[r * 3 + c];
		changed();
	}

	public void resetRotation() {
		android.opengl.Matrix.setIdentityM(rotation, 0);
		changed();
	}

	/**
	 * Multiplies t in, pushes the node's state, binds its texture, then draws doRender and the
	 * children in the node's tint; undoes it all after.
	 */
	public void render(GL10 gl) {
		if (!visible)
			return;
		gl.glPushMatrix();
		recomputeTransformation();
		gl.glMultMatrixf(t, 0);
		float saved = beginOpacity();
		pushState(gl);
		Texture2D tex = texture;
		if (tex != null) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			tex.bind();
		}
		applyColor(gl);
		doRender(gl);
		lastUID = uid;
		renderChildren(gl);
		if (tex != null)
			tex.unbind();
		gl.glColor4f(1, 1, 1, 1);
		popState(gl);
		inheritedOpacity = saved;
		gl.glPopMatrix();
	}
}
