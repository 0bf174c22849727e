/*
 * A container view that takes focus as a whole and passes focus to one of its children when the
 * trackball is clicked. A decoration view is shown while it holds focus. While focus is already
 * inside it, trackball navigation is not passed to the base class.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TrackballEvent;

import javax.microedition.khronos.opengles.GL10;

public class ClickInFocusView extends View {

	private View focusDecoration;
	private View lastFocusedChild;
	
	public ClickInFocusView() {
		setFocusable(true);
	}
	
	public void setFocusDecoration(View focusDecoration) {
		this.focusDecoration = focusDecoration;
	}
	
	/**
	 * With clipping off, only translates to this view's position, renders the children and
	 * translates back.
	 */
	public void render(GL10 gl) {
		if (isClippingEnabled()) {
			super.render(gl);
			return;
		}
		if (!visible) {
			return;
		}

		float myX, myY;

		myX = getXf();
		myY = getYf();
		gl.glTranslatef(myX, myY, 0);

		lastUID = uid;

		renderChildren(gl);

		gl.glTranslatef(-myX, -myY, 0);

	}
	
	/**
	 * Prefers the remembered child if it is still inside this view and otherwise asks for a
	 * focusable child. The click is always consumed.
	 */
	public boolean trackballClick(TrackballEvent event) {
		if (lastFocusedChild != null && lastFocusedChild.isDescendentOf(this)) {
			getScene().setFocusedView(lastFocusedChild);
		} else {
			getScene().setFocusedView(findFocusableChild());
		}
		return true;
	}

	public boolean escapePressed(KeyEvent event) {
		return false;
	}

	/**
	 * setFocusDecoration must be called before focus changes, because the decoration is used
	 * without a null check.
	 */
	protected void focusChanged(boolean focused) {
		super.focusChanged(focused);
		focusDecoration.setVisible(focused);
	}
	
	/**
	 * Returns null instead of running the base search whenever the current focus is a descendant
	 * of this view.
	 */
	protected View nextFocus(TrackballEvent event, View currentFocus, Node ignoreNode) {
		if (currentFocus.isDescendentOf(this))
			return null;
		return super.nextFocus(event, currentFocus, ignoreNode);
	}

}
