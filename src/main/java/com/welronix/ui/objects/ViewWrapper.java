package com.welronix.ui.objects;

import com.welronix.ui.Object3D;
import com.welronix.ui.View;

import javax.microedition.khronos.opengles.GL10;

/**
 * Places a 2D view in 3D: one unit is one view pixel before the wrapper's scale, and the view's y
 * axis (down on screen) is turned to point down in 3D, so a view anchored at (0.5, 0.5) and placed
 * at (0, 0) is centred on the wrapper's origin.
 */
public class ViewWrapper extends Object3D {
	private final View wrapped;

	public ViewWrapper(View wrapped) {
		this.wrapped = wrapped;
	}

	public View getWrappedView() {
		return wrapped;
	}

	/** The wrapped view's extent in the wrapper's units, y up: getMinY is its bottom edge. */
	public float getMinX() {
		return wrapped.getRectXf();
	}

	public float getMaxX() {
		return wrapped.getRectXf() + wrapped.getWidthf() * wrapped.getScaleX();
	}

	public float getMinY() {
		return -(wrapped.getRectYf() + wrapped.getHeightf() * wrapped.getScaleY());
	}

	public float getMaxY() {
		return -wrapped.getRectYf();
	}

	protected void doRender(GL10 gl) {
		gl.glScalef(1, -1, 1);
		wrapped.render(gl);
		gl.glScalef(1, -1, 1);
	}
}
