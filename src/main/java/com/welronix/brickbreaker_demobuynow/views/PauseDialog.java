/*
 * Builds the in-game pause menu: a stretched background plus close, level-select, help, reset and
 * main-menu buttons. setupNode lays these out from the DialogView and PauseDialog layout
 * dictionaries and centres the dialog between the menu title bar and the game status bar. Each
 * button reports to buttonClicked, which briefly blocks further clicks and then hands off to the
 * game scene, the menu manager or the Director for scene pops and fades. setupNode reads the
 * buttons' sizes, so it must run after they are created, as the constructor does.
 */
package com.welronix.brickbreaker_demobuynow.views;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.menu.InGameHelpView;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.brickbreaker_demobuynow.scene.main.BrickBreakerMenuView;
import com.welronix.brickbreaker_demobuynow.scene.main.MenuManager;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Director;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.ExpandingImageView;
import com.welronix.ui.transition.FadeTransition;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;

public class PauseDialog extends BrickBreakerMenuView implements Button.Listener
{
	private GameScene scene;
	private Button closeButton;
	private Button levelSelect;
	private Button helpButton;
	private Button resetButton;
	private Button mainMenuButton;
	ExpandingImageView background;
	/**
	 * This point is static, so every PauseDialog writes to and returns the same object; each
	 * setupNode call overwrites it.
	 */
	private static final Point.Int finalLocation=new Point.Int(0,0);
	public PauseDialog(GameScene scene, MenuManager manager) {
		super(manager);
		this.scene=scene;
		
		background=new ExpandingImageView();
		addChild(background);
		background.setFillMode(0);
		
		closeButton=new Button("PauseDialog.closeButton",true);
		closeButton.addListener(this);
		addChild(closeButton);
		
		levelSelect=new Button(Strings.getString("PausedLevelSelect"),"PauseDialog.textButton");
		levelSelect.addListener(this);
		addChild(levelSelect);
		
		helpButton=new Button("PauseDialog.helpButton",true);
		helpButton.addListener(this);
		addChild(helpButton);
		
		resetButton=new Button("PauseDialog.resetButton",true);
		resetButton.addListener(this);
		addChild(resetButton);
		
		mainMenuButton=new Button(Strings.getString("PausedMainMenu"),"PauseDialog.textButton");
		mainMenuButton.addListener(this);
		addChild(mainMenuButton);
		
		// From the close button, focus moving right or up stays on it, and moving down or left
		// goes to levelSelect; moving up from levelSelect returns to close.
		closeButton.setNextFocusOverride(1,0,closeButton);
		closeButton.setNextFocusOverride(0,-1,closeButton);
		closeButton.setNextFocusOverride(0,1, levelSelect);
		closeButton.setNextFocusOverride(-1,0,levelSelect);
		
		levelSelect.setNextFocusOverride(0,-1,closeButton);
		
		setClickAreaPadding(Director.screenSize.height, Director.screenSize.height, Director.screenSize.width, Director.screenSize.width);
		setupNode();
	}
	
	private void setupNode()
	{
		LayoutDictionary baseDict=Layout.getDefaultProperties().getChildDictionary("DialogView",true);
		LayoutDictionary dict=Layout.getDefaultProperties().getChildDictionary("PauseDialog",true);
		
		background.setImage(baseDict.getImage("backgroundImage"));
		background.setStaticEdgeInsets(baseDict.getInsets("backgroundExpandInsets"));
		
		// resetHelpY centres reset and help vertically between the content top and the bottom of
		// the main-menu button. For example, a main-menu height of 40, mainMenuY of 100 and reset
		// height of 60 give (40+100-60)/2 = 40, so reset spans 40..100 and is centred on 70, half
		// of 140.
		Insets.Int contentInsets=Insets.toInt(dict.getInsets("contentInsets"));
		int resetHelpXOutset=dict.getInt("resetHelpXOutset");
		int mainMenuY=dict.getInt("mainMenuY");
		int resetHelpY=(mainMenuButton.getHeight()+mainMenuY-resetButton.getHeight())/2;
		
		// The width is the level-select button plus one outset on each side for reset and help,
		// plus the horizontal content insets. The height runs to the bottom of the main-menu
		// button plus the vertical insets.
		int totalWidth=contentInsets.left+contentInsets.right+resetHelpXOutset*2+levelSelect.getWidth();
		int totalHeight=mainMenuButton.getHeight()+mainMenuY+contentInsets.top+contentInsets.bottom;
		Point closeButtonOffset=dict.getPoint("closeButtonOffset");
		// Anchored to the dialog's right edge, then shifted by the configured offset.
		closeButton.setPosition(totalWidth-closeButton.getWidth()+closeButtonOffset.getX(), closeButtonOffset.getY());
		
		setSize(totalWidth, totalHeight);
		background.setSize(totalWidth, totalHeight);
		
		levelSelect.setPosition((getWidth()-levelSelect.getWidth())/2, contentInsets.top);
		
		resetButton.setPosition(contentInsets.left, contentInsets.top+resetHelpY);
		helpButton.setPosition(totalWidth-helpButton.getWidth()-contentInsets.right, contentInsets.top+resetHelpY);
		
		mainMenuButton.setPosition((getWidth()-mainMenuButton.getWidth())/2, contentInsets.top+mainMenuY);
		
		int titleBarHeight = manager.getTitleBar().getHeight();
		int statusBarHeight = scene.getStatusBar().getHeight();
		
		// Centres the dialog horizontally on screen and vertically in the space between the title
		// bar and the status bar. For example, a screen 480 high, a dialog 200 high and two bars
		// 40 high give (480-200-80)/2+40 = 140, so the dialog spans 140..340, centred on 240, the
		// middle of 40..440.
		finalLocation.x=(Director.screenSize.width-totalWidth)/2;
		finalLocation.y=(Director.screenSize.height-totalHeight-titleBarHeight-statusBarHeight)/2+titleBarHeight;
		setPosition(finalLocation);
	}

	public void buttonClicked(Button button)
	{
		// Disables the whole dialog, then runs an action on the close button that re-enables it
		// after 0.3 s, so clicks in that window are ignored while the chosen response starts.
		setInteractionEnabled(false);
		closeButton.addAction(new SequenceAction(new WaitAction(0.3f), new CommonAction.ChangeEnabledAction(this, true)));

		if (button == closeButton)
			scene.toggleMenu(true);
		else if (button == resetButton)
			resetPressed();
		else if (button == levelSelect)
			levelSelectPressed();
		else if (button == helpButton)
			helpPressed();
		else if (button == mainMenuButton)
			mainMenuPressed();
	}

	private void levelSelectPressed()
	{
		// Pops back to the scene below with a 0.5 s fade and leaves the main scene's menu stack as
		// it is.
		Director.popScene(new FadeTransition(0.5f, true));
	}

	private void helpPressed()
	{
		manager.pushMenu(new InGameHelpView(manager));
	}
	
	public boolean isShowingHelp()
	{
		return (manager.getCurrentMenuView() instanceof InGameHelpView);
	}

	private void resetPressed()
	{
		// Fades to white over 0.3 s. The level is reset and the menu closed only in the completion
		// callback, while the screen is covered, and then the screen fades back in.
		Director.fadeOut(1f * 0.3f, RGBAColor.getWhiteColor(),
				new Runnable()
				{
					public void run()
					{
						scene.resetLevel();
						scene.toggleMenu(false);
						Director.fadeIn(1f * 0.3f);
					}
				});
	}

	private void mainMenuPressed()
	{
		// Unwinds the main scene's menus to the root first, so the root menu is showing once this
		// game scene is popped.
		BrickBreakerApplication.getBrickbreakerApplication().getMainScene().popToRootMenu(false);
		Director.popScene(new FadeTransition(0.5f, true));
	}

	public String getTitle()
	{
		return Strings.getString("PausedTitle");
	}

	public Point getFinalLocation()
	{
		// Returns the shared static point itself, so changing it affects every dialog.
		return finalLocation;
	}

	public void setInitialFocus()
	{
		getScene().setFocusedView(closeButton);
	}
}
