package com.welronix.ui.control;

import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.event.TrackballEvent;

import java.util.Vector;

/**
 * Pages horizontally through a row of pages: a drag moves the page position with the finger,
 * and on release it settles on the nearest page; the trackball moves a page left or right. Every
 * change of position goes to the scrollables as a fractional page number.
 */
public class ScrollController {
	public static interface Scrollable {
		public void setScrollLocation(float pageX, float pageY);
	}

	/** Pixels a delayed drag must move before it scrolls, so that taps stay taps. */
	private static final float DRAG_THRESHOLD = 10;
	/** How fast the position settles on the target page: the share of the way covered per second. */
	private static final float SETTLE_RATE = 10;

	private Vector scrollables = new Vector();
	private boolean horizontal, delays, tracking, dragging;
	private int pageCount = 1, targetPage;
	private float pageWidth = 1, currentPage, touchX;

	public void setAllowsHorizontalScrolling(boolean allows) {
		horizontal = allows;
	}

	/** Pages lie side by side only, so vertical scrolling never happens either way. */
	public void setAllowsVerticalScrolling(boolean allows) {
	}

	/** Whether a drag waits for the finger to move a little before scrolling. */
	public void setDelaysScrolling(boolean delays) {
		this.delays = delays;
	}

	public void setPageCountX(int count) {
		pageCount = count;
	}

	public void setPageWidth(float width) {
		pageWidth = width;
	}

	public void addScrollable(Scrollable scrollable) {
		scrollables.addElement(scrollable);
	}

	/** Sets the page to settle on; without animation the position jumps there. */
	public void setTargetPageX(int page, boolean animated) {
		targetPage = Math.max(0, Math.min(pageCount - 1, page));
		if (!animated)
			moveTo(targetPage);
	}

	public int getTargetPageX() {
		return targetPage;
	}

	/** The page nearest the current position. */
	public int getCurrentPageIndexX() {
		return Math.round(currentPage);
	}

	/** Moves the position without telling the scrollables. */
	public void setCurrentPageX(float page) {
		currentPage = page;
	}

	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
		float x = touches[0].getLocation().getXf();
		switch (event.getType()) {
		case 0:
			tracking = horizontal;
			dragging = tracking && !delays;
			touchX = x;
			return tracking;
		case 2:
			if (!tracking)
				return false;
			dragging |= Math.abs(x - touchX) >= DRAG_THRESHOLD;
			if (dragging) {
				// The position follows the finger from wherever it is now, so jumps made by the
				// scrollables (setCurrentPageX) hold during the drag.
				float page = Math.max(0, Math.min(pageCount - 1, currentPage + (touchX - x) / pageWidth));
				touchX = x;
				targetPage = Math.round(page);
				moveTo(page);
			}
			return true;
		case 1:
		default:
			abortDrag();
			return true;
		}
	}

	/** A trackball move left or right turns one page. */
	public boolean trackballEvent(TrackballEvent event) {
		if (event.getType() != 3 || event.getX() == 0 || !horizontal)
			return false;
		setTargetPageX(targetPage + (event.getX() > 0 ? 1 : -1), true);
		return true;
	}

	/** Forgets a drag under way; the position stays where it is. */
	public void abortDrag() {
		tracking = dragging = false;
	}

	/** Moves the position toward the target page unless a drag holds it. */
	public void update(float dt) {
		if (dragging || currentPage == targetPage)
			return;
		float step = (targetPage - currentPage) * Math.min(1, dt * SETTLE_RATE);
		moveTo(Math.abs(targetPage - currentPage - step) < 0.001f ? targetPage : currentPage + step);
	}

	private void moveTo(float page) {
		currentPage = page;
		Object[] list = scrollables.toArray();
		for (int i = 0; i < list.length; i++)
			((Scrollable) list[i]).setScrollLocation(page, 0);
	}
}
