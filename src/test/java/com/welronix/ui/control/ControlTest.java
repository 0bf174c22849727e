/*
 * Checks two controls. A button with behavior 1 changes its selected state before its listeners
 * hear of the click. A MenuView shows only the top menu of its stack and sends appear and
 * disappear calls as menus are pushed and popped. The seen vector logs what the listeners and
 * menus report, in order.
 */
package com.welronix.ui.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.event.TrackballEvent;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
	private final Vector seen = new Vector();

	@Test
	public void aToggleButtonFlipsBeforeItsListenersHear() {
		Robolectric.buildActivity(ConcreteApplication.class).create();
		Button button = new Button("Sound");
		button.setBehavior(1);
		button.addListener(new Button.Listener() {
			public void buttonClicked(Button b) {
				seen.addElement(Boolean.valueOf(b.isSelected()));
			}
		});
		// Two click-and-release pairs: the listener sees true after the first and false after the
		// second, so the state has already flipped when it is called.
		for (int i = 0; i < 2; i++) {
			button.trackballClick(new TrackballEvent(0, 0, 0));
			button.trackballUnclick(new TrackballEvent(1, 0, 0));
		}
		assertEquals(Arrays.asList(Boolean.TRUE, Boolean.FALSE), seen);
	}

	private class RecordingMenu extends Menu {
		private String name;

		RecordingMenu(MenuView view, String name) {
			super(view);
			this.name = name;
		}

		public void menuWillAppear(boolean animated) {
			seen.addElement(name + " appears");
		}

		public void menuWillDisappear(boolean animated) {
			seen.addElement(name + " disappears");
		}
	}

	@Test
	public void aMenuViewShowsTheTopOfItsStack() {
		MenuView view = new MenuView();
		Menu first = new RecordingMenu(view, "first"), second = new RecordingMenu(view, "second");
		view.pushMenu(first, false);
		view.pushMenu(second, false);
		// Pushing second hides first, and popping brings first back, so first appears twice; the
		// popped menu is also detached from the view.
		view.popMenu(false);
		assertEquals(Arrays.asList("first appears", "first disappears", "second appears", "second disappears", "first appears"), seen);
		assertSame(first, view.getTopMenu());
		assertSame(view, first.getParentNode());
		assertNull(second.getParentNode());
	}
}
