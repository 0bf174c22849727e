/*
 * Builds the main menu scene as stacked layers: a fixed backdrop image, the drifting 3D bricks,
 * static bricks, a content view where MenuManager shows the current menu, and the title on top.
 * Navigation calls are forwarded to the MenuManager. As its listener, the scene removes the three
 * background layers while a menu is opaque and reinserts them when it is not. Appearing starts the
 * music, and escape presses the scene leaves unhandled go to the menu stack.
 */
package com.welronix.brickbreaker_demobuynow.scene.main;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.PreferenceKeys;
import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.controllers.MessageQueue;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.game.Tutorial;
import com.welronix.brickbreaker_demobuynow.menu.MainMenuView;
import com.welronix.brickbreaker_demobuynow.menu.SoundPromptView;
import com.welronix.brickbreaker_demobuynow.menu.levelselect.LevelSelectView;
import com.welronix.brickbreaker_demobuynow.menu.levelselect.LevelZoneSelectView;
import com.welronix.brickbreaker_demobuynow.menu.levelselect.ZoneSelectView;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.brickbreaker_demobuynow.views.FullScreenTutorial;
import com.welronix.system.Image;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.ui.Scene;
import com.welronix.ui.Texture2D;
import com.welronix.ui.View;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.scene.SceneDelegateAdapter;
import com.welronix.util.Point;
import com.welronix.util.Rect;

import java.util.Stack;

import javax.microedition.khronos.opengles.GL10;

public class MainScene extends Scene implements Tutorial.TutorialMessageDisplayer, MenuManager.Listener {
	private MenuTitleView menuTitle;
	private BackgroundBrickView backgroundBricks;
	private StaticBrickView staticBricks;
	private View contentView;
	private MenuManager menuManager;
	private View background;
	private MessageQueue queue;
	private boolean stopMusicOnDisappear;
	
	public MainScene(boolean isStartup) {
		super();
		// Depth is cleared along with color because the brick background is drawn in 3D.
		clearBits = GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT;
		
		addDelegate(CheatCodes.SHARED_INSTANCE);
		
		LayoutDictionary mainSceneProperties = Layout.getDefaultProperties().getChildDictionary("MainScene", true);
		int titleBarHeight = mainSceneProperties.getInt("titleBarHeight");

		staticBricks = new StaticBrickView();

		menuTitle = new MenuTitleView();

		background = new View();
		Texture2D texture = (Texture2D) Image.getImage("menu_background_back.ctx").getNativeObject();
		background.texture = texture;
		background.setSize(texture.getWidth(), texture.getHeight());
		// Children go in back to front: background, backgroundBricks, staticBricks, contentView,
		// menuTitle, then any sound prompt; becameTransparent relies on the first three being at
		// indices 0 to 2.
		addChild(background);
		Point bgPos = mainSceneProperties.getPoint("backgroundOffset");
		background.setPosition(bgPos);

		Point blockPos = mainSceneProperties.getPoint("blockOffset");
		backgroundBricks = new BackgroundBrickView();

		// The brick area is shortened by the title bar height, and its aspect ratio sets how far
		// sideways the bricks travel.
		backgroundBricks.setRect(blockPos.getX(), blockPos.getY(), getWidth(), getHeight() - titleBarHeight);
		addChild(backgroundBricks);
		// Ten formations start on screen so the background is not empty while the first ones drift
		// in.
		backgroundBricks.seed(10);

		addChild(staticBricks);

		contentView = new View();
		addChild(contentView);

		menuManager = new MenuManager(contentView,menuTitle);
		menuManager.addListener(this);
		BrickBreakerMenuView view = new MainMenuView(menuManager);
		menuManager.pushMenu(view,false);	

		addChild(menuTitle);

		// The sound prompt covers the menu below the title bar, once, on the first start
		if (!Preferences.getSharedPreferences().getBoolean(PreferenceKeys.SOUND_PROMPT_DISABLED)) {
			// The flag is stored as soon as the prompt is built, not when it is answered.
			Preferences.getSharedPreferences().set(PreferenceKeys.SOUND_PROMPT_DISABLED, true);
			SoundPromptView soundPrompt = new SoundPromptView();
			soundPrompt.setSize(getWidth(), getHeight());
			soundPrompt.centerInInsets(titleBarHeight, 0, 0, 0);
			addChild(soundPrompt);
		}

		addDelegate(new SceneDelegateAdapter() {
			public boolean unhandledEscapePressed(Scene scene, KeyEvent kevt) {
				return menuManager.escapePressed(kevt);
			}
		});
	}

	public void popMenuView() {
		menuManager.popMenuView();
	}

	private void popMenuView(boolean animated) {
		menuManager.popMenuView(animated);
	}
	
	public void pushMenu(BrickBreakerMenuView vc) {
		menuManager.pushMenu(vc);
	}
	
	public void pushMenu(BrickBreakerMenuView vc, boolean animated) {
		menuManager.pushMenu(vc,animated);
	}

	public void update(float dt) {
		// All children, the bricks included, advance by dt times the cheat-code factor: with a
		// factor of 2, a 0.016 s frame counts as 0.032 s.
		super.update(dt * CheatCodes.timeDistortionFactor);
	}

	/**
	 * Restores the title of the menu on top, its image name if it has one or else its text, then
	 * tells that menu the scene is appearing again.
	 */
	public void dismissedDialog() {
		final BrickBreakerMenuView cmdMenuView =  menuManager.getCurrentMenuView();
		String img = cmdMenuView.getTitleImage();
		boolean pic = false;
		String msg;
		if (img == null) {
			msg = cmdMenuView.getTitle();
		} else {
			msg = img;
			pic = true;
		}
		menuTitle.setTitle(msg, pic, true, true, 1);
		cmdMenuView.sceneWillAppear(false);
	}

	public void gotoSelectZone() {
		boolean foundZoneView = false;
		Stack menuStack = menuManager.getMenuStack();
		// Pops without animation until a zone selection view is on top or the stack is empty; if
		// none was found, the device's variant is pushed.
		while ((menuStack.size() > 0) && (foundZoneView == false)) {
			BrickBreakerMenuView topView = menuManager.getCurrentMenuView();
			if ((topView instanceof ZoneSelectView) || (topView instanceof LevelZoneSelectView)) {
				foundZoneView = true;
			} else {
				popMenuView(false);
			}
		}
		if (foundZoneView == false) {
			BrickBreakerMenuView view;
			if (BrickBreakerApplication.isTablet()) {
				view = new LevelZoneSelectView(menuManager);
			} else {
				view = new ZoneSelectView(menuManager);
			}
			pushMenu(view,false);	
		}
	}
	
	/**
	 * A tablet gets one combined view with the zone preselected; otherwise the zone list is pushed
	 * and then the level list above it.
	 */
	public void gotoSelectLevel(LevelSet levelZone) {
		if (BrickBreakerApplication.isTablet()) {
			LevelZoneSelectView zoneView = new LevelZoneSelectView(menuManager);
			pushMenu(zoneView,false);
			zoneView.selectZone(levelZone.getIdentifier(), false);
		} else {
			BrickBreakerMenuView view = new ZoneSelectView(menuManager);
			pushMenu(view,false);	
			view = new LevelSelectView(menuManager,levelZone);
			pushMenu(view,false);	
		}
	}

	public void popToRootMenu(boolean animated) {
		menuManager.popToRootMenu(animated);
	}

	public void sceneWillAppear(boolean animated) {
		super.sceneWillAppear(animated);
		menuManager.getCurrentMenuView().sceneWillAppear(animated);
		SoundManager.playMusic();
		// Reset on every appearance, so setStopMusicOnDisappear(false) covers only the next
		// disappearance.
		stopMusicOnDisappear = true;
	}

	public void sceneDidAppear(boolean animated) {
		menuManager.getCurrentMenuView().sceneDidAppear(animated);
	}

	/**
	 * Explicitly set whether the music should stop when this scene disappears.
	 */
	public void setStopMusicOnDisappear(boolean value) {	
		this.stopMusicOnDisappear = value;
	}

	public void sceneWillDisappear(boolean animated) {
		if (stopMusicOnDisappear) {
			SoundManager.stopMusic();
		}
	}

	public MessageQueue getMessageQueue() {
		// Created on first request and registered as a delegate once; later calls return the same
		// queue.
		if (queue == null) {
			queue = new MessageQueue();
			addDelegate(queue);
		}
		return queue;
	}

	public Rect.Int getTutorialContentRect() {
		return null;
	}

	public void displayFullScreenTutorial(FullScreenTutorial tutorialView) {}

	/**
	 *  The menu now covers everything behind it, so the background views are taken out of the scene.
	 */
	@Override
	public void becameOpaque(MenuManager menuManager) {
		background.removeFromParent();
		backgroundBricks.removeFromParent();
		staticBricks.removeFromParent();
	}

	/**
	 *  The menu no longer covers everything, so the background views are put back behind it.
	 */
	@Override
	public void becameTransparent(MenuManager menuManager) {
		// Indices 0 to 2 put the layers back beneath contentView and the title, in constructor
		// order.
		insertChild(background, 0);
		insertChild(backgroundBricks, 1);
		insertChild(staticBricks, 2);			
	}
	
	/**
	 * We treat the trackball at the scene level and just eat it.
	 */
	public boolean trackballEvent(TrackballEvent evt) {
		return true;
	}

}
