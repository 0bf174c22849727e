package com.welronix.ui;

import com.welronix.util.RGBAColor;

import javax.microedition.khronos.opengles.GL10;

/**
 * The common base of View and Object3D: texture, visibility, colour and opacity, the node's own
 * GL state, and batch ids.
 * <p>
 * Colours go to GL premultiplied, and opacity is inherited: a node draws with its own alpha
 * times the alpha of the nodes it is drawn inside.
 */
public abstract class AbstractRenderableNode extends Node {
	private static int nextUID = 1;
	/** The uid of the node rendered last; nodes that share a uid may skip repeated setup. */
	protected static int lastUID;
	/** The product of the opacities of the nodes being rendered around the current one. */
	static float inheritedOpacity = 1;

	public int uid = getUID();
	public Texture2D texture;
	public boolean visible = true;
	protected float red = 1, green = 1, blue = 1, alpha = 1;
	private OpenGLState state;

	/** A fresh unique id on every call. */
	public static synchronized int getUID() {
		return nextUID++;
	}

	/**
	 * Draws the node: skipped when invisible; pushes the node's own state, then draws doRender
	 * and the children.
	 */
	public void render(GL10 gl) {
		if (!visible)
			return;
		float saved = beginOpacity();
		pushState(gl);
		applyColor(gl);
		doRender(gl);
		lastUID = uid;
		renderChildren(gl);
		popState(gl);
		inheritedOpacity = saved;
	}

	/** Draws only the node's own content. */
	protected void doRender(GL10 gl) {
	}

	/** Renders the children in list order. */
	protected void renderChildren(GL10 gl) {
		Object[] list = childArray();
		for (int i = 0; i < list.length; i++)
			if (list[i] instanceof AbstractRenderableNode)
				((AbstractRenderableNode) list[i]).render(gl);
	}

	/** Multiplies this node's alpha into the inherited opacity; returns the old value to restore. */
	float beginOpacity() {
		float saved = inheritedOpacity;
		inheritedOpacity *= alpha;
		return saved;
	}

	/** Sets the GL colour to this node's tint, premultiplied by the inherited opacity. */
	void applyColor(GL10 gl) {
		float a = inheritedOpacity;
		gl.glColor4f(red * a, green * a, blue * a, a);
	}

	void pushState(GL10 gl) {
		if (state != null)
			Director.getStateStack().push(gl, state);
	}

	void popState(GL10 gl) {
		if (state != null)
			Director.getStateStack().popState(gl);
	}

	public void setOpacity(float opacity) {
		alpha = opacity;
	}

	public float getOpacity() {
		return alpha;
	}

	/**
	 * A tint; its alpha is the opacity. The parameters are double so that a view subclass may
	 * keep a private setColor(float, float, float, float) of its own (BrickPropertiesMenu does).
	 */
	public void setColor(double r, double g, double b, double a) {
		red = (float) r;
		green = (float) g;
		blue = (float) b;
		setOpacity((float) a);
	}

	public void setColor(RGBAColor c) {
		setColor(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
	}

	/** Adds (or replaces, by name) a change to the state pushed around this node. */
	public void addStateChange(OpenGLState.Changer change) {
		if (state == null)
			state = new OpenGLState();
		state.addStateChange(change);
	}

	public void removeStateChangeNamed(int name) {
		if (state != null)
			state.removeStateChangeNamed(name);
	}
}
