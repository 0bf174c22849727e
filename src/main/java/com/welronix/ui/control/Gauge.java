package com.welronix.ui.control;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.event.TouchEvent;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.Vector;

/**
 * A slider for a value from 0 to a maximum: a track filled from the left up to the value. Dragging
 * along it sets the value; a continuous gauge tells its listeners at every change, another only
 * when the drag ends. Style keys: "trackColor" (grey by default) and "fillColor" (white).
 */
public class Gauge extends Control {
	public static interface Listener {
		public void gaugeChanged(Gauge gauge);
	}

	private View fill = new View();
	private Vector listeners = new Vector();
	private double value, max = 1;
	private boolean continuous;
	private Point.Float touchPoint = new Point.Float();

	/** The gauge starts at the position with no size. */
	public Gauge(Point position, double value, String styleName) {
		LayoutDictionary style = Layout.getDefaultProperties().getChildDictionary(styleName, false);
		RGBAColor track = style.getColor("trackColor"), color = style.getColor("fillColor");
		setBackgroundColor(track != null ? track : RGBAColor.getGrayColor());
		fill.setBackgroundColor(color != null ? color : RGBAColor.getWhiteColor());
		fill.setInteractionEnabled(false);
		addChild(fill);
		this.value = value;
		setRect(position.getXf(), position.getYf(), 0, 0);
	}

	public void addListener(Listener listener) {
		listeners.addElement(listener);
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = Math.max(0, Math.min(max, value));
		layoutFill();
	}

	public void setMax(double max) {
		this.max = max;
		setValue(value);
	}

	public void setContinuous(boolean continuous) {
		this.continuous = continuous;
	}

	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent event) {
		int type = event.getType();
		if (type == 3)
			return true;
		touches[0].getLocationInView(this, touchPoint);
		setValue(getWidthf() > 0 ? touchPoint.x / getWidthf() * max : 0);
		if (continuous || type == 1) {
			Object[] list = listeners.toArray();
			for (int i = 0; i < list.length; i++)
				((Listener) list[i]).gaugeChanged(this);
		}
		return true;
	}

	public void setRect(float x, float y, float width, float height) {
		super.setRect(x, y, width, height);
		layoutFill();
	}

	private void layoutFill() {
		fill.setRect(0, 0, max > 0 ? (float) (getWidthf() * value / max) : 0, getHeightf());
	}
}
