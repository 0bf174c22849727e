package com.welronix.ui.event;

import android.view.MotionEvent;

import com.welronix.ui.Node;
import com.welronix.ui.View;
import com.welronix.util.Point;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One touch event: its type (0 down, 1 up, 2 move, 3 cancel, as MotionEvent actions), its time,
 * and every touch active in it. Each finger keeps one Touch object from down to up.
 */
public class TouchEvent {
	private static boolean multitouchEnabled;
	/** Live touches by pointer id; only touched on the main thread. */
	private static final Hashtable active = new Hashtable();
	private static int primaryId = -1;

	private final int type;
	private final long timestamp;
	private final Touch[] touches;
	private final Touch[] changed;

	private TouchEvent(int type, long timestamp, Touch[] touches, Touch[] changed) {
		this.type = type;
		this.timestamp = timestamp;
		this.touches = touches;
		this.changed = changed;
	}

	public static void setMultitouchEnabled(boolean enabled) {
		multitouchEnabled = enabled;
	}

	/**
	 * Turns a MotionEvent into a TouchEvent, updating the persistent touches. Returns null for
	 * events that report nothing (another finger while multitouch is off). Main thread only.
	 */
	public static TouchEvent fromMotionEvent(MotionEvent e) {
		int action = e.getActionMasked();
		int index = e.getActionIndex();
		int id = e.getPointerId(index);
		int type;
		boolean single = true;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			active.clear();
			primaryId = id;
			// fall through
		case MotionEvent.ACTION_POINTER_DOWN:
			type = 0;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			type = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			type = 2;
			single = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			type = 3;
			single = false;
			break;
		default:
			return null;
		}
		if (single && !multitouchEnabled && id != primaryId)
			return null;
		Vector changed = new Vector();
		for (int i = 0; i < e.getPointerCount(); i++) {
			int pid = e.getPointerId(i);
			if (!multitouchEnabled && pid != primaryId)
				continue;
			Integer key = Integer.valueOf(pid);
			Touch t = (Touch) active.get(key);
			boolean isChanged = !single || i == index;
			if (t == null) {
				if (type != 0 || !isChanged)
					continue;
				t = new Touch();
				active.put(key, t);
			}
			if (isChanged) {
				t.state = type;
				t.location.set(e.getX(i), e.getY(i));
				changed.addElement(t);
			}
		}
		if (changed.isEmpty())
			return null;
		Touch[] all = new Touch[active.size()];
		int n = 0;
		// Pointer order, so a touch keeps its place in the array while it lives
		for (int i = 0; i < e.getPointerCount(); i++) {
			Touch t = (Touch) active.get(Integer.valueOf(e.getPointerId(i)));
			if (t != null && n < all.length)
				all[n++] = t;
		}
		if (type == 1 || type == 3) {
			for (int i = 0; i < changed.size(); i++)
				active.values().remove(changed.elementAt(i));
		}
		Touch[] c = new Touch[changed.size()];
		changed.copyInto(c);
		return new TouchEvent(type, e.getEventTime(), all, c);
	}

	/** The touches that changed in this event (the ones the scene routes). */
	public Touch[] getChangedTouches() {
		return changed;
	}

	/** Every touch active in this event, including the ones that did not change. */
	public Touch[] getTouches() {
		return touches;
	}

	public int getType() {
		return type;
	}

	/** Milliseconds. */
	public long getTimestamp() {
		return timestamp;
	}

	public static class Touch {
		private final Point.Float location = new Point.Float();
		private int state;
		private Node touchedNode;

		/** Screen (scene) pixels, y down. */
		public Point getLocation() {
			return location;
		}

		public Point.Float getLocationInView(View view, Point.Float out) {
			out.set(location.x, location.y);
			View.convertPoint(null, view, out, out);
			return out;
		}

		public Point getLocationInViewCopy(View view) {
			return getLocationInView(view, new Point.Float());
		}

		/** 0 began, 1 ended, 2 moved, 3 cancelled. */
		public int getState() {
			return state;
		}

		public Node getTouchedNode() {
			return touchedNode;
		}

		public void setTouchedNode(Node node) {
			touchedNode = node;
		}
	}
}
