/*
 * Shows a level picker for one level set: numbered buttons laid out in centred rows, plus a score
 * panel that callers place through getZoneScorePanel. Clicking a button either resumes the current
 * game, when it is in this zone and on that level, or starts a new Game at that level; either way
 * it then switches to the game scene. The appear hooks refresh the score, unlock levels after
 * completed ones, update the badges and select the resumable level's button. Layout values come
 * from the "LevelZoneSelect" dictionary.
 */
package com.welronix.brickbreaker_demobuynow.menu.levelselect;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.menu.PointDetectingButton;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.Control;
import com.welronix.ui.node.Sprite;
import com.welronix.util.IterableVector;
import com.welronix.util.Point;
import com.welronix.util.Size;

public class LevelSelectSubview extends View {
	private LevelSet zone;
	private ScorePanel zoneScorePanel;
	private View levelButtonContainer;
	private LevelButton[] levelButtons;
	
	public LevelSelectSubview(Size viewSize, LevelSet levelZone) {
		setSize(viewSize);
		// getContentView creates the button container on first use, so it exists before the
		// setSize call below.
		createAndAddContentView();
		levelButtonContainer.setSize(viewSize);
		
		zone = levelZone;
		
		// The panel is not added as a child here; callers reach it through getZoneScorePanel.
		zoneScorePanel = new ScorePanel("paddle_levelzoneselect_score_top.ctx", "LevelZoneSelect.zoneScorePanel");
		zoneScorePanel.setScoreLabel(Strings.getString("ZoneScoreLabel"));
		zoneScorePanel.setScore(Profile.getProfile().getZoneData(zone.getIdentifier()).getTotalScore());
		
		int levelCount = zone.getLevelCount();
		levelButtons = new LevelButton[levelCount];
		for (int i = 0; i < levelCount; i++) {
			levelButtons[i] = new LevelButton(String.valueOf(i+1), "LevelZoneSelect.levelButton", true);
			levelButtons[i].addListener(levelButtonListener);
			// The tag is the zero-based level index, used both to start a level and to match a
			// resumable game.
			levelButtons[i].tag = i;
			levelButtonContainer.addChild(levelButtons[i]);
		}
		
		setupNode();
		
		// Runs the same refresh as the appear hooks, so the badges and selection are correct
		// before the first display.
		menuWillAppear(false);
	}
	
	public LevelSet getZone() {
		return zone;
	}
	
	protected void createAndAddContentView() {
		View contentView = getContentView();
		if (contentView != null) addChild(contentView);
	}
	
	public ScorePanel getZoneScorePanel() {
		return zoneScorePanel;
	}
	
	protected View getContentView() {
		if (levelButtonContainer == null) levelButtonContainer = new View();
		return levelButtonContainer;
	}
	
	private void levelButtonClicked(Button levelButton) {
		Game game = null;
		Game oldGame = BrickBreakerApplication.getBrickbreakerApplication().getCurrentGame();
		// Resumes only when the current game can resume, belongs to this zone and is on the
		// clicked level; the current game is kept as it is.
		if (oldGame != null && oldGame.canResume() && oldGame.getLevelSet() == zone && zone.indexOfLevel(oldGame.getLevel()) == ((LevelButton)levelButton).tag)
		{
			// An existing game scene is reused; otherwise a new one is built around the old game.
			GameScene gameScene=BrickBreakerApplication.getBrickbreakerApplication().getCurrentGameScene();
			if(gameScene==null){
				GameScene scene=new GameScene(oldGame);
				BrickBreakerApplication.getBrickbreakerApplication().setCurrentGameScene(scene);
			}
		}
		
		else
		{
			// Any other click replaces the current game and its scene with a fresh game at the
			// clicked level.
			game = new Game(zone);
			game.gotoLevel(((LevelButton)levelButton).tag);
			BrickBreakerApplication.getBrickbreakerApplication().setCurrentGame(game);
			
			GameScene gameScene = new GameScene(game);
			BrickBreakerApplication.getBrickbreakerApplication().setCurrentGameScene(gameScene);
		}
		// The scene switch receives the last click point recorded by PointDetectingButton.
		BrickBreakerApplication.getBrickbreakerApplication().gotoGameScene(PointDetectingButton.lastClickPoint);
	}
	
	private Button.Listener levelButtonListener = new Button.Listener() {
		public void buttonClicked(Button levelButton) {
			levelButtonClicked((LevelButton)levelButton);
		}
	};
	
	private void setupNode() {
		LayoutDictionary dict = Layout.getDefaultProperties().getChildDictionary("LevelZoneSelect", true);
		
		int buttonSpacingX = dict.getInt("buttonSpacingX");
		int buttonSpacingY = dict.getInt("buttonSpacingY");
		int buttonYOffset = dict.getInt("buttonYOffset");
		int buttonXOffset = dict.getInt("buttonXOffset");
		int maxHorizontalButtons = dict.getInt("buttonCols");
		
		// Ceiling division: 10 buttons with 4 columns give 3 rows. At least one level is required,
		// because levelButtons[0] is read below.
		int numOfRows = (levelButtons.length+maxHorizontalButtons-1)/maxHorizontalButtons;
		int buttonPitchX = levelButtons[0].getWidth()+buttonSpacingX;
		int buttonPitchY = levelButtons[0].getHeight()+buttonSpacingY;
		int totalButtonHeight = numOfRows*buttonPitchY-buttonSpacingY;
		int topOffset = buttonYOffset;
		
		int currentRow = 0;
		int rows = (levelButtons.length+maxHorizontalButtons-1)/maxHorizontalButtons;
		int[] buttonCountPerRow = new int[rows];
		
		// spread the buttons over the rows, starting at the middle row and alternating above and below it
		for(int i=0; i<levelButtons.length; i++)
		{
			// Example with 3 rows: residue 0 goes to row 1, residue 1 to row 0 and residue 2 to
			// row 2, so 10 buttons give row counts 3, 4 and 3.
			int row = i%rows;
			if(row==0){
				row = rows/2;
			}
			else if(row%2==1){
				row = rows/2-((row+1)/2);
			}
			else{
				row = rows/2+row/2;
			}
			buttonCountPerRow[row]++;
		}
		
		// Prefix sums of the row counts: for counts 3, 4 and 3 this gives 0, 3 and 7.
		int[] buttonsBeforeRow = new int[rows];
		int buttonsPassed = 0;
		for(int i=0; i<rows; i++)
		{
			buttonsBeforeRow[i] = buttonsPassed;
			buttonsPassed+=buttonCountPerRow[i];
		}
		
		Point p = dict.getDictionary("levelButton").getPoint("badgePos");
		
		for (int i = 0; i < levelButtons.length; i++) {
			levelButtons[i].badgePos = p;
			
			// Buttons fill rows top to bottom in index order. With counts 3, 4 and 3, i=3 gives
			// index 3 in row 0, which overflows, so it moves to index 0 of row 1.
			int buttonInRowIdx = i - buttonsBeforeRow[currentRow];
	        if(buttonInRowIdx >= buttonCountPerRow[currentRow])
	        {
	        	buttonInRowIdx = 0;
	        	currentRow++;
	        }
	        
	        // Example: 4 buttons with pitch 60 and spacing 10 give a row width of 230; in a width
	        // of 480 the row starts at 125 plus buttonXOffset.
	        int rowWidth = buttonCountPerRow[currentRow]*buttonPitchX-buttonSpacingX;
			int currentRowStartX = (getWidth()-rowWidth)/2 + buttonXOffset;
			levelButtons[i].setPosition(currentRowStartX+buttonInRowIdx*buttonPitchX,topOffset+buttonPitchY*currentRow);			
		}
	}
	
	/**
	 * The title is the zone name in upper case.
	 */
	public String getTitle() {
		return zone.getName().toUpperCase();
	}
	
	/**
	 * Refreshes from the profile each time: score first, then the lock and badge states, then the
	 * selection.
	 */
	public void menuWillAppear(boolean animated) {
		zoneScorePanel.setScore(Profile.getProfile().getZoneData(zone.getIdentifier()).getTotalScore());
		updateButtonStates();
		focusCurrentLevel();
	}
	
	public void sceneWillAppear(boolean animated) {
		zoneScorePanel.setScore(Profile.getProfile().getZoneData(zone.getIdentifier()).getTotalScore());
		updateButtonStates();
		focusCurrentLevel();
	}
	
	public void setInitialFocus() {
		focusCurrentLevel();
	}
	
	/**
	 * Selects only the button of a resumable game in this zone and deselects its sibling controls;
	 * in any other case no button is selected.
	 */
	private void focusCurrentLevel() {
		Game oldGame = BrickBreakerApplication.getBrickbreakerApplication().getCurrentGame();
		if (oldGame != null && oldGame.canResume() && oldGame.getLevelSet() == zone)
		{
			int currentLevel = zone.indexOfLevel(oldGame.getLevel());
			if(currentLevel>=0 && currentLevel < levelButtons.length)
			{
				Button thisButton=levelButtons[currentLevel];
				// Siblings are taken from the button's actual parent, so every Control in the
				// container is cleared, not only level buttons.
				IterableVector siblings = thisButton.getSuperView().getChildrenNodes();
				for (IterableVector.Enumerator children = siblings.objectEnumerator(); children.hasMoreElements();) {
					Object child = children.nextElement();
					if (child != thisButton && child instanceof Control) {
						((Control)child).setSelected(false);
					}
				}
				thisButton.setSelected(true);
			}
		}
		else {
			for (int i = 0; i < levelButtons.length; i++) {
				levelButtons[i].setSelected(false);
			}
		}
	}
	
	/**
	 * Walks the levels in order, unlocking each locked level whose predecessor is complete, and
	 * writes the new status back into the profile's zone data.
	 */
	private void updateButtonStates()
	{
		Profile p = Profile.getProfile();
		Profile.ZoneData zoneData = p.getZoneData(zone.getIdentifier());
		boolean previousCompleted = true;
		for(int i=0; i<levelButtons.length; i++)
		{
			// previousCompleted starts true, so level 0 is always unlocked. Example: complete,
			// locked, locked becomes complete, incomplete, locked.
			int status = zoneData.getLevelData(i).getStatus();
			// a locked level becomes available once the level before it is completed
			if (status == Level.STATUS_LOCKED && previousCompleted) {
				zoneData.getLevelData(i).setStatus(Level.STATUS_INCOMPLETE);
				status = Level.STATUS_INCOMPLETE;
			}
			// Any status that shares a bit with STATUS_COMPLETE counts as completed for unlocking
			// the next level.
			if ((status & Level.STATUS_COMPLETE) != 0) {
				previousCompleted = true;
			}
			else {
				previousCompleted = false;
			}
			levelButtons[i].setLevelSetStatus(status, false);
			
		}
	}
	
	/**
	 * Level button with a star badge sprite; badgePos must be set before the first badge is shown,
	 * because the sprite is placed there when it is created.
	 */
	private static class LevelButton extends PointDetectingButton {
		private Sprite badge;
		public Point badgePos;
		
		public LevelButton (String title, String style, boolean extendsDefaultStyle) {
			super(title, style, extendsDefaultStyle);
			setBehavior(2);
		}
		
		/**
		 * Status is matched exactly: a plain completion shows the same empty star as an incomplete
		 * level, and only a locked level disables interaction. A value not listed leaves the
		 * button unchanged.
		 */
		public void setLevelSetStatus(int status)
		{
			switch (status)
			{
			case Level.STATUS_INCOMPLETE:
				setInteractionEnabled(true);
				setBadge("star_empty.ctx");
				break;
			case Level.STATUS_COMPLETE:
				setInteractionEnabled(true);
				setBadge("star_empty.ctx");
				break;
			case Level.STATUS_COMPLETE_SILVER:
				setInteractionEnabled(true);
				setBadge("star_silver.ctx");
				break;
			case Level.STATUS_COMPLETE_GOLD:
				setInteractionEnabled(true);
				setBadge("star_gold.ctx");
				break;
			case Level.STATUS_COMPLETE_BRONZE:
				setInteractionEnabled(true);
				setBadge("star_bronze.ctx");
				break;
			case Level.STATUS_LOCKED:
				setInteractionEnabled(false);
				setBadge("star_lock.ctx");
				break;
			}
		}
		
		public void setLevelSetStatus(int status, boolean animated) {
			setLevelSetStatus(status);
		}
		
		public boolean isInteractionEnabled()
		{
			return interactionEnabled;
		}
		
		/**
		 * A null name removes the current badge; any other name creates the sprite on first use
		 * and then only swaps its image.
		 */
		private void setBadge(String badgeTextureName) {
			if(badgeTextureName==null && badge!=null){
				badge.removeFromParent();
				badge = null;
			}
			else
			{
				if(badge==null){
					badge = new Sprite();
					this.addChild(badge);
					badge.setPosition(badgePos);
				}
				badge.setImageName(badgeTextureName);
			}
		}
		
	}
}
