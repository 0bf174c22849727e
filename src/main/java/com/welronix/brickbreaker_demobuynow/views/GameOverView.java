/*
 * Shows a half-transparent game-over overlay with a title image, a level-select button and, when
 * restarting is allowed, a retry button. The constructor builds the children and pins each
 * button's focus to itself in all four directions. setupNode then places them and links the two
 * buttons' focus along whichever axis they end up on. Clicks arrive through buttonClicked: level
 * select clears the application's current game and scene and pops the scene, while retry fades to
 * white, resets the level on the owning GameScene and removes this overlay.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.node.Sprite;
import com.welronix.ui.transition.FadeTransition;
import com.welronix.util.RGBAColor;

public class GameOverView extends View implements Button.Listener {
	private GameScene scene;
	private Sprite gameOverText;

	private Button levelSelect;
	/**
	 * Null when the constructor was told restarting is not allowed; setupNode, buttonClicked and
	 * setInitialFocus all check for that.
	 */
	private Button resetButton;

	public GameOverView(GameScene scene, boolean canRestart) {
		this.scene = scene;

		gameOverText = new Sprite("text_tryagain.ctx");
		addChild(gameOverText);

		levelSelect = new Button(Strings.getString("GameOverLevelSelect"),"GameOverView.Button");
		levelSelect.addListener(this);
		addChild(levelSelect);

		if(canRestart) {
			resetButton = new Button(Strings.getString("GameOverRetry"),"GameOverView.Button");
			resetButton.addListener(this);
			addChild(resetButton);
		}

		// Every arrow direction keeps focus on the same button; setupNode later replaces only the
		// direction that points at the other button, so focus stays inside the overlay.
		levelSelect.setNextFocusOverride(1, 0, levelSelect);
		levelSelect.setNextFocusOverride(-1, 0, levelSelect);
		levelSelect.setNextFocusOverride(0, 1, levelSelect);
		levelSelect.setNextFocusOverride(0, -1, levelSelect);
		if(canRestart) {
			resetButton.setNextFocusOverride(1, 0, resetButton);
			resetButton.setNextFocusOverride(-1, 0, resetButton);
			resetButton.setNextFocusOverride(0, 1, resetButton);
			resetButton.setNextFocusOverride(0, -1, resetButton);
		}

		setBackgroundColor(new RGBAColor(0, 0, 0, 0.5f));

		setupNode();
	}

	private void setupNode() {
		int imageButtonSpacing = Layout.getDefaultProperties().getDictionary("GameOverView", true).getInt("imageButtonSpacing");

		// A missing retry button counts as zero width and height, so the same sums work for one or
		// two buttons.
		int w = resetButton == null ? 0 : resetButton.getWidth();
		int h = resetButton == null ? 0 : resetButton.getHeight();
		int totalW = levelSelect.getWidth() + w;
		int totalH = gameOverText.getHeight() + levelSelect.getHeight() + imageButtonSpacing;
		// The buttons sit side by side when their combined width fits the screen; otherwise retry
		// is stacked above level select and its height joins the total. For example, on a 320-wide
		// screen two 200-wide buttons give 400, so they stack.
		if(totalW > Director.screenSize.width) {
			totalH += h;
		}

		int y = (Director.screenSize.height - totalH) / 2;

		gameOverText.setPosition((Director.screenSize.width - gameOverText.getWidth()) / 2, y);
		y += gameOverText.getHeight() + imageButtonSpacing;

		int x;
		if(totalW > Director.screenSize.width) {
			if(resetButton != null) {
				// Level select takes the same x as the retry button above it, and down/up focus
				// links the two.
				x = (Director.screenSize.width - w) / 2;
				resetButton.setPosition(x, y);
				y += resetButton.getHeight();
				resetButton.setNextFocusOverride(0, 1, levelSelect);
				levelSelect.setNextFocusOverride(0, -1, resetButton);
			} else {
				x = (Director.screenSize.width - levelSelect.getWidth()) / 2;
			}
			levelSelect.setPosition(x, y);
		} else {
			// In the side-by-side case retry goes on the left: on a 480-wide screen with two
			// 200-wide buttons, x is 40, retry sits at 40 and level select at 240, with right/left
			// focus linking them.
			x = (Director.screenSize.width - totalW) / 2;
			if(resetButton != null) {
				resetButton.setPosition(x, y);
				x += w;
				resetButton.setNextFocusOverride(1, 0, levelSelect);
				levelSelect.setNextFocusOverride(-1, 0, resetButton);
			}
			levelSelect.setPosition(x, y);
		}
	}

	public void buttonClicked(Button button) {
		if(button == resetButton) {
			resetPressed();
		} else if (button == levelSelect) {
			levelSelectPressed();
		}
	}

	/**
	 * Reports every touch as handled without acting on it.
	 */
	public boolean touchEvent(TouchEvent.Touch[] touches, TouchEvent e) {
		return true;
	}

	private void levelSelectPressed() {
		// Clears the application's record of the running game before popping the scene with a
		// half-second fade.
		BrickBreakerApplication.getBrickbreakerApplication().setCurrentGame(null);
		BrickBreakerApplication.getBrickbreakerApplication().setCurrentGameScene(null);
		Director.popScene(new FadeTransition(0.5f, true));
	}

	private void resetPressed() {
		// The level reset and removal of this overlay run inside the fade-out callback, while the
		// screen is covered in white, and only then does it fade back in.
		Director.fadeOut(0.3f, RGBAColor.getWhiteColor(), new Runnable() {
			public void run() {
				scene.resetLevel();
				removeFromParent();
				Director.fadeIn(0.3f);
			}
		});
	}

	public void setInitialFocus() {
		// Focus starts on retry when it exists, otherwise on level select.
		getScene().setFocusedView(resetButton != null ? resetButton : levelSelect);
	}

}
