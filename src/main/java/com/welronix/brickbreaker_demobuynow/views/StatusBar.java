/*
 * Shows a status bar with time, score, lives, a key icon and a pause button, sized to the screen
 * width and placed at y = screen height minus the bar's height. The constructor creates the labels
 * and background pieces, then setupNode sizes and places them from the "game.StatusBar" layout
 * dictionary. Each frame, update polls the game and only rewrites a label when its value has
 * changed. The displayed score counts up smoothly towards the real score instead of jumping.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.util.StringUtils;
import com.welronix.system.ConcreteFont;
import com.welronix.system.Image;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Insets;
import com.welronix.util.StringUtil;

public class StatusBar extends View {
	private Game game;
	private Label scoreLabel, scoreValue;
	private Label timeLabel, timeValue;
	private Label livesLabel, livesValue;
	private Sprite key;
	private ExpandingImageView background;
	private ExpandingImageView pauseBack;
	private Button pauseButton;
	/**
	 * lastTime is the whole number of level seconds last shown, so the time text is refreshed once
	 * per second rather than every frame.
	 */
	private int lastTime;
	private boolean keyDisplayed;
	/**
	 * currentScore is the animated display score kept as a double; scoreIncreaseRate is in points
	 * per second; displayedLives mirrors the "x 3" start text.
	 */
	private double currentScore;
	private int scoreIncreaseRate, displayedLives;

	public StatusBar(Game game) {
		super();
		this.game = game;

		scoreLabel = new Label(Strings.getString("HudScoreLabel"));
		scoreLabel.setColor(0.3254902f, 0.8784314f, 0.3254902f, 1f);
		scoreValue = new Label("00000");
		timeLabel = new Label(Strings.getString("HudTimeLabel"));
		timeLabel.setColor(0.4392157f, 0.80784315f, 0.9411765f, 1f);
		timeValue = new Label("0:00");

		float timeLimit = game.getLevel().getTimeLimit();
		// A time limit of 0 means there is no limit, so the clock counts up from "0:00"; otherwise
		// the bar starts by showing the full limit.
		if(timeLimit != 0) {
			timeValue.setText(StringUtils.formatTime(timeLimit));
		}

		livesLabel = new Label(Strings.getString("HudLivesLabel"));
		livesLabel.setColor(1.0f, 0.3882353f, 0.39215687f, 1f);
		livesValue = new Label("x 3");

		key = new Sprite("icon_key.ctx");
		
		Image backgroundTex = Image.getImage("box_playinfo.ctx");
		background = new ExpandingImageView();
		background.setImage(backgroundTex);
		pauseBack = new ExpandingImageView();
		pauseBack.setImage(backgroundTex);
		pauseButton = new Button("game.StatusBar.PauseButton", true);

		this.displayedLives = 3;

		addChild(background);
		addChild(pauseBack);
		addChild(pauseButton);
		addChild(scoreLabel);
		addChild(scoreValue);
		addChild(timeLabel);
		addChild(timeValue);
		addChild(livesLabel);
		addChild(livesValue);

		setupNode();
	}

	@Override
	public boolean needsUpdates() {
		return true;
	}

	@Override
	public void update(float dt) {
		super.update(dt);

		double levelTime = game.getLevelTime();
		// With a limit, the bar shows the time remaining, e.g. limit 90 and level time 30.4 format
		// as 59.6; without one it shows the elapsed time.
		if(lastTime != (int)levelTime) {
			float timeLimit = game.getLevel().getTimeLimit();
			if(timeLimit == 0) {
				timeValue.setText(StringUtils.formatTime(levelTime));
			} else {
				timeValue.setText(StringUtils.formatTime(timeLimit - levelTime));
			}

			lastTime = (int)levelTime;
		}

		int newScore = game.getLevelScore();
		if (newScore != currentScore) {
			// The rate is the larger of the current rate and the remaining gap, so a gain counts
			// up over about a second. For example, 100 → 600 gives rate 500, which adds 50 per 0.1
			// s frame. If the score drops, the rate stays 0, so the display snaps straight down.
			scoreIncreaseRate = Math.max(scoreIncreaseRate, newScore - (int)currentScore);
			currentScore += scoreIncreaseRate * dt;

			if (currentScore >= newScore) {
				currentScore = newScore;
				scoreIncreaseRate = 0;
			}
			
			// The score is shown with at least five digits, e.g. 42 becomes "00042".
			scoreValue.setText(zeroPaddedString(String.valueOf((int)currentScore), 5));
		}

		if (displayedLives != game.getLives()) {
			displayedLives = game.getLives();
			livesValue.setText("x " + displayedLives);
		}
		boolean hasKey = game.hasKey();
		// The key sprite is never added in the constructor. It is only attached or detached when
		// the game's key state flips, so it starts hidden with keyDisplayed false.
		if(hasKey != keyDisplayed) {
			keyDisplayed = hasKey;
			if(hasKey) {
				addChild(key);
			} else {
				key.removeFromParent();
			}
		}
	}

	private String zeroPaddedString(String original, int length) {
		return StringUtil.leftPad(original, length, '0');
	}

	private void setupNode() {
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("game.StatusBar", true);
		int backgroundTexHeight = background.texture.getHeight();
		// The bar's height defaults to the background texture's height; if it is taller, both
		// backgrounds sit at its bottom edge via height − backgroundTexHeight.
		int height = dict.getInt("height", backgroundTexHeight);
		setSize(Director.screenSize.width, height);
		setY(Director.screenSize.height - height);

		Insets.Int pauseButtonInsets = Insets.toInt(dict.getInsets("pauseButtonInsets"));
		// The pause backing is the button's width plus its left and right insets and is pinned to
		// the right edge; the main background fills the width that remains.
		pauseBack.setSize(pauseButton.getWidth() + pauseButtonInsets.left + pauseButtonInsets.right, backgroundTexHeight);
		pauseBack.setPosition(Director.screenSize.width - pauseBack.getWidth(), height - backgroundTexHeight);
		pauseButton.setPosition(pauseBack.getX() + pauseButtonInsets.left, (height - pauseButton.getHeight()) / 2);
		// The click padding values are the gaps from the button to the bar's top, to its bottom
		// and to the screen's right edge, with 0 on the remaining side.
		pauseButton.setClickAreaPadding(pauseButton.getY(), height - pauseButton.getHeight() - pauseButton.getY(), 0, Director.screenSize.width - pauseButton.getWidth() - pauseButton.getX());

		background.setSize(Director.screenSize.width - pauseBack.getWidth(), backgroundTexHeight);
		background.setY(height - backgroundTexHeight);
		pauseBack.setStaticEdgeInsets(dict.getInsets("pauseBackInsets"));
		background.setStaticEdgeInsets(dict.getInsets("expandInsets"));

		ConcreteFont font = dict.getFont("font");
		scoreLabel.setFont(font);
		scoreValue.setFont(font);
		timeLabel.setFont(font);
		timeValue.setFont(font);
		livesLabel.setFont(font);
		livesValue.setFont(font);
		int labelHeight = font.getCapHeight();
		Insets.Int contentInsets = Insets.toInt(dict.getInsets("contentInsets"));
		int labelSpace = dict.getInt("labelValuePadding");
		// The cap height is centred between the content insets, e.g. height 40, insets 4 and 4,
		// cap 12: (40 − 8 − 12)/2 + 4 = 14.
		int y = (getHeight() - contentInsets.top - contentInsets.bottom - labelHeight) / 2 + contentInsets.top;
		int x = dict.getInt("timeX") + contentInsets.left;
		// When the time label is hidden, the value takes the label's x position and the label is
		// detached.
		if(dict.getBoolean("showTimeLabel")) {
			timeLabel.setPosition(x, y);
			timeLabel.sizeToFit();
			timeValue.setPosition(timeLabel.getWidth() + x + labelSpace, y);
		} else {
			timeValue.setPosition(x, y);
			timeLabel.removeFromParent();
			timeLabel = null;
		}
		x = dict.getInt("scoreX") + contentInsets.left;
		// Each value label's width runs up to the next column's x; livesX and keyX are used as
		// given, without the left content inset that timeX and scoreX receive.
		timeValue.setWidth(x - timeValue.getX());
		scoreLabel.setPosition(x, y);
		scoreLabel.sizeToFit();
		scoreValue.setPosition(scoreLabel.getWidth() + x + labelSpace, y);
		x = dict.getInt("livesX");
		scoreValue.setWidth(x - scoreValue.getX());
		livesLabel.setPosition(x, y);
		livesLabel.sizeToFit();
		livesValue.setPosition(livesLabel.getWidth() + x + labelSpace, y);
		x = dict.getInt("keyX");
		livesValue.setWidth(x - livesValue.getX());
		// The key is centred vertically inside the content insets, then shifted by keyYOffset.
		y = (getHeight() - contentInsets.top - contentInsets.bottom - key.getHeight()) / 2 + contentInsets.top + dict.getInt("keyYOffset");
		key.setPosition(x, y);
	}

	public Button getPauseButton() {
		return pauseButton;
	}
}
