/*
 * Shows a content view as a modal overlay dialog. A half-transparent dim layer covers the
 * background, and the content sits inside a stretchable background image that scales and fades in
 * and out. showModal counts open dialogs, switches event routing to the overlay scene for the
 * outermost one, and starts the input-handler thread. animateOutDialog, reached through endModal
 * or the escape key, plays the hide animation and ends with finishHiding, which removes the
 * overlay and stops that thread. The hosting scene, the content view and the registered listeners
 * each receive will/did show and hide notifications.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.Action;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.TextField;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.scene.SceneDelegateAdapter;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.Vector;

public class DialogView extends View {
	private static final float ANIMATION_TIME = .5f;
	/**
	 * Counts showModal calls that are in progress. It is static, so nested dialogs share it.
	 */
	private static int dialogDisplayedCount = 0;
	
	private static final Insets.Int contentInsets;
	private static final Insets.Int screenEdgeInsets;
	private static final int keyboardHeight;
	/**
	 * Scratch points shared by every instance and used only inside setFocusedNode.
	 */
	private static final Point.Float temp1;
	private static final Point.Float temp2;
	static {
		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("DialogView");
		contentInsets = Insets.toInt(dict.getInsets("contentInsets"));
		screenEdgeInsets = Insets.toInt(dict.getInsets("screenEdgeInsets"));
		keyboardHeight = dict.getInt("keyboardHeight");
		temp1 = new Point.Float(0,0);
		temp2 = new Point.Float(0,0);
	}
	private View contentView;
	private Vector listeners = new Vector();
	private Scene myScene;
	private View dimView;
	private ExpandingImageView backgroundView;
	private boolean shown;
	private Action currentAnimation;
	private boolean movedForKeyboard;
	/**
	 * A scene delegate added while the dialog is shown, so an escape press that reaches the scene
	 * also starts hiding.
	 */
	private SceneDelegateAdapter escapeCatcher = new SceneDelegateAdapter() {

		public boolean escapePressed(Scene scene, KeyEvent event) {
			animateOutDialog();
			return true;
		}		
	};
	
	public DialogView() {
		dimView = new View();
		dimView.setBackgroundColor(new RGBAColor(0,0,0,.5f));
		backgroundView = new ExpandingImageView();
		backgroundView.setFillMode(0);
		backgroundView.setFocusable(true);
		backgroundView.setAnchorPoint(.5f, .5f);
		backgroundView.setInteractionEnabled(true);
		addChild(dimView);
		addChild(backgroundView);
		
		setupNode();
	}
	
	private void setupNode() {
		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("DialogView");
		backgroundView.setImage(dict.getImage("backgroundImage"));
		backgroundView.setStaticEdgeInsets(dict.getInsets("backgroundExpandInsets"));
	}

	protected void setFocusedNode(Node node, boolean isFocused) {
		// The dialog is lifted only for a focused text field on a device without a physical
		// keyboard.
		boolean needsKeyboardOffset = node instanceof TextField && isFocused && !Director.hasPhysicalKeyboard();
		if (needsKeyboardOffset != movedForKeyboard) {
			// Repositions once before and once after the flag change to get the old and new
			// positions, snaps back to the old one and animates to the new one over .25 s. A
			// content view must be set.
			positionBackgroundView();
			temp1.set(backgroundView.getXf(), backgroundView.getYf());
			movedForKeyboard = needsKeyboardOffset;
			positionBackgroundView();
			temp2.set(backgroundView.getXf(), backgroundView.getYf());
			backgroundView.setPosition(temp1);
			addAction(new MoveAction(.25f, backgroundView, temp2));
		}
	}
	
	public void setContentView(View contentView) {
		if (this.contentView != null) {
			backgroundView.removeChild(this.contentView);
		}
		
		this.contentView = contentView;
		if (contentView != null) {
			backgroundView.addChild(contentView);
		} else {
			return;
		}
		// The background is sized to the content plus insets and then centered on the screen.
		contentView.setPosition(contentInsets.left, contentInsets.top);
		int w = contentView.getWidth() + contentInsets.left + contentInsets.right;
		int h = contentView.getHeight() + contentInsets.top + contentInsets.bottom;
		backgroundView.setSize(w, h);
		
		// Odd sizes get a half-pixel offset so the centered anchor puts the edges on whole pixels.
		// Width 201 on a 480-wide screen is placed at 240.5, which gives a left edge at 140.
		float xOffset = (w & 1) == 1 ? .5f : 0;
		float yOffset = (h & 1) == 1 ? .5f : 0;
		
		backgroundView.setPosition(Director.screenSize.width / 2 + xOffset, Director.screenSize.height / 2 + yOffset);
	}
	
	private void positionBackgroundView() {
		int w = contentView.getWidth() + contentInsets.left + contentInsets.right;
		int h = contentView.getHeight() + contentInsets.top + contentInsets.bottom;
		backgroundView.setSize(w, h);

		float xOffset = (w & 1) == 1 ? .5f : 0;
		float yOffset = (h & 1) == 1 ? .5f : 0;
		
		// When lifted, centering uses the screen height minus keyboardHeight, and bgOffset adds
		// half the bottom-top inset difference. A 480 screen, 200 keyboard, top 10 and bottom 20
		// give y = (280 + 10) / 2 = 145.
		int screenHeight = Director.screenSize.height - (movedForKeyboard ? keyboardHeight : 0);
		int bgOffset = contentInsets.bottom - contentInsets.top;
		backgroundView.setPosition(Director.screenSize.width / 2 + xOffset, (screenHeight + bgOffset) / 2 + yOffset);
	}
	
	public View getContentView() {
		return contentView;
	}

	public boolean isShown() {
		// Also true while either animation runs, including the hide.
		return shown || currentAnimation != null;
	}
	
	public boolean escapePressed(KeyEvent event) {
		animateOutDialog();
		return true;
	}

	private void animateInDialog() {
		if (!shown ) {
			shown = true;
			// A hide animation that is still running is cancelled and its cleanup runs at once, so
			// the overlay and the escape delegate are not added twice.
			if (currentAnimation != null) {
				removeAction(currentAnimation);
				finishHiding();
			}
			
			Director.addOverlayView(this);
			
			// The scene is captured after the overlay is added and kept, so finishHiding removes
			// the delegate from that same scene.
			myScene = getScene();
			myScene.addDelegate(escapeCatcher);
			
			doNotifyDialogWillShow(true);
			
			shown = true;
			
			backgroundView.setScale(0);
			backgroundView.setOpacity(0);
			dimView.setOpacity(0);

			// The dim layer fades in over the full .5 s, while the background fades in over the
			// first .125 s and scales. didShow fires and currentAnimation clears only after the
			// scale ends.
			currentAnimation = new CompositeAction(new FadeToAction(ANIMATION_TIME, dimView, 1.0f), new FadeToAction(ANIMATION_TIME * .25f, backgroundView, 1.0f), new SequenceAction(new ScaleAction(ANIMATION_TIME, backgroundView, 0, 1, 1.5f, 1), new CallFunctionAction(new Runnable() {
				public void run() {
					doNotifyDialogDidShow(true);
					currentAnimation = null;
				}
			})));
			addAction(currentAnimation);
		}
	}
	
	private void animateOutDialog() {
		if (!shown) return;
		
		shown = false;
		
		// Cancelling a running show animation means its didShow notification never fires.
		if (currentAnimation != null) {
			removeAction(currentAnimation);
		}
		
		doNotifyDialogWillHide(true);
		
		// The background scales over .5 s but fades out only in the last .125 s, after a .375 s
		// wait. finishHiding runs at the end.
		currentAnimation = new CompositeAction(new FadeToAction(ANIMATION_TIME, dimView, 0), new ScaleAction(ANIMATION_TIME, backgroundView, 1, 1.5f, 1, 0), new SequenceAction(new WaitAction(ANIMATION_TIME * .75f), new FadeToAction(ANIMATION_TIME * .25f, backgroundView, 0), new CallFunctionAction(new Runnable() {
			public void run() {
				finishHiding();
			}
		})));
		addAction(currentAnimation);
	}

	/** The hide's final step, also run when a show cuts the hide animation short. */
	private void finishHiding() {
		myScene.removeDelegate(escapeCatcher);

		Director.removeOverlayView(this);
		currentAnimation = null;
		doNotifyDialogDidHide(true);

		// Pairs with the startRunningInputHandlerThead call made in showModal.
		Director.stopRunningInputHandlerThread();
	}
	
	public DialogView showModal() {
		// Counting around the call means routing changes only for the outermost dialog. If A opens
		// B, the count goes to 2 and B leaves routing alone. Main-scene events return only when
		// A's call brings the count back to 0.
		dialogDisplayedCount++;
		animateInDialog();
		if (dialogDisplayedCount == 1) {
			Director.setOverlaySceneReceivesEvents(true);
			Director.setOverlaySceneReceivesUpdates(true);
			Director.setMainSceneReceivesEvents(false);
		}
		Director.startRunningInputHandlerThead();
		dialogDisplayedCount--;
		if (dialogDisplayedCount == 0) {
			Director.setOverlaySceneReceivesEvents(false);
			Director.setOverlaySceneReceivesUpdates(false);
			Director.setMainSceneReceivesEvents(true);
		}
		return this;
	}
	
	public void endModal() {
		animateOutDialog();
	}
	
	private void doNotifyDialogWillShow(final boolean animated) {
		doNotify(new NotificationDispatcher() {
			public void notify(DialogListener listener) {
				listener.dialogWillShow(DialogView.this, animated);
			}
		});
	}

	private void doNotifyDialogWillHide(final boolean animated) {
		doNotify(new NotificationDispatcher() {
			public void notify(DialogListener listener) {
				listener.dialogWillHide(DialogView.this, animated);
			}				
		});
	}

	private void doNotifyDialogDidShow(final boolean animated) {
		doNotify(new NotificationDispatcher() {
			public void notify(DialogListener listener) {
				listener.dialogDidShow(DialogView.this, animated);
			}
		});
	}

	private void doNotifyDialogDidHide(final boolean animated) {
		doNotify(new NotificationDispatcher() {
			public void notify(DialogListener listener) {
				listener.dialogDidHide(DialogView.this, animated);
			}				
		});
	}

	/**
	 * Notifies the scene first, then the content view, then the listeners. Listeners are copied
	 * first so a callback can add or remove listeners without disturbing the loop.
	 */
	private void doNotify(NotificationDispatcher notifier) {
		if (myScene instanceof DialogListener) {
			notifier.notify((DialogListener) myScene);
		}
		if (contentView instanceof DialogListener) {
			notifier.notify((DialogListener) contentView);
		}
		Object[] snapshot = new Object[listeners.size()];
		listeners.copyInto(snapshot);
		for (int i = 0, count = snapshot.length; i < count; i++) {
			notifier.notify((DialogListener) snapshot[i]);
		}
	}
	
	public void addListener(DialogListener listener) {
		listeners.addElement(listener);
	}
	
	public void removeListener(Object listener) {
		listeners.removeElement(listener);
	}

	private interface NotificationDispatcher {
		void notify(DialogListener listener);
	}

	public interface DialogListener {
		void dialogWillShow(DialogView dialog, boolean animated);
		void dialogDidShow(DialogView dialog, boolean animated);
		void dialogWillHide(DialogView dialog, boolean animated);
		void dialogDidHide(DialogView dialog, boolean animated);
	}
	
	public float getAnimationTime() {
		return ANIMATION_TIME;
	}

	public static int getMaxContentWidth() {
		// The widest content that still fits with both the content insets and the screen-edge
		// insets on each side.
		return Director.screenSize.width - contentInsets.right - contentInsets.left - screenEdgeInsets.left - screenEdgeInsets.right;
	}

	public static int getMaxContentHeight() {
		return Director.screenSize.height - contentInsets.bottom - contentInsets.top - screenEdgeInsets.top - screenEdgeInsets.bottom;
	}
}
