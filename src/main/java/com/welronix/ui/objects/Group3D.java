package com.welronix.ui.objects;

import com.welronix.ui.Director;
import com.welronix.ui.Object3D;
import com.welronix.ui.OpenGLState;

import javax.microedition.khronos.opengles.GL10;

/**
 * A container of 3D nodes. A group made with an OpenGLState pushes it while its children render,
 * and pops it after.
 */
public class Group3D extends Object3D {
	private final OpenGLState state;

	public Group3D() {
		this(null);
	}

	public Group3D(OpenGLState state) {
		this.state = state;
	}

	protected void renderChildren(GL10 gl) {
		if (state == null) {
			super.renderChildren(gl);
			return;
		}
		Director.getStateStack().push(gl, state);
		super.renderChildren(gl);
		Director.getStateStack().popState(gl);
	}
}
