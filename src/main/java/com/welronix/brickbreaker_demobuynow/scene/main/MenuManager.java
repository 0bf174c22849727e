/*
 * Keeps a stack of menu views inside a content container, moves between them with vertical slide
 * animations, and keeps a shared title bar in step with the visible menu. pushMenu saves the
 * current menu on menuStack before showing a new one. popMenuView and popToRootMenu bring earlier
 * menus back, and escapePressed falls back to a pop when the menu itself ignores escape. Each of
 * these routes ends in switchMenu, which either swaps views at once or hands off to
 * setupAnimations. The animated path turns scene input off until the incoming menu's action
 * sequence ends. Registered listeners hear when the shown menu turns opaque or transparent.
 */
package com.welronix.brickbreaker_demobuynow.scene.main;

import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.DistortTimeAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.event.KeyEvent;

import java.util.Iterator;
import java.util.Stack;
import java.util.Vector;

public class MenuManager {
	/**
	 * Receives opacity changes of the visible menu; each callback gets this manager.
	 */
	public static interface Listener {
		void becameOpaque(MenuManager mgr);

		void becameTransparent(MenuManager mgr);
	}

	/**
	 * The menu on screen, never itself on menuStack; it is null until the first push, and
	 * escapePressed and dismissedDialog dereference it.
	 */
	private BrickBreakerMenuView currentMenuView;
	/**
	 * This default instance is replaced by the constructor's title argument.
	 */
	private MenuTitleView menuTitle = new MenuTitleView();
	/**
	 * Menus beneath the current one, with element 0 as the root; the stack is raw, so popped
	 * values are cast.
	 */
	private Stack menuStack = new Stack();
	/**
	 * Created on the first addListener call; null means no listener has been added.
	 */
	private Vector<Listener> listeners;
	private View contentView;

	public MenuManager(View contentContainer, MenuTitleView title) {
		super();
		menuTitle = title;
		contentView = contentContainer;
	}

	/**
	 * Returns true if the menu consumed escape or a pop happened; at the root (empty stack) it
	 * returns the menu's own answer.
	 */
	public boolean escapePressed(KeyEvent e) {
		boolean value = false;
		value = currentMenuView.escapePressed(e);
		// If the menu didn't handle escape, the manager pops back to the
		// previous menu.
		if (value == false) {
			if (menuStack.size() > 0) {
				value = true;
				popMenuView();
			}
		}
		return value;
	}

	public void popMenuView() {
		popMenuView(true);
	}

	public void popMenuView(boolean animate) {
		popMenuView(animate, false);
	}

	/**
	 * reverse is passed as switchMenu's forward flag, so a default pop plays the backward slide,
	 * mirroring pushMenu's default forward slide; an empty stack does nothing.
	 */
	public void popMenuView(boolean animate, boolean reverse) {
		if (menuStack.size() > 0) {
			BrickBreakerMenuView outMenu = currentMenuView;
			currentMenuView = (BrickBreakerMenuView) menuStack.pop();
			switchMenu(outMenu, currentMenuView, reverse, animate, true);
		}
	}

	public void pushMenu(BrickBreakerMenuView menu) {
		pushMenu(menu, true);
	}

	public void pushMenu(BrickBreakerMenuView menu, boolean animate) {
		pushMenu(menu, animate, false, false);
	}

	/**
	 * With overlay true, removeOut is false, so the old menu stays attached beneath the new one
	 * while still going onto the stack.
	 */
	public void pushMenu(BrickBreakerMenuView menu, boolean animate, boolean overlay, boolean reverse) {
		BrickBreakerMenuView outMenu = currentMenuView;
		if (outMenu != null) {
			menuStack.push(outMenu);
		}
		switchMenu(outMenu, menu, !reverse, animate, !overlay);
	}

	private void switchMenu(BrickBreakerMenuView outMenu, BrickBreakerMenuView inMenu, boolean forward,
			boolean animate, boolean removeOut) {
		// A menu still attached, such as one left under an overlay, gets no slide-in and no appear
		// callbacks, only the final callback.
		boolean showInMenu = (inMenu.getSuperView() == null);

		String title;
		boolean titleIsImage;

		if (animate) {
			// The animated path reports transparent at the start if the old menu was opaque, then
			// opaque at the end if the new one is, so opaque-to-opaque fires both.
			if (outMenu != null && outMenu.isOpaque()) {
				becameTransparent();
			}

			// Input stays off until inCallback turns it back on at the end of the incoming
			// sequence. setupAnimations reads outMenu's location, so this path assumes a current
			// menu exists.
			getScene().setInteractionEnabled(false);
			if (removeOut) {
				outMenu.setupAnimations(false, forward);
			}
			if (showInMenu) {
				contentView.addChild(inMenu);
				inMenu.setupAnimations(true, forward);
			}
			currentMenuView = inMenu;

			setupAnimations(outMenu, inMenu, forward, removeOut, showInMenu);
		} else {
			// Non-animated order: will-disappear, attach and will-appear, snap to the final
			// location, remove the old menu, then did-appear and did-disappear.
			if (outMenu != null && removeOut) {
				outMenu.menuWillDisappear(false);
			}
			if (showInMenu) {
				contentView.addChild(inMenu);
				inMenu.menuWillAppear(false);
				inMenu.setPosition(inMenu.getFinalLocation());
			}
			if (outMenu != null && removeOut) {
				final BrickBreakerMenuView finalOutMenu = outMenu;
				Runnable removeOutMenu = new Runnable() {
					@Override
                    public void run() {
						finalOutMenu.removeFromParent();
					}
				};
				// Runs immediately, so the removal is synchronous here.
				removeOutMenu.run();
			}

			currentMenuView = inMenu;

			if (showInMenu) {
				inMenu.menuDidAppear(false);
			}

			if (outMenu != null && removeOut) {
				outMenu.menuDidDisappear(false);
			}

			title = inMenu.getTitleImage();
			titleIsImage = true;
			if (title == null) {
				title = inMenu.getTitle();
				titleIsImage = false;
			}

			// Fires only on a change, with a null outMenu treated as transparent for the first
			// test and opaque for the second; the first push of an opaque menu thus fires
			// becameOpaque.
			if ((outMenu == null || !outMenu.isOpaque()) && inMenu != null && inMenu.isOpaque()) {
				becameOpaque();
			}
			else if ((outMenu == null || outMenu.isOpaque()) && inMenu != null && !inMenu.isOpaque()) {
				becameTransparent();
			}

			menuTitle.setTitle(title, titleIsImage, false, false);
		}
	}

	private void setupAnimations(BrickBreakerMenuView outMenu, BrickBreakerMenuView inMenu, boolean forward,
			boolean removeOut, final boolean showInMenu) {
		System.out.println("Calling setupAnimations: in: " + inMenu.getClass().getName() + ", out: "
				+ outMenu.getClass().getName() + ", forward: " + forward + ", removeOut: " + removeOut
				+ ", showInMenu: " + showInMenu);
		// outX and outY are used only by the reverse branch's first outgoing move.
		float outX = outMenu.getFinalLocation().getXf();
		float outY = outMenu.getFinalLocation().getYf();
		float inY = inMenu.getFinalLocation().getYf();

		if (removeOut) {
			outMenu.menuWillDisappear(true);
		}
		if (showInMenu) {
			inMenu.menuWillAppear(true);
		}

		if (forward) {
			// With a height of 800, the outgoing menu dips +40 over 0.1s, then rises -880 over
			// 0.4s. The incoming menu starts at inY+840, waits 0.1s, moves -880, then +40, and
			// lands on inY.
			Action outDown = DistortTimeAction.easeInEaseOut(new MoveAction(0.1f, outMenu, new float[][] { { 0, 0 },
					{ 0, Director.screenSize.height / 20 } }, true, true));
			Action outUp = DistortTimeAction.easeInEaseOut(new MoveAction(0.4f, outMenu, new float[][] { { 0, 0 },
					{ 0, Director.screenSize.height * (-22) / 20 } }, true, true));

			final BrickBreakerMenuView finalOutMenu = outMenu;
			Action disappear = new CallFunctionAction(new Runnable() {
				@Override
                public void run() {
					finalOutMenu.removeFromParent();
					finalOutMenu.menuDidDisappear(true);
				}

			});
			// disappear is built in every case but attached only when the old menu is being
			// removed.
			if (removeOut) {
				outMenu.addAction(new SequenceAction(outDown, outUp, disappear));
			}
			if (showInMenu) {
				inMenu.setY(Director.screenSize.height * 21 / 20 + inY);
			}
			final BrickBreakerMenuView finalInMenu = inMenu;

			final Action wait = new WaitAction(0.1f);
			final Action inUp = DistortTimeAction.easeInEaseOut(new MoveAction(0.4f, inMenu, new float[][] { { 0, 0 },
					{ 0, Director.screenSize.height * (-22) / 20 } }, true, true));
			final Action inDown = DistortTimeAction.easeInEaseOut(new MoveAction(0.1f, inMenu, new float[][] { { 0, 0 },
					{ 0, Director.screenSize.height / 20 } }, true, true));

			Action inCallback = new CallFunctionAction(new Runnable() {
				@Override
                public void run() {
					getScene().setInteractionEnabled(true);
					if (showInMenu) {
						finalInMenu.menuDidAppear(true);
					}

					if (finalInMenu.isOpaque()) {
						becameOpaque();
					}
				}

			});

			if (showInMenu) {
				inMenu.addAction(new SequenceAction(wait, inUp, inDown, inCallback));
			} else {
				// Without a slide-in, the callback alone runs, so input is still re-enabled.
				inMenu.addAction(inCallback);
			}

			// Title image
			String title = inMenu.getTitleImage();
			boolean titleIsImage = true;
			if (title == null) {
				title = inMenu.getTitle();
				titleIsImage = false;
			}

			// The image title wins over the text title; the fourth argument matches the direction,
			// true here and false in the reverse branch.
			menuTitle.setTitle(title, titleIsImage, true, true);
		} else {
			// Reverse case

			Action outUp = DistortTimeAction.easeInEaseOut(new MoveAction(0.1f, outMenu, new float[][] {
					{ outX, outX }, { outY, outY - Director.screenSize.height / 20 } }, false, false));
			Action outDown = DistortTimeAction.easeInEaseOut(new MoveAction(0.4f, outMenu, new float[][] { { 0, 0 },
					{ 0, Director.screenSize.height * (22) / 20 } }, true, true));

			final BrickBreakerMenuView finalOutMenu = outMenu;
			Action disappear = new CallFunctionAction(new Runnable() {
				@Override
                public void run() {
					finalOutMenu.removeFromParent();
					finalOutMenu.menuDidDisappear(true);
				}

			});
			if (removeOut) {
				outMenu.addAction(new SequenceAction(outUp, outDown, disappear));
			}
			if (showInMenu) {
				// Mirrors the forward case: the menu starts 21/20 of the screen above inY, drops
				// 22/20, then rises 1/20 back onto inY.
				inMenu.setY(Director.screenSize.height * (-21) / 20 + inY);
			}
			final BrickBreakerMenuView finalInMenu = inMenu;

			final Action wait = new WaitAction(0.1f);
			final Action inDown = DistortTimeAction.easeInEaseOut(new MoveAction(0.4f, inMenu, new float[][] { { 0, 0 },
					{ 0, Director.screenSize.height * 22 / 20 } }, true, true));
			final Action inUp = DistortTimeAction.easeInEaseOut(new MoveAction(0.1f, inMenu, new float[][] { { 0, 0 },
					{ 0, -Director.screenSize.height / 20 } }, true, true));

			Action inCallback = new CallFunctionAction(new Runnable() {
				@Override
                public void run() {
					getScene().setInteractionEnabled(true);
					if (showInMenu) {
						finalInMenu.menuDidAppear(true);
					}

					if (finalInMenu.isOpaque()) {
						becameOpaque();
					}

				}

			});

			if (showInMenu) {
				inMenu.addAction(new SequenceAction(wait, inDown, inUp, inCallback));
			} else {
				inMenu.addAction(inCallback);
			}

			// Title image
			String title = inMenu.getTitleImage();
			boolean titleIsImage = true;
			if (title == null) {
				title = inMenu.getTitle();
				titleIsImage = false;
			}

			menuTitle.setTitle(title, titleIsImage, true, false);

		}

	}

	/**
	 * Re-applies the current menu's title, preferring the image, with an extra trailing argument
	 * of 1.
	 */
	public void dismissedDialog() {
		String title = currentMenuView.getTitleImage();
		boolean titleIsImage = true;
		if (title == null) {
			title = currentMenuView.getTitle();
			titleIsImage = false;
		}

		menuTitle.setTitle(title, titleIsImage, true, true, 1);
	}

	/**
	 * Element 0 is the bottom of the stack, the root. The whole stack is cleared, and only the
	 * current menu is animated out, backward.
	 */
	public void popToRootMenu(boolean animate) {
		if (menuStack.size() > 0) {
			BrickBreakerMenuView inMenu = (BrickBreakerMenuView) menuStack.elementAt(0);
			menuStack.removeAllElements();
			switchMenu(currentMenuView, inMenu, false, animate, true);
		}
	}

	/**
	 * Returns the live stack, so changes made by a caller alter later pops.
	 */
	public Stack getMenuStack() {
		return menuStack;
	}

	public BrickBreakerMenuView getCurrentMenuView() {
		return currentMenuView;
	}

	/**
	 * Depends on contentView being attached to a scene.
	 */
	public Scene getScene() {
		return contentView.getScene();
	}

	public MenuTitleView getTitleBar() {
		return menuTitle;
	}

	/**
	 * Duplicates are kept, so a listener added twice is notified twice.
	 */
	public void addListener(Listener listener) {
		if (listeners == null) {
			listeners = new Vector<Listener>();
		}
		listeners.addElement(listener);
	}

	/**
	 * Notifies listeners in registration order.
	 */
	private void becameOpaque() {
		if (listeners != null) {
			Iterator<Listener> iter = listeners.iterator();
			while (iter.hasNext()) {
				Listener l = iter.next();
				l.becameOpaque(this);
			}
		}
	}

	private void becameTransparent() {
		if (listeners != null) {
			Iterator<Listener> iter = listeners.iterator();
			while (iter.hasNext()) {
				Listener l = iter.next();
				l.becameTransparent(this);
			}
		}
	}

}
