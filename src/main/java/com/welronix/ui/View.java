package com.welronix.ui;

import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * A 2-D rectangle in its parent's space (pixels, y down, origin top-left). The position is where
 * the anchor point (a fraction of the size) lies in the parent; scale and rotation (radians)
 * pivot about it. A new View covers the whole screen.
 * <p>
 * Every size and position setter goes through setRect (the int form when all values are whole,
 * which passes on to the float form), so subclasses that override setRect see every change.
 */
public class View extends AbstractRenderableNode {
	private static final FloatBuffer QUAD = floats(8), UNIT = floats(8);
	static {
		UNIT.put(new float[] { 0, 0, 1, 0, 0, 1, 1, 1 }).position(0);
	}

	private float x, y, width, height;
	private float anchorX, anchorY, scaleX = 1, scaleY = 1, rotation;
	RGBAColor backgroundColor;
	protected boolean interactionEnabled = true;
	boolean focusable;
	/** Explicit focus neighbours: left, right, up, down. */
	private View[] focusOverrides;
	private int padTop, padBottom, padLeft, padRight;
	private Rect.Int clipRect;
	private boolean clippingEnabled;
	private OpenGLState.ScissorChanger scissor;
	private OpenGLState clipState;

	public View() {
		if (Director.screenSize != null) {
			width = Director.screenSize.width;
			height = Director.screenSize.height;
		}
	}

	private static FloatBuffer floats(int n) {
		return ByteBuffer.allocateDirect(n * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	// ---- tree

	public Scene getScene() {
		for (View v = this; v != null; v = v.getSuperView())
			if (v instanceof Scene)
				return (Scene) v;
		return null;
	}

	public View getSuperView() {
		Node p = getParentNode();
		return p instanceof View ? (View) p : null;
	}

	public View getChildAt(int i) {
		return (View) super.getChildAt(i);
	}

	// ---- coordinates

	/** Maps a point in this view's own space to its parent's space, in place. */
	void toParent(float[] p) {
		float lx = (p[0] - anchorX * width) * scaleX, ly = (p[1] - anchorY * height) * scaleY;
		if (rotation != 0) {
			float c = (float) Math.cos(rotation), s = (float) Math.sin(rotation);
			float rx = lx * c - ly * s;
			ly = lx * s + ly * c;
			lx = rx;
		}
		p[0] = lx + x;
		p[1] = ly + y;
	}

	/** Maps a point in the parent's space to this view's own space, in place. */
	void fromParent(float[] p) {
		float dx = p[0] - x, dy = p[1] - y;
		if (rotation != 0) {
			float c = (float) Math.cos(rotation), s = (float) Math.sin(rotation);
			float rx = dx * c + dy * s;
			dy = -dx * s + dy * c;
			dx = rx;
		}
		p[0] = dx / scaleX + anchorX * width;
		p[1] = dy / scaleY + anchorY * height;
	}

	/**
	 * Converts p from the space of from's children to the space of to's children. A null view
	 * stands for the screen. Returns null when the two views are in different trees.
	 */
	static boolean convert(View from, View to, float[] p) {
		View fromRoot = null;
		for (View v = from; v != null; v = v.getSuperView()) {
			v.toParent(p);
			fromRoot = v;
		}
		if (to == null)
			return true;
		Vector chain = new Vector();
		for (View v = to; v != null; v = v.getSuperView())
			chain.addElement(v);
		if (from != null && chain.lastElement() != fromRoot)
			return false;
		for (int i = chain.size() - 1; i >= 0; i--)
			((View) chain.elementAt(i)).fromParent(p);
		return true;
	}

	/** Converts in (from's own space) into to's own space, writing out; null across trees. */
	public static Point convertPoint(View from, View to, Point in, Point out) {
		float[] p = { in.getXf(), in.getYf() };
		if (!convert(from, to, p))
			return null;
		out.set(p[0], p[1]);
		return out;
	}

	/** Converts a rect's corners from from's own space to to's; null across trees. */
	public static Rect convertRect(View from, View to, Rect in, Rect out) {
		float[] a = { in.getXf(), in.getYf() }, b = { in.getXf() + in.getWidthf(), in.getYf() + in.getHeightf() };
		if (!convert(from, to, a) || !convert(from, to, b))
			return null;
		out.set(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1]));
		return out;
	}

	// ---- geometry

	public int getX() { return (int) x; }
	public int getY() { return (int) y; }
	public float getXf() { return x; }
	public float getYf() { return y; }
	public int getWidth() { return (int) width; }
	public int getHeight() { return (int) height; }
	public float getWidthf() { return width; }
	public float getHeightf() { return height; }
	public float getRectXf() { return x - anchorX * width * scaleX; }
	public float getRectYf() { return y - anchorY * height * scaleY; }
	public int getRectX() { return (int) getRectXf(); }
	public float getScaleX() { return scaleX; }
	public float getScaleY() { return scaleY; }

	/** A copy of the position. */
	public Point getPosition() {
		return new Point.Float(x, y);
	}

	public Size getSize() {
		return new Size.Int(getWidth(), getHeight());
	}

	/** A new rect in the parent's space (unscaled size). */
	public Rect getRect() {
		return new Rect.Float(getRectXf(), getRectYf(), width, height);
	}

	public void getRect(Rect out) {
		out.set(getRectXf(), getRectYf(), width, height);
	}

	/** The rect grown by the click-area padding, in the parent's space. */
	public void getTouchRect(Rect out) {
		out.set(getRectXf() - padLeft, getRectYf() - padTop, width * scaleX + padLeft + padRight, height * scaleY + padTop + padBottom);
	}

	public void setRect(int x, int y, int width, int height) {
		setRect((float) x, (float) y, (float) width, (float) height);
	}

	public void setRect(float x, float y, float width, float height) {
		this.width = width;
		this.height = height;
		this.x = x + anchorX * width * scaleX;
		this.y = y + anchorY * height * scaleY;
	}

	public void setRect(Rect r) {
		applyRect(r.getXf(), r.getYf(), r.getWidthf(), r.getHeightf());
	}

	private void applyRect(float rx, float ry, float rw, float rh) {
		if (rx == (int) rx && ry == (int) ry && rw == (int) rw && rh == (int) rh)
			setRect((int) rx, (int) ry, (int) rw, (int) rh);
		else
			setRect(rx, ry, rw, rh);
	}

	/** Sets the size, keeping the position (the anchor point) where it is. */
	private void resize(float w, float h) {
		applyRect(x - anchorX * w * scaleX, y - anchorY * h * scaleY, w, h);
	}

	public void setPosition(float x, float y) {
		applyRect(x - anchorX * width * scaleX, y - anchorY * height * scaleY, width, height);
	}

	public void setPosition(int x, int y) {
		setPosition((float) x, (float) y);
	}

	public void setPosition(Point p) {
		setPosition(p.getXf(), p.getYf());
	}

	public void setX(int x) { setPosition((float) x, y); }
	public void setY(float y) { setPosition(x, y); }
	public void setY(int y) { setPosition(x, (float) y); }
	public void setWidth(float w) { resize(w, height); }
	public void setWidth(int w) { resize(w, height); }
	public void setHeight(int h) { resize(width, h); }

	public void setSize(int w, int h) {
		resize(w, h);
	}

	public void setSize(float w, float h) {
		resize(w, h);
	}

	public void setSize(Size s) {
		Size.Int si = (Size.Int) s;
		setSize(si.width, si.height);
	}

	/** Moves the anchor, keeping the rect where it is on screen. */
	public void setAnchorPoint(float ax, float ay) {
		x += (ax - anchorX) * width * scaleX;
		y += (ay - anchorY) * height * scaleY;
		anchorX = ax;
		anchorY = ay;
	}

	public void setScale(float s) {
		setScale(s, s);
	}

	public void setScale(float sx, float sy) {
		scaleX = sx;
		scaleY = sy;
	}

	/** Radians, about the anchor point. */
	public void setRotation(float radians) {
		rotation = radians;
	}

	// ---- appearance

	/** Fills the rect with the colour; null removes the fill. */
	public void setBackgroundColor(RGBAColor color) {
		backgroundColor = color;
	}

	public void setVisible(boolean v) {
		visible = v;
	}

	public boolean isVisible() {
		return visible;
	}

	/** The clip rect in this view's own space; used while clipping is enabled. */
	public void setClipRect(Rect r) {
		clipRect = r == null ? null : new Rect.Int(r);
	}

	public void setClipRect(int x, int y, int w, int h) {
		clipRect = new Rect.Int(x, y, w, h);
	}

	public Rect getClipRect() {
		return clipRect == null ? null : new Rect.Int(clipRect);
	}

	public void setClippingEnabled(boolean enabled) {
		clippingEnabled = enabled;
	}

	public boolean isClippingEnabled() {
		return clippingEnabled;
	}

	// ---- interaction

	public void setInteractionEnabled(boolean enabled) {
		interactionEnabled = enabled;
	}

	public boolean isInteractionEnabled() {
		return interactionEnabled;
	}

	/** Grows the touch rect by these many pixels on each side. */
	public void setClickAreaPadding(int top, int bottom, int left, int right) {
		padTop = top;
		padBottom = bottom;
		padLeft = left;
		padRight = right;
	}

	/**
	 * The topmost visible, interaction-enabled view under the point (in the parent's space):
	 * children are tried last to first, then this view's touch rect. Null when nothing is hit.
	 */
	public View hitTest(float px, float py) {
		if (!isVisible() || !isInteractionEnabled())
			return null;
		float[] p = { px, py };
		fromParent(p);
		Object[] list = childArray();
		for (int i = list.length - 1; i >= 0; i--) {
			if (list[i] instanceof View) {
				View hit = ((View) list[i]).hitTest(p[0], p[1]);
				if (hit != null)
					return hit;
			}
		}
		if (p[0] >= -padLeft / scaleX && p[1] >= -padTop / scaleY && p[0] < width + padRight / scaleX && p[1] < height + padBottom / scaleY)
			return this;
		return null;
	}

	// ---- focus

	public void setFocusable(boolean f) {
		focusable = f;
	}

	/** The view focus moves to from this one in direction (dx, dy), y down; this pins focus. */
	public void setNextFocusOverride(int dx, int dy, View target) {
		if (focusOverrides == null)
			focusOverrides = new View[4];
		focusOverrides[slot(dx, dy)] = target;
	}

	View getNextFocusOverride(int dx, int dy) {
		return focusOverrides == null ? null : focusOverrides[slot(dx, dy)];
	}

	private static int slot(int dx, int dy) {
		return dx < 0 ? 0 : dx > 0 ? 1 : dy < 0 ? 2 : 3;
	}

	boolean canTakeFocus() {
		return focusable && isVisible() && isInteractionEnabled();
	}

	/** The first focusable descendant, depth first, or null. */
	public View findFocusableChild() {
		Object[] list = childArray();
		for (int i = 0; i < list.length; i++) {
			if (list[i] instanceof View) {
				View v = (View) list[i];
				if (v.canTakeFocus())
					return v;
				if (v.isVisible() && v.isInteractionEnabled()) {
					v = v.findFocusableChild();
					if (v != null)
						return v;
				}
			}
		}
		return null;
	}

	/** Called when this view gains or loses the scene's focus. */
	protected void focusChanged(boolean focused) {
	}

	/** Called on every ancestor of a view that gained or lost focus. */
	protected void setFocusedNode(Node node, boolean focused) {
	}

	/** Asked before focus moves away from this view. */
	protected boolean canResignFocus() {
		return true;
	}

	/**
	 * The view among this one's focusable descendants (outside ignoreNode) nearest to
	 * currentFocus in the event's direction, or null. Focusable views count as a unit: their
	 * children are not searched.
	 */
	protected View nextFocus(TrackballEvent event, View currentFocus, Node ignoreNode) {
		float[] from = centreOnScreen(currentFocus);
		int[] d = direction(event);
		Vector candidates = new Vector();
		collectFocusable(ignoreNode, candidates);
		View best = null;
		float bestScore = 0;
		for (int i = 0; i < candidates.size(); i++) {
			View v = (View) candidates.elementAt(i);
			if (v == currentFocus)
				continue;
			float[] c = centreOnScreen(v);
			float along = (c[0] - from[0]) * d[0] + (c[1] - from[1]) * d[1];
			float across = Math.abs((c[0] - from[0]) * d[1]) + Math.abs((c[1] - from[1]) * d[0]);
			float score = along + 2 * across;
			if (along > 0 && (best == null || score < bestScore)) {
				best = v;
				bestScore = score;
			}
		}
		return best;
	}

	/** The event's direction as {dx, dy}: the sign of its larger motion component, the other 0. */
	static int[] direction(TrackballEvent e) {
		float x = e.getX(), y = e.getY();
		return Math.abs(x) >= Math.abs(y) ? new int[] { (int) Math.signum(x), 0 } : new int[] { 0, (int) Math.signum(y) };
	}

	private void collectFocusable(Node ignore, Vector out) {
		Object[] list = childArray();
		for (int i = 0; i < list.length; i++) {
			if (!(list[i] instanceof View) || list[i] == ignore)
				continue;
			View v = (View) list[i];
			if (v.canTakeFocus())
				out.addElement(v);
			else if (v.isVisible() && v.isInteractionEnabled())
				v.collectFocusable(ignore, out);
		}
	}

	private static float[] centreOnScreen(View v) {
		float[] p = { v.getWidthf() / 2, v.getHeightf() / 2 };
		convert(v, null, p);
		return p;
	}

	// ---- layout

	/** Fits the size to the children's bounding box (from this view's origin). */
	public void sizeToFit() {
		float w = 0, h = 0;
		Object[] list = childArray();
		for (int i = 0; i < list.length; i++) {
			if (list[i] instanceof View) {
				View v = (View) list[i];
				w = Math.max(w, v.getRectXf() + v.width * v.scaleX);
				h = Math.max(h, v.getRectYf() + v.height * v.scaleY);
			}
		}
		setSize(w, h);
	}

	/** Re-applies layout data; the default passes it on to the child views. */
	protected void layout() {
		Object[] list = childArray();
		for (int i = 0; i < list.length; i++)
			if (list[i] instanceof View)
				((View) list[i]).layout();
	}

	// ---- input hooks (true consumes)

	/** Dispatches on the event type to touchDown, touchUp, touchMove or touchCancel. */
	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
		switch (event.getType()) {
		case 0: return touchDown(touches, event);
		case 1: return touchUp(touches, event);
		case 2: return touchMove(touches, event);
		default: return touchCancel(touches, event);
		}
	}

	public boolean touchDown(TouchEvent.Touch[] touches, TouchEvent event) {
		boolean handled = false;
		for (int i = 0; i < touches.length; i++)
			handled |= touchDown(touches[i], event);
		return handled;
	}

	public boolean touchMove(TouchEvent.Touch[] touches, TouchEvent event) {
		boolean handled = false;
		for (int i = 0; i < touches.length; i++)
			handled |= touchMove(touches[i], event);
		return handled;
	}

	public boolean touchUp(TouchEvent.Touch[] touches, TouchEvent event) {
		boolean handled = false;
		for (int i = 0; i < touches.length; i++)
			handled |= touchUp(touches[i], event);
		return handled;
	}

	public boolean touchCancel(TouchEvent.Touch[] touches, TouchEvent event) {
		return false;
	}

	public boolean touchDown(TouchEvent.Touch touch, TouchEvent event) {
		return false;
	}

	public boolean touchMove(TouchEvent.Touch touch, TouchEvent event) {
		return false;
	}

	public boolean touchUp(TouchEvent.Touch touch, TouchEvent event) {
		return false;
	}

	/** On the focused view: press and release go to trackballClick/Unclick, moves move focus. */
	public boolean trackballEvent(TrackballEvent event) {
		switch (event.getType()) {
		case 0: return trackballClick(event);
		case 1: return trackballUnclick(event);
		case 3:
			Scene scene = getScene();
			return scene != null && scene.moveFocus(this, event);
		default: return false;
		}
	}

	public boolean trackballClick(TrackballEvent event) {
		return false;
	}

	public boolean trackballUnclick(TrackballEvent event) {
		return false;
	}

	public boolean keyEvent(KeyEvent event) {
		return false;
	}

	public boolean escapePressed(KeyEvent event) {
		return false;
	}

	public boolean menuPressed(KeyEvent event) {
		return false;
	}

	// ---- rendering

	/**
	 * Moves to the view's rect, then draws its background colour, its texture stretched over
	 * the rect, doRender and the children, with its own state and clipping pushed around them.
	 */
	public void render(GL10 gl) {
		if (!visible)
			return;
		gl.glPushMatrix();
		gl.glTranslatef(x, y, 0);
		if (rotation != 0)
			gl.glRotatef((float) Math.toDegrees(rotation), 0, 0, 1);
		if (scaleX != 1 || scaleY != 1)
			gl.glScalef(scaleX, scaleY, 1);
		gl.glTranslatef(-anchorX * width, -anchorY * height, 0);
		float saved = beginOpacity();
		pushState(gl);
		boolean clip = clippingEnabled && clipRect != null;
		if (clip)
			pushClip(gl);
		if (backgroundColor != null)
			fill(gl, backgroundColor, width, height);
		applyColor(gl);
		if (texture != null) {
			texture.bind();
			drawQuad(gl, width, height);
		}
		doRender(gl);
		if (texture != null)
			texture.unbind();
		lastUID = uid;
		renderChildren(gl);
		if (clip)
			Director.getStateStack().popState(gl);
		popState(gl);
		inheritedOpacity = saved;
		gl.glPopMatrix();
	}

	private void pushClip(GL10 gl) {
		if (clipState == null) {
			scissor = new OpenGLState.ScissorChanger(null, true, true);
			clipState = new OpenGLState(new OpenGLState.Changer[] { scissor });
		}
		Rect.Int screen = new Rect.Int();
		if (convertRect(this, null, clipRect, screen) != null)
			scissor.setRect(screen);
		Director.getStateStack().push(gl, clipState);
	}

	/** Fills (0,0)-(w,h) with the colour, times the inherited opacity. */
	private static void fill(GL10 gl, RGBAColor c, float w, float h) {
		float a = c.getAlpha() * inheritedOpacity;
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glColor4f(c.getRed() * a, c.getGreen() * a, c.getBlue() * a, a);
		drawQuad(gl, w, h);
		gl.glEnable(GL10.GL_TEXTURE_2D);
	}

	/** Draws (0,0)-(w,h) with texture coordinates 0..1. */
	private static void drawQuad(GL10 gl, float w, float h) {
		QUAD.put(0, 0).put(1, 0).put(2, w).put(3, 0).put(4, 0).put(5, h).put(6, w).put(7, h);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, QUAD);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, UNIT);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
