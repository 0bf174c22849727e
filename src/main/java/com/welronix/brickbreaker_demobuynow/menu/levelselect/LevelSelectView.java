/*
 * Shows one numbered button per level of a level set (zone), with a panel for the zone's total
 * score pinned to the bottom of the screen. The constructor builds the buttons, tags each with its
 * level index and lays them all out once in setupNode, using spacing read from the "LevelSelect"
 * layout dictionary. Each time the menu or scene appears, the score is reloaded from the profile,
 * updateButtonStates unlocks and badges the levels, and focus moves to the level of a resumable
 * game. A click resumes the matching current game or starts a new Game at that level, then
 * switches to the game scene.
 */
package com.welronix.brickbreaker_demobuynow.menu.levelselect;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.menu.PaddleMenuView;
import com.welronix.brickbreaker_demobuynow.menu.PointDetectingButton;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.brickbreaker_demobuynow.scene.main.MenuManager;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Sprite;
import com.welronix.util.Point;
import com.welronix.util.Rect;

public class LevelSelectView extends PaddleMenuView {

	/**
	 * A level button that shows a status badge sprite, created on first use at badgePos, and that
	 * turns touch interaction off while its level is locked.
	 */
	private static class LevelButton extends PointDetectingButton {

		private Sprite badge;

		public Point badgePos;

		public LevelButton(String name, String style,
				boolean useParentStyle) {
			super(name, style, useParentStyle);
		}

		/**
		 * Both incomplete and plain complete show the empty star, so only bronze, silver and gold
		 * earn a coloured badge. A status matching no case leaves the badge and the interaction
		 * state unchanged.
		 */
		public void setLevelSetStatus(int status) {
			switch (status) {
			case Level.STATUS_INCOMPLETE:
				this.setInteractionEnabled(true);
				setBadge("star_empty.ctx");
				break;
			case Level.STATUS_COMPLETE:
				this.setInteractionEnabled(true);
				setBadge("star_empty.ctx");
				break;
			case Level.STATUS_COMPLETE_BRONZE:
				this.setInteractionEnabled(true);
				setBadge("star_bronze.ctx");
				break;
			case Level.STATUS_COMPLETE_SILVER:
				this.setInteractionEnabled(true);
				setBadge("star_silver.ctx");
				break;
			case Level.STATUS_COMPLETE_GOLD:
				this.setInteractionEnabled(true);
				setBadge("star_gold.ctx");
				break;
			case Level.STATUS_LOCKED:
				this.setInteractionEnabled(false);
				setBadge("star_lock.ctx");
				break;
			}
		}

		/**
		 * The animate flag is ignored, so the badge always changes at once.
		 */
		public void setLevelSetStatus(int status, boolean animate) {
			setLevelSetStatus(status);
		}

		public boolean isInteractionEnabled() {
			return interactionEnabled;
		}

		/**
		 * A null name removes an existing badge. Otherwise the sprite is created on the first call
		 * and reused, so badgePos must already be set by then; setupNode sets it in the
		 * constructor, before any status update.
		 */
		private void setBadge(String str) {
			if (str == null && badge != null) {
				badge.removeFromParent();
				badge = null;
			} else {
				if (badge == null) {
					badge = new Sprite();
					addChild(badge);
					badge.setPosition(badgePos);
				}
				badge.setImageName(str);
			}
		}
	}

	private LevelSet zone;

	private ScorePanel zoneScorePanel;

	private View zoneScorePanelHolder;

	/**
	 * Indexed by level index, and each button's tag holds the same index.
	 */
	private LevelButton[] levelButtons;

	private View levelButtonContainer;

	public LevelSelectView(MenuManager menuManager, LevelSet zone) {
		super(menuManager);

		this.zone = zone;

		zoneScorePanel = new ScorePanel();
		zoneScorePanelHolder = new View();
		zoneScorePanelHolder.setInteractionEnabled(false);

		zoneScorePanel.setScoreLabel(Strings.getString("ZoneScoreLabel"));
		zoneScorePanel.setScore(Profile.getProfile().getZoneData(
				zone.getIdentifier()).getTotalScore());

		int numLevels = zone.getLevelCount();
		levelButtons = new LevelButton[numLevels];

		for (int i = 0; i < numLevels; i++) {
			levelButtons[i] = new LevelButton(String.valueOf(i + 1),
					"LevelSelect.levelButton", true);
			levelButtons[i].addListener(levelButtonListener);
			// The tag lets the click handler map a button back to its level without searching the
			// array.
			levelButtons[i].tag = i;
			levelButtonContainer.addChild(levelButtons[i]);
		}

		addChild(zoneScorePanelHolder);
		zoneScorePanelHolder.addChild(zoneScorePanel);
		zoneScorePanelHolder.sizeToFit();
		zoneScorePanelHolder.setWidth(Director.screenSize.width);

		setupNode();
	}

	/**
	 * Creates the container on its first call and returns that same instance afterwards, so
	 * buttons added in the constructor and the content view seen by the superclass are one view.
	 */
	protected View getContentView() {
		if (levelButtonContainer == null) {
			levelButtonContainer = new View();
		}
		return levelButtonContainer;
	}

	protected String getPaddleFrameImageName() {
		return null;
	}

	protected String getBackgroundImageName() {
		return "paddle_levelzone.ctx";
	}

	private Button.Listener levelButtonListener = new Button.Listener() {

		public void buttonClicked(Button button) {
			levelButtonClicked((LevelButton) button);
		}

	};

	/**
	 * The current game is resumed only when it can resume, belongs to this zone and is on the
	 * clicked level; in that case a new GameScene is built only if none exists yet. Any other
	 * click replaces the current game with a new one at the clicked level, along with a fresh
	 * scene.
	 */
	private void levelButtonClicked(Button button) {
		Game oldGame = BrickBreakerApplication.getBrickbreakerApplication()
				.getCurrentGame();
		if (oldGame != null && oldGame.canResume()
				&& oldGame.getLevelSet() == zone
				&& zone.indexOfLevel(oldGame.getLevel()) == button.tag) {
			// old game exists, we just need to create the game scene
			GameScene scene = BrickBreakerApplication.getBrickbreakerApplication()
					.getCurrentGameScene();
			if (scene == null) {
				GameScene gameScene = new GameScene(oldGame);
				BrickBreakerApplication.getBrickbreakerApplication()
						.setCurrentGameScene(gameScene);
			}
		} else {
			// need to create a new game
			Game game = new Game(zone);
			game.gotoLevel(button.tag);
			BrickBreakerApplication.getBrickbreakerApplication().setCurrentGame(
					game);
			GameScene gameScene = new GameScene(game);
			BrickBreakerApplication.getBrickbreakerApplication()
					.setCurrentGameScene(gameScene);
		}
		// The last click point is passed so the scene switch can start from where the player
		// touched.
		BrickBreakerApplication.getBrickbreakerApplication().gotoGameScene(
				PointDetectingButton.lastClickPoint);
	}

	/**
	 * Reads the first button's size, so the zone needs at least one level. The "buttonCols" value
	 * is the maximum number of buttons per row.
	 */
	private void setupNode() {
		LayoutDictionary layoutDict = Layout.getDefaultProperties()
				.getChildDictionary("LevelSelect", true);
		// Centres the background horizontally and aligns its bottom edge with the bottom of the
		// screen.
		background.setX((Director.screenSize.width - background.getWidth()) / 2);
		background.setY(Director.screenSize.height - background.getHeight());
		int buttonPadding, row, startX;
		buttonPadding = layoutDict.getInt("buttonSpacingX");
		int buttonSpacingY = layoutDict.getInt("buttonSpacingY");
		int buttonOffsetY = layoutDict.getInt("buttonYOffset");
		int buttonOffsetX = layoutDict.getInt("buttonXOffsetAdjust");
		int rowsPerGroup = layoutDict.getInt("buttonCols");
		int i;

		int totalRows = (levelButtons.length + rowsPerGroup - 1)
				/ rowsPerGroup;

		int rowWidth = levelButtons[0].getWidth() + buttonPadding;
		int rowHeight = levelButtons[0].getHeight() + buttonSpacingY;

		int paddleGroupHeight = totalRows * rowHeight - buttonSpacingY;
		int paddleGroupYOffset = buttonOffsetY;

		getPaddleFrame();

		// Row count is rounded up; for example 10 buttons with 4 per row gives 3 rows.
		int rows = (levelButtons.length + rowsPerGroup - 1) / rowsPerGroup;

		final int[] rowsInGroup = new int[rows];

		// spread the buttons over the rows starting from the middle row
		for (i = 0; i < levelButtons.length; i++) {
			int rowInGroup = i % rows;
			if (rowInGroup == 0) {
				rowsInGroup[rows / 2]++;
			} else if (rowInGroup % 2 == 1) {
				rowsInGroup[rows / 2 - (rowInGroup + 1) / 2]++;
			} else {
				rowsInGroup[rows / 2 + rowInGroup / 2]++;
			}
		}

		int[] startIndexPerRow = new int[rows];
		// Prefix sums give each row's first button index; counts [3, 4, 3] give [0, 3, 7].
		for (i = 0, totalRows = 0; i < rows; i++) {
			startIndexPerRow[i] = totalRows;
			totalRows += rowsInGroup[i];
		}

		row = 0;

		LayoutDictionary buttonDict = layoutDict
				.getDictionary("levelButton");
		Point badgePos = buttonDict.getPoint("badgePos");

		for (i = 0; i < levelButtons.length; i++) {
			levelButtons[i].badgePos = badgePos;
			int colPosition = -startIndexPerRow[row];

			colPosition += i;
			// Moves to the next row once the column passes the current row's count; with starts
			// [0, 3, 7] button 3 opens row 1 and button 7 opens row 2. This check advances at most
			// one row per button.
			if (colPosition >= rowsInGroup[row]) {
				colPosition = 0;
				row++;
			}
			// The total row width is recomputed for each row so that shorter rows are centred on
			// their own, then shifted by the configured X adjustment.
			totalRows = rowsInGroup[row] * rowWidth - buttonPadding;
			startX = (Director.screenSize.width - totalRows) / 2 + buttonOffsetX;
			levelButtons[i].setPosition(colPosition * rowWidth + startX, row
					* rowHeight + paddleGroupYOffset);
		}

		LayoutDictionary layout = Layout.getDefaultProperties()
				.getChildDictionary("ZoneSelect.totalScorePanel", true);
		layout.getInt("verticalOffset");

		// The panel is centred inside its full-width holder, and the holder is placed so that the
		// panel's bottom meets the screen bottom.
		zoneScorePanel.setPosition(
				(Director.screenSize.width - zoneScorePanel.getWidth()) / 2,
				0);

		zoneScorePanelHolder.setPosition(0, Director.screenSize.height
				- zoneScorePanel.getHeight());
	}

	public String getTitle() {
		return zone.getName().toUpperCase();
	}

	public void menuWillAppear(boolean animated) {
		zoneScorePanel.setScore(Profile.getProfile().getZoneData(
				zone.getIdentifier()).getTotalScore());
		updateButtonStates();
		focusCurrentLevel();

		// The panel is dropped by its own height and then slides back up after 0.35 s over 0.15 s;
		// for example with y 100 and height 40 it moves from 140 to 100.
		if (animated) {
			zoneScorePanel.setY(zoneScorePanel.getY()
					+ zoneScorePanel.getHeight());

			final int zoneScorePanelStartY = zoneScorePanel.getY();
			final int zoneScorePanelEndY = zoneScorePanel.getY()
					- zoneScorePanel.getHeight();
			final int zoneScorePanelX = zoneScorePanel.getX();

			zoneScorePanel.addAction(new SequenceAction(new WaitAction(0.35f),
					new MoveAction(0.15f, zoneScorePanel, new float[][] {
							new float[] { zoneScorePanelX, zoneScorePanelX,
									zoneScorePanelX,
							},
							new float[] { zoneScorePanelStartY,
									zoneScorePanelEndY, zoneScorePanelEndY, }, },
							false, false)));
		}
	}

	/**
	 * Slides the panel down by its height, then after 0.25 s snaps it back to its start Y so that
	 * the next appearance begins from the usual place. onComplete runs at once and does not wait
	 * for this sequence.
	 */
	protected void doPreAnimateOutActions(Runnable onComplete,
			boolean moveForward) {
		final int zoneScorePanelStartY = zoneScorePanel.getY();
		final int zoneScorePanelEndY = zoneScorePanel.getY()
				+ zoneScorePanel.getHeight();
		final int zoneScorePanelX = zoneScorePanel.getX();

		zoneScorePanel.addAction(new SequenceAction(new WaitAction(0.1f),
				new MoveAction(0.15f, zoneScorePanel, new float[][] {
						new float[] { zoneScorePanelX, zoneScorePanelX, },
						new float[] { zoneScorePanelStartY,
								zoneScorePanelEndY, }, }, false, false),
				new WaitAction(0.25f), new CallFunctionAction(new Runnable() {

					public void run() {
						zoneScorePanel.setY(zoneScorePanelStartY);
					}

				})));
		onComplete.run();
	}

	/**
	 * Each setRect overload re-pins the score holder after the superclass changes this view's
	 * frame.
	 */
	public void setRect(Rect rect) {
		super.setRect(rect);
		positionZoneScorePanelHolder();
	}

	public void setRect(float x, float y, float w, float h) {
		super.setRect(x, y, w, h);
		positionZoneScorePanelHolder();
	}

	public void setRect(int x, int y, int width, int height) {
		super.setRect(x, y, width, height);
		positionZoneScorePanelHolder();
	}

	/**
	 * Does nothing until the view is in a scene. The bottom-of-screen point is converted from
	 * scene coordinates into the holder's superview space, so the holder stays at the screen
	 * bottom wherever this view sits.
	 */
	private void positionZoneScorePanelHolder() {
		View scene = getScene();
		if (scene == null)
			return;
		Point point = Point.makePoint(0, Director.screenSize.height
				- zoneScorePanelHolder.getHeight());
		point = View.convertPoint(scene, zoneScorePanelHolder.getSuperView(),
				point, point);
		if (point != null) {
			zoneScorePanelHolder.setY(point.getY());
		}
	}

	public void sceneWillAppear(boolean animated) {
		zoneScorePanel.setScore(Profile.getProfile().getZoneData(
				zone.getIdentifier()).getTotalScore());
		updateButtonStates();
		focusCurrentLevel();
	}

	public void setInitialFocus() {
		focusCurrentLevel();
	}

	/**
	 * A level index outside the button array, including a negative one, leaves focus unchanged.
	 */
	private void focusCurrentLevel() {
		Game oldGame = BrickBreakerApplication.getBrickbreakerApplication()
				.getCurrentGame();
		if (oldGame != null && oldGame.canResume()
				&& oldGame.getLevelSet() == zone) {
			int currentLevel = zone.indexOfLevel(oldGame.getLevel());
			if (currentLevel >= 0 && currentLevel < levelButtons.length) {
				getScene().setFocusedView(levelButtons[currentLevel]);
			}
		}
	}

	/**
	 * The flag starts true, so the first level always unlocks. A locked level that follows a
	 * completed one is set to incomplete in the profile's zone data itself, not just on the
	 * button. For example statuses [complete, locked, locked] unlock the second level only,
	 * because it is not yet complete.
	 */
	private void updateButtonStates() {
		// this handles unlocking the levels
		boolean previousLevelCompleted = true;
		Profile p = Profile.getProfile();
		Profile.ZoneData zoneData = p.getZoneData(zone.getIdentifier());

		for (int i = 0; i < levelButtons.length; i++) {
			int status = zoneData.getLevelData(i).getStatus();
			// a locked level (0) is unlocked once the previous one is completed
			if (status == Level.STATUS_LOCKED && previousLevelCompleted) {
				zoneData.getLevelData(i).setStatus(Level.STATUS_INCOMPLETE);
				status = Level.STATUS_INCOMPLETE;
			}
			// bit 2 marks a completed level
			if ((status & Level.STATUS_COMPLETE) != 0)
				previousLevelCompleted = true;
			else
				previousLevelCompleted = false;

			levelButtons[i].setLevelSetStatus(status, false);
		}
	}

}
