package com.welronix.ui;

import com.welronix.util.Rect;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * An ordered set of named GL state changes, at most one per name, pushed and popped on the
 * Director's OpenGLStateStack. Names: 3 blending, 4 blend mode, 5 face culling, 6 lighting,
 * 7 scissor, 8 depth mask, 9 depth test.
 */
public class OpenGLState {
	private final Vector changes = new Vector();

	public OpenGLState() {
	}

	public OpenGLState(Changer[] changes) {
		for (int i = 0; i < changes.length; i++)
			addStateChange(changes[i]);
	}

	/** Adds the change, replacing one with the same name. */
	public void addStateChange(Changer change) {
		removeStateChangeNamed(change.name);
		changes.addElement(change);
	}

	public void removeStateChangeNamed(int name) {
		for (int i = changes.size() - 1; i >= 0; i--)
			if (((Changer) changes.elementAt(i)).name == name)
				changes.removeElementAt(i);
	}

	Changer[] getChanges() {
		Changer[] list = new Changer[changes.size()];
		changes.copyInto(list);
		return list;
	}

	/** One named piece of GL state and the value this change gives it. */
	public static abstract class Changer {
		final int name;

		protected Changer(int name) {
			this.name = name;
		}

		/** Called when pushed, with the change of this name that is in effect below it (or null). */
		void prepare(Changer below) {
		}

		/** Puts this change's value into GL. */
		abstract void set(GL10 gl);

		static void enable(GL10 gl, int cap, boolean on) {
			if (on)
				gl.glEnable(cap);
			else
				gl.glDisable(cap);
		}
	}

	public static class BlendingChanger extends Changer {
		private final boolean on;

		public BlendingChanger(boolean on) {
			super(3);
			this.on = on;
		}

		void set(GL10 gl) {
			enable(gl, GL10.GL_BLEND, on);
		}
	}

	public static class BlendingModeChanger extends Changer {
		private final int src, dst;

		public BlendingModeChanger(int src, int dst) {
			super(4);
			this.src = src;
			this.dst = dst;
		}

		void set(GL10 gl) {
			gl.glBlendFunc(src, dst);
		}
	}

	public static class CullFacesChanger extends Changer {
		private final boolean on;

		public CullFacesChanger(boolean on) {
			super(5);
			this.on = on;
		}

		void set(GL10 gl) {
			enable(gl, GL10.GL_CULL_FACE, on);
		}
	}

	public static class LightingChanger extends Changer {
		private final boolean on;

		public LightingChanger(boolean on) {
			super(6);
			this.on = on;
		}

		void set(GL10 gl) {
			enable(gl, GL10.GL_LIGHTING, on);
		}
	}

	public static class DepthMaskChanger extends Changer {
		private final boolean write;

		public DepthMaskChanger(boolean write) {
			super(8);
			this.write = write;
		}

		void set(GL10 gl) {
			gl.glDepthMask(write);
		}
	}

	public static class DepthTestChanger extends Changer {
		private final boolean on;

		public DepthTestChanger(boolean on) {
			super(9);
			this.on = on;
		}

		void set(GL10 gl) {
			enable(gl, GL10.GL_DEPTH_TEST, on);
		}
	}

	/**
	 * Scissoring to a rect in scene coordinates (y down). With intersect, the rect is cut down to
	 * the scissor already in effect.
	 */
	public static class ScissorChanger extends Changer {
		private final Rect.Int rect = new Rect.Int();
		private final Rect.Int effective = new Rect.Int();
		private final boolean enabled, intersect;

		public ScissorChanger(Rect.Int rect, boolean enabled, boolean intersect) {
			super(7);
			if (rect != null)
				setRect(rect);
			this.enabled = enabled;
			this.intersect = intersect;
		}

		public void setRect(Rect r) {
			rect.set(r.getXf(), r.getYf(), r.getWidthf(), r.getHeightf());
		}

		void prepare(Changer below) {
			effective.set(rect.x, rect.y, rect.w, rect.h);
			if (intersect && below != null && ((ScissorChanger) below).enabled) {
				Rect.Int b = ((ScissorChanger) below).effective;
				int x = Math.max(rect.x, b.x), y = Math.max(rect.y, b.y);
				int r = Math.min(rect.x + rect.w, b.x + b.w), bottom = Math.min(rect.y + rect.h, b.y + b.h);
				effective.set(x, y, Math.max(0, r - x), Math.max(0, bottom - y));
			}
		}

		void set(GL10 gl) {
			enable(gl, GL10.GL_SCISSOR_TEST, enabled);
			if (enabled)
				gl.glScissor(effective.x, Director.screenSize.height - effective.y - effective.h, effective.w, effective.h);
		}

		/** The scissor in effect on the stack, in scene coordinates; the whole screen when none. */
		public static void getCurrentScissorRect(OpenGLStateStack stack, Rect out) {
			ScissorChanger c = (ScissorChanger) stack.getCurrent(7);
			if (c != null && c.enabled)
				out.set(c.effective.x, c.effective.y, c.effective.w, c.effective.h);
			else
				out.set(0, 0, Director.screenSize.width, Director.screenSize.height);
		}
	}
}
