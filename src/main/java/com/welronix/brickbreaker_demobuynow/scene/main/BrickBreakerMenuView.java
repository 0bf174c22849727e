package com.welronix.brickbreaker_demobuynow.scene.main;

import com.welronix.ui.View;
import com.welronix.ui.event.KeyEvent;
import com.welronix.util.Point;

/**
 * Base for menus on the MenuManager stack. Every lifecycle hook does nothing by default.
 */
public abstract class BrickBreakerMenuView extends View {
	protected MenuManager manager;
	
	public BrickBreakerMenuView(MenuManager manager) {
		this.manager = manager;
	}

	/**
	 * Lets a menu view handle an escape press itself.
	 * 
	 * @param kevt The escape keyboard event that occurred
	 * @return true if the event was handled; false by default
	 */
	public boolean escapePressed(KeyEvent kevt) {
		return false;
	}

	public void menuWillAppear(boolean animated) {}
	public void menuDidAppear(boolean animated) {}

	public void menuWillDisappear(boolean animated) {}
	public void menuDidDisappear(boolean animated) {}

	public void sceneWillAppear(boolean animated) {}
	public void sceneDidAppear(boolean animated) {}

	/**
	 * A non-null title image is shown instead of the text title.
	 */
	public String getTitleImage() { return null; }
	public String getTitle() { return "Title"; }

	public Point getFinalLocation() {return Point.POINT_ZERO;}
	public void setupAnimations(boolean appearing,boolean forward) {}
	
	public void setInitialFocus() {}
	
	/**
	 * Menus are non-opaque unless a subclass says otherwise.
	 */
	public boolean isOpaque() {
		return false;
	}
}
