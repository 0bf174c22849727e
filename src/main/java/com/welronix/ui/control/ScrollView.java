package com.welronix.ui.control;

import com.welronix.ui.View;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Rect;
import com.welronix.util.Size;

/**
 * A view showing part of a taller content, clipped to its rect; dragging a touch up or down
 * scrolls it. The content is the children, and reaches at least the content size. Scrolling
 * moves the children, so a child at content y sits at y minus the scroll offset.
 */
public class ScrollView extends View {
	private float contentHeight, scrollY, touchY, touchScrollY;
	private boolean dragging;
	private Rect.Float touchRect = new Rect.Float(0, 0, 0, 0);

	public ScrollView() {
		setClippingEnabled(true);
	}

	public void setContentSize(Size size) {
		contentHeight = ((Size.Int) size).height;
		scrollTo(scrollY);
	}

	/** Fits the content size to the children; the view keeps its own size. */
	public void sizeToFit() {
		contentHeight = childrenBottom();
		scrollTo(scrollY);
	}

	/** The bottom of the lowest child, in content coordinates. */
	private float childrenBottom() {
		float bottom = 0;
		Object[] children = getChildrenNodes().toArray();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof View) {
				View v = (View) children[i];
				bottom = Math.max(bottom, v.getRectYf() + v.getHeightf() * v.getScaleY());
			}
		}
		return bottom + scrollY;
	}

	float getScrollY() {
		return scrollY;
	}

	/** Scrolls so that content y is at the top, as far as the content allows. */
	void scrollTo(float y) {
		y = Math.max(0, Math.min(y, Math.max(contentHeight, childrenBottom()) - getHeightf()));
		float change = y - scrollY;
		scrollY = y;
		if (change != 0) {
			Object[] children = getChildrenNodes().toArray();
			for (int i = 0; i < children.length; i++)
				if (children[i] instanceof View)
					((View) children[i]).setY(((View) children[i]).getYf() - change);
		}
	}

	public void setRect(float x, float y, float width, float height) {
		super.setRect(x, y, width, height);
		setClipRect(0, 0, (int) width, (int) height);
	}

	/** Only the part inside the rect can be hit. */
	public View hitTest(float x, float y) {
		getTouchRect(touchRect);
		return touchRect.contains(x, y) ? super.hitTest(x, y) : null;
	}

	/** Drags scroll; touches are taken only when there is something to scroll. */
	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
		float y = touches[0].getLocation().getYf();
		if (event.getType() == 0) {
			dragging = Math.max(contentHeight, childrenBottom()) > getHeightf();
			touchY = y;
			touchScrollY = scrollY;
		} else if (dragging) {
			scrollTo(touchScrollY + touchY - y);
			if (event.getType() != 2) {
				dragging = false;
				return true;
			}
		}
		return dragging;
	}
}
