package com.welronix.ui;

import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

/**
 * The nested GL state changes of the frame being rendered. A push applies a state on top of
 * what is in effect; the matching pop puts back what was there. Main thread, render time only.
 */
public class OpenGLStateStack {
	/** The frame's base state, in effect where nothing is pushed. */
	private static final OpenGLState.Changer[] DEFAULTS = {
		new OpenGLState.BlendingChanger(true),
		new OpenGLState.BlendingModeChanger(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA),
		new OpenGLState.CullFacesChanger(false),
		new OpenGLState.LightingChanger(false),
		new OpenGLState.ScissorChanger(null, false, false),
		new OpenGLState.DepthMaskChanger(true),
		new OpenGLState.DepthTestChanger(false),
	};
	private final OpenGLState.Changer[] current = new OpenGLState.Changer[16];
	private final Stack frames = new Stack();

	public void push(GL10 gl, OpenGLState state) {
		OpenGLState.Changer[] list = state.getChanges();
		OpenGLState.Changer[] below = new OpenGLState.Changer[list.length];
		for (int i = 0; i < list.length; i++) {
			OpenGLState.Changer c = list[i];
			below[i] = current[c.name];
			c.prepare(below[i]);
			c.set(gl);
			current[c.name] = c;
		}
		frames.push(new OpenGLState.Changer[][] { list, below });
	}

	public void popState(GL10 gl) {
		OpenGLState.Changer[][] frame = (OpenGLState.Changer[][]) frames.pop();
		for (int i = frame[0].length - 1; i >= 0; i--) {
			int name = frame[0][i].name;
			current[name] = frame[1][i];
			(current[name] != null ? current[name] : defaultFor(name)).set(gl);
		}
	}

	OpenGLState.Changer getCurrent(int name) {
		return current[name];
	}

	/** Empties the stack and puts the base state into GL; at the start of each frame. */
	void reset(GL10 gl) {
		frames.clear();
		for (int i = 0; i < current.length; i++)
			current[i] = null;
		for (int i = 0; i < DEFAULTS.length; i++)
			DEFAULTS[i].set(gl);
	}

	private static OpenGLState.Changer defaultFor(int name) {
		for (int i = 0; i < DEFAULTS.length; i++)
			if (DEFAULTS[i].name == name)
				return DEFAULTS[i];
		throw new IllegalArgumentException("no state named " + name);
	}
}
