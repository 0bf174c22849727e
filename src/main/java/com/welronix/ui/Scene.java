package com.welronix.ui;

import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.scene.SceneDelegate;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * The full-screen root of a tree shown by the Director. It owns the scene delegates (which see
 * input first and are updated every frame), the focused view, touch routing, and how the screen
 * is cleared: with clearBits, in the background colour, before the scene draws.
 * <p>
 * A style name selects a layout dictionary: "backgroundImage" (an image name, drawn full screen
 * as the texture, with no colour clear) and "backgroundColor".
 */
public class Scene extends View {
	/** The glClear mask used before the scene draws. */
	protected int clearBits = GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT;
	private final String styleName;
	private final Vector delegates = new Vector();
	private View focusedView;

	public Scene() {
		this(null);
	}

	public Scene(String styleName) {
		this.styleName = styleName;
		applyStyle();
	}

	private void applyStyle() {
		if (styleName == null)
			return;
		LayoutDictionary style = Layout.getDefaultProperties().getChildDictionary(styleName, true);
		Image image = style.getImage("backgroundImage");
		if (image != null) {
			texture = (Texture2D) image.getNativeObject();
			clearBits = GL10.GL_DEPTH_BUFFER_BIT;
		}
		if (style.get("backgroundColor") != null)
			setBackgroundColor(style.getColor("backgroundColor"));
	}

	/** Re-applies the style and the screen size, then lays out the children. */
	protected void layout() {
		setRect(0, 0, Director.screenSize.width, Director.screenSize.height);
		applyStyle();
		super.layout();
	}

	// ---- delegates and focus

	public void addDelegate(SceneDelegate delegate) {
		if (!delegates.contains(delegate))
			delegates.addElement(delegate);
	}

	public void removeDelegate(SceneDelegate delegate) {
		delegates.removeElement(delegate);
	}

	private SceneDelegate[] delegates() {
		SceneDelegate[] list = new SceneDelegate[delegates.size()];
		delegates.copyInto(list);
		return list;
	}

	/** Focuses the view (null focuses nothing), telling both views and their ancestors. */
	public void setFocusedView(View view) {
		View old = focusedView;
		if (old == view)
			return;
		focusedView = view;
		if (old != null) {
			old.focusChanged(false);
			for (View a = old.getSuperView(); a != null; a = a.getSuperView())
				a.setFocusedNode(old, false);
		}
		if (view != null) {
			view.focusChanged(true);
			for (View a = view.getSuperView(); a != null; a = a.getSuperView())
				a.setFocusedNode(view, true);
		}
	}

	public View getFocusedView() {
		return focusedView;
	}

	/**
	 * Moves focus from current in the event's direction: unless current refuses to resign, its
	 * explicit override wins, else current and then each ancestor is asked for nextFocus.
	 */
	boolean moveFocus(View current, TrackballEvent event) {
		if (!current.canResignFocus())
			return true;
		int[] d = direction(event);
		if (d[0] == 0 && d[1] == 0)
			return false;
		View target = current.getNextFocusOverride(d[0], d[1]);
		Node from = null;
		for (View c = current; target == null && c != null; from = c, c = c.getSuperView())
			target = c.nextFocus(event, current, from);
		if (target == null)
			return false;
		setFocusedView(target);
		return true;
	}

	// ---- lifecycle hooks

	/** The scene starts becoming current; animated when a transition shows it. */
	public void sceneWillAppear(boolean animated) {
	}

	/** The scene is current, once for every sceneWillAppear. */
	public void sceneDidAppear(boolean animated) {
	}

	public void sceneWillDisappear(boolean animated) {
	}

	public void sceneDidDisappear(boolean animated) {
	}

	/** The application is pausing while this scene is current. */
	public void pause() {
	}

	public void resume() {
	}

	/** What the back key does when nothing handled it: pops this scene. */
	protected boolean popScene() {
		Director.popScene();
		return true;
	}

	// ---- updates

	/** Updates the delegates, then the actions and children. */
	public void update(float dt) {
		SceneDelegate[] list = delegates();
		for (int i = 0; i < list.length; i++)
			if (delegates.contains(list[i]))
				list[i].update(this, dt);
		super.update(dt);
	}

	// ---- input

	/** False to ignore the event; by default while interaction is disabled. */
	protected boolean shouldProcessTouchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
		return isInteractionEnabled();
	}

	/** Forgets captured nodes that are no longer in this scene. */
	protected void processRemovedTouchedNodes(TouchEvent.Touch[] touches, TouchEvent event) {
		for (int i = 0; i < touches.length; i++) {
			Node node = touches[i].getTouchedNode();
			if (node != null && !node.isDescendentOf(this))
				touches[i].setTouchedNode(null);
		}
	}

	/**
	 * The scene's entry for touches that changed. Delegates see them first; a new touch is
	 * captured by the view hit under it, and each captured view gets its own touches, passed up
	 * to its ancestors until one consumes them.
	 */
	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
		if (!shouldProcessTouchEvent(touches, event))
			return false;
		processRemovedTouchedNodes(touches, event);
		SceneDelegate[] list = delegates();
		for (int i = 0; i < list.length; i++) {
			if (list[i].touchEvent(this, touches, event))
				return true;
			if (event.getType() == 0 && list[i].touchDown(this, touches, event))
				return true;
		}
		if (event.getType() == 0) {
			for (int i = 0; i < touches.length; i++) {
				if (touches[i].getTouchedNode() == null)
					touches[i].setTouchedNode(hitTest(touches[i].getLocation().getXf(), touches[i].getLocation().getYf()));
			}
		}
		boolean handled = false;
		Vector done = new Vector();
		for (int i = 0; i < touches.length; i++) {
			Node node = touches[i].getTouchedNode();
			if (node == null || done.contains(node) || !node.isDescendentOf(this))
				continue;
			done.addElement(node);
			Vector group = new Vector();
			for (int j = i; j < touches.length; j++)
				if (touches[j].getTouchedNode() == node)
					group.addElement(touches[j]);
			TouchEvent.Touch[] mine = new TouchEvent.Touch[group.size()];
			group.copyInto(mine);
			handled |= dispatchTouches(node, mine, event);
		}
		return handled;
	}

	private boolean dispatchTouches(Node node, TouchEvent.Touch[] touches, TouchEvent event) {
		for (Node n = node; n != null; n = n.getParentNode()) {
			if (n == this)
				return super.touchEvent(touches, event);
			if (n instanceof View && ((View) n).touchEvent(touches, event))
				return true;
		}
		return false;
	}

	/**
	 * The scene's key entry: delegates first; the back key then runs the escape chain, the menu
	 * key goes to menuPressed, and other keys go up from the focused view.
	 */
	public boolean keyEvent(KeyEvent event) {
		SceneDelegate[] list = delegates();
		for (int i = 0; i < list.length; i++)
			if (list[i].keyEvent(this, event))
				return true;
		if (event.isEscape())
			return escape(event);
		if (event.isMenu())
			return menuPressed(event);
		for (View v = focusedView; v != null && v != this; v = v.getSuperView())
			if (v.keyEvent(event))
				return true;
		return false;
	}

	/**
	 * Delegates' escapePressed, the focused view and its ancestors, the scene's own
	 * escapePressed, delegates' unhandledEscapePressed, and last popScene().
	 */
	private boolean escape(KeyEvent event) {
		SceneDelegate[] list = delegates();
		for (int i = 0; i < list.length; i++)
			if (list[i].escapePressed(this, event))
				return true;
		for (View v = focusedView; v != null && v != this; v = v.getSuperView())
			if (v.escapePressed(event))
				return true;
		if (escapePressed(event))
			return true;
		list = delegates();
		for (int i = 0; i < list.length; i++)
			if (list[i].unhandledEscapePressed(this, event))
				return true;
		return popScene();
	}

	/**
	 * The scene's trackball entry: delegates first, then the focused view. With nothing
	 * focused, a move focuses the first focusable view.
	 */
	public boolean trackballEvent(TrackballEvent event) {
		SceneDelegate[] list = delegates();
		for (int i = 0; i < list.length; i++)
			if (list[i].trackballEvent(this, event))
				return true;
		if (focusedView != null && focusedView != this)
			return focusedView.trackballEvent(event);
		if (event.getType() == 3) {
			View first = findFocusableChild();
			if (first != null) {
				setFocusedView(first);
				return true;
			}
		}
		return false;
	}

	// ---- rendering

	/** Clears with clearBits in the background colour, then draws the scene. */
	public void render(GL10 gl) {
		if (clearBits != 0) {
			if (backgroundColor != null)
				gl.glClearColor(backgroundColor.getRed(), backgroundColor.getGreen(), backgroundColor.getBlue(), backgroundColor.getAlpha());
			else
				gl.glClearColor(0, 0, 0, 1);
			gl.glClear(clearBits);
		}
		super.render(gl);
	}
}
