package com.welronix.ui.control;

import java.util.Vector;

/**
 * A button that shows one of several items; each click moves on to the next item (after the last
 * comes the first) and tells the listeners. It is as wide as its widest item.
 */
public class SelectorWidget extends Button {
	public static interface Listener {
		public void valueChanged(SelectorWidget selector, int selectedItemIndex);
	}

	private String[] items;
	private int selectedIndex;
	private Vector changeListeners = new Vector();

	public SelectorWidget(String[] items, String styleName, int selectedIndex) {
		super(styleName, true);
		this.items = items;
		float width = 0;
		for (int i = 0; i < items.length; i++) {
			setTitle(items[i]);
			sizeToFit();
			width = Math.max(width, getWidthf());
		}
		setWidth(width);
		this.selectedIndex = selectedIndex;
		setTitle(items[selectedIndex]);
	}

	public void addChangeListener(Listener listener) {
		changeListeners.addElement(listener);
	}

	public boolean click() {
		selectedIndex = (selectedIndex + 1) % items.length;
		setTitle(items[selectedIndex]);
		Object[] list = changeListeners.toArray();
		for (int i = 0; i < list.length; i++)
			((Listener) list[i]).valueChanged(this, selectedIndex);
		return true;
	}
}
