/*
 * Shows a content view centered on a 75% black backdrop that fades in, and after a three-second
 * wait fades in a continue button. Clicking the button fades the whole view out and removes it. It
 * then reopens ads when the application is in demo mode and tells each registered listener that
 * the tutorial closed.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

import java.util.Iterator;
import java.util.Vector;

public class FullScreenTutorial extends View {
	private Vector<Listener> listeners = new Vector<Listener>();
	private View contentView;
	private Button continueButton;
	/**
	 * Set on the first continue click, so later clicks cannot start another fade-out.
	 */
	private boolean closing = false;

	public FullScreenTutorial(View contentView) {
		this.contentView = contentView;
		addChild(contentView);
		contentView.setPosition((Director.screenSize.width - contentView.getWidth()) / 2, (Director.screenSize.height - contentView.getHeight()) / 2);
		setBackgroundColor(new RGBAColor(0, 0, 0, .75f));
		// Starts transparent. The sequence below fades to opaque over .5 s, waits 3 s and then
		// shows the button.
		setOpacity(0);
		
		addAction(new SequenceAction(new FadeToAction(.5f, this, 1.0f), new WaitAction(3.0f), new CallFunctionAction(new Runnable() {
			public void run() {
				addContinueButton();
			}
		})));
		// Created now so its size is known for positioning, but added as a child only when the
		// sequence reaches addContinueButton.
		continueButton = new Button("PromptView.okButton", true);
		continueButton.addListener(new Button.Listener() {
			public void buttonClicked(Button button) {
				continueClicked();
			}
		});

		setupFullScreenTutorial();
	}
	
	private void setupFullScreenTutorial() {
		LayoutDictionary dict = Layout.getDefaultProperties().getDictionary("FullScreenTutorial");
		// When the layout has no buttonPos, the button is centered in the space right of the
		// content and bottom-aligned with it. A 480-wide screen, content at x 40 with width 300
		// and a 100-wide button give x = 340 + 40/2 = 360.
		Point pos = dict.getPoint("buttonPos", contentView.getX() + contentView.getWidth() + (Director.screenSize.width - contentView.getX() - contentView.getWidth() - continueButton.getWidth()) / 2, contentView.getHeight() + contentView.getY() - continueButton.getHeight());
		continueButton.setPosition(pos);
		// Extends the button's click area with padding as large as the screen.
		continueButton.setClickAreaPadding(0, Director.screenSize.height, 0, Director.screenSize.width);

	}
	
	private void addContinueButton() {
		// Starts at zero opacity so it fades in over .3 s once added.
		continueButton.setOpacity(0);
		addChild(continueButton);
		continueButton.addAction(new FadeToAction(.3f, continueButton, 1.0f));
	}
	
	private void continueClicked() {
		if (closing) return;
		closing = true;
		addAction(new SequenceAction(new FadeToAction(.5f, this, 0.0f), new CallFunctionAction(new Runnable() {
			public void run() {
				// Removal, reopening ads in demo mode and notifying listeners all happen only
				// after the .5 s fade-out finishes.
				removeFromParent();
				if (BrickBreakerApplication.getBrickbreakerApplication().demoMode) {
					BrickBreakerApplication.getBrickbreakerApplication().adManager.setAdsOpen(true);
				}
				FullScreenTutorial.this.closed();			
			}
		})));		
	}
	
	private void closed() {
		for (Iterator<Listener> iter = listeners.iterator(); iter.hasNext();) {
			iter.next().closed(this);
		}
	}
	
	public void addListener(Listener listener) {
		listeners.addElement(listener);
	}
	
	public interface Listener {
		void closed(FullScreenTutorial tutorial);
	}
}
