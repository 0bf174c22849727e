package com.welronix.ui;

import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;

/**
 * A view that draws its Object3D children through a perspective camera into a viewport over its
 * rect. Its default state turns depth testing (9) and face culling (5) on and blending (3) off.
 * <p>
 * With a relative camera target the target is a direction from the camera location; with an
 * absolute one it is a point, and the camera location is an offset from it.
 */
public class View3D extends View {
	private float fieldOfView = 60, near = 1, far = 1000;
	private final float[] location = { 0, 0, 1 }, target = { 0, 0, -1 }, up = { 0, 1, 0 };
	private boolean relativeTarget = true;
	private float[] light;
	private final float[] modelView = new float[16], projection = new float[16];
	private int[] viewport;
	private boolean alwaysResetViewport;

	public View3D() {
		addStateChange(new OpenGLState.DepthTestChanger(true));
		addStateChange(new OpenGLState.BlendingChanger(false));
		addStateChange(new OpenGLState.CullFacesChanger(true));
	}

	/** Vertical field of view in degrees. */
	public float getFieldOfViewAngle() { return fieldOfView; }
	public void setFieldOfViewAngle(float degrees) { fieldOfView = degrees; }
	public void setNearClippingPlane(float d) { near = d; }
	public float getFarClippingPlane() { return far; }
	public void setFarClippingPlane(float d) { far = d; }

	public void setCameraLocation(float x, float y, float z) {
		location[0] = x;
		location[1] = y;
		location[2] = z;
	}

	/** Places the camera at distance r from the target; theta = phi = pi/2 is in front on +z. */
	public void setCameraLocationSpherical(float r, float theta, float phi) {
		float s = (float) Math.sin(phi);
		setCameraLocation(r * s * (float) Math.cos(theta), r * (float) Math.cos(phi), r * s * (float) Math.sin(theta));
	}

	public void setCameraTarget(float x, float y, float z, boolean relative) {
		target[0] = x;
		target[1] = y;
		target[2] = z;
		relativeTarget = relative;
	}

	public void setUp(float x, float y, float z) {
		up[0] = x;
		up[1] = y;
		up[2] = z;
	}

	/** Light 0's position in world space; directional (w = 0) when directional is true. */
	public void setLightLocation(float x, float y, float z, boolean directional) {
		light = new float[] { x, y, z, directional ? 0 : 1 };
	}

	public float getCameraLocationX() { return location[0]; }
	public float getCameraLocationY() { return location[1]; }
	public float getCameraLocationZ() { return location[2]; }
	public float getCameraTargetX() { return target[0]; }
	public float getCameraTargetY() { return target[1]; }
	public float getCameraTargetZ() { return target[2]; }

	/** The camera's look-at matrix, column-major. */
	public float[] getModelView() {
		float[] eye = new float[3], centre = new float[3];
		for (int i = 0; i < 3; i++) {
			eye[i] = relativeTarget ? location[i] : target[i] + location[i];
			centre[i] = relativeTarget ? location[i] + target[i] : target[i];
		}
		Matrix.setLookAtM(modelView, 0, eye[0], eye[1], eye[2], centre[0], centre[1], centre[2], up[0], up[1], up[2]);
		return modelView;
	}

	/** The perspective matrix over the view's rect, column-major. */
	public float[] getProjection() {
		Matrix.perspectiveM(projection, 0, fieldOfView, getHeightf() == 0 ? 1 : getWidthf() / getHeightf(), near, far);
		return projection;
	}

	/** Recomputes the cached screen viewport at the next render. */
	public void resetViewport() {
		viewport = null;
	}

	public void setAlwaysResetViewport(boolean always) {
		alwaysResetViewport = always;
	}

	/** Sets up viewport, projection and camera, then draws the children; restores 2-D after. */
	public void render(GL10 gl) {
		if (!visible)
			return;
		if (viewport == null || alwaysResetViewport) {
			float[] a = { 0, 0 }, b = { getWidthf(), getHeightf() };
			convert(this, null, a);
			convert(this, null, b);
			viewport = new int[] { Math.round(a[0]), Math.round(Director.screenSize.height - b[1]), Math.round(b[0] - a[0]), Math.round(b[1] - a[1]) };
		}
		gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadMatrixf(getProjection(), 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadMatrixf(getModelView(), 0);
		if (light != null)
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, light, 0);
		float saved = beginOpacity();
		pushState(gl);
		applyColor(gl);
		doRender(gl);
		lastUID = uid;
		renderChildren(gl);
		popState(gl);
		inheritedOpacity = saved;
		gl.glColor4f(1, 1, 1, 1);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glViewport(0, 0, Director.screenSize.width, Director.screenSize.height);
	}
}
