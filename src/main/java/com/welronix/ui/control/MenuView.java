package com.welronix.ui.control;

import com.welronix.ui.View;
import com.welronix.util.Rect;

import java.util.Vector;

/**
 * Shows the top of a stack of menus. Each change calls menuWillDisappear on the menu leaving the
 * top, then menuWillAppear on the menu that takes it.
 */
public class MenuView extends View {
	private Vector stack = new Vector();

	/** Shows menu over the current one; null empties the stack. */
	public void pushMenu(Menu menu, boolean animated) {
		change(menu == null ? 0 : stack.size(), menu, animated);
	}

	/** Goes back to the menu under the top one. */
	public void popMenu(boolean animated) {
		change(stack.size() - 1, null, animated);
	}

	public void replaceMenu(Menu menu, boolean animated) {
		change(stack.size() - 1, menu, animated);
	}

	/** Makes menu (or nothing, for null) the whole stack. */
	public void setMenuStack(Menu menu, boolean animated) {
		change(0, menu, animated);
	}

	/** Keeps the bottom keep menus of the stack and puts menu (if any) on top of them. */
	private void change(int keep, Menu menu, boolean animated) {
		Menu old = getTopMenu();
		if (old != null) {
			old.menuWillDisappear(animated);
			old.removeFromParent();
		}
		stack.setSize(Math.max(0, keep));
		if (menu != null)
			stack.addElement(menu);
		Menu top = getTopMenu();
		if (top != null) {
			top.parent = this;
			addChild(top);
			top.menuWillAppear(animated);
		}
	}

	/** Its menus stay as big as the view. */
	public void setRect(float x, float y, float width, float height) {
		super.setRect(x, y, width, height);
		for (int i = 0; i < stack.size(); i++)
			((Menu) stack.elementAt(i)).setSize(width, height);
	}

	/** The live stack, bottom first. */
	public Vector getMenuStack() {
		return stack;
	}

	public Menu getTopMenu() {
		return stack.isEmpty() ? null : (Menu) stack.lastElement();
	}

	/** The visible part of the top menu's content (y is the scroll offset), in reuse if given. */
	public Rect getScrollPosition(Rect reuse) {
		Rect r = reuse != null ? reuse : new Rect.Int();
		Menu top = getTopMenu();
		r.set(0, top == null ? 0 : top.getScrollY(), getWidth(), getHeight());
		return r;
	}

	/** Scrolls the top menu so the rect's top is at the top of the view, as far as it can. */
	public void scrollToRect(Rect rect, boolean animated) {
		Menu top = getTopMenu();
		if (top != null)
			top.scrollTo(rect.getYf());
	}
}
