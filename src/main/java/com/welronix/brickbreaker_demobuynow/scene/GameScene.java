/*
 * Runs the in-game screen for a brick-breaker level: it owns the room view, status bar, paddle
 * controller and a lazily built pause menu, and forwards each frame to the Game only while the
 * integer gamePauseLevel is zero. Every overlay that must freeze play (scene transitions, the
 * level-start banner, queued messages, full-screen tutorials, the pause menu) raises that counter
 * when it starts and lowers it when it ends, so these calls must stay paired. Game callbacks drive
 * the flow: a missed last ball shows a miss banner and resets the paddle, a completed level opens
 * the score dialog, and closing it moves to a bonus level, the next level or out of the zone. In
 * demo mode the shared ad manager is shown, hidden or reopened at these same points.
 */
package com.welronix.brickbreaker_demobuynow.scene;

import com.welronix.brickbreaker_demobuynow.AdsManager;
import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.controllers.MessageQueue;
import com.welronix.brickbreaker_demobuynow.controllers.PaddleController;
import com.welronix.brickbreaker_demobuynow.game.Ball;
import com.welronix.brickbreaker_demobuynow.game.Bonus;
import com.welronix.brickbreaker_demobuynow.game.BrickFragment;
import com.welronix.brickbreaker_demobuynow.game.Bullet;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.GameRoom;
import com.welronix.brickbreaker_demobuynow.game.Item;
import com.welronix.brickbreaker_demobuynow.game.Key;
import com.welronix.brickbreaker_demobuynow.game.LaserBeamGroup;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.game.Missile;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.game.SafetyNetWall;
import com.welronix.brickbreaker_demobuynow.game.Special;
import com.welronix.brickbreaker_demobuynow.game.SpikeBall;
import com.welronix.brickbreaker_demobuynow.game.Tutorial;
import com.welronix.brickbreaker_demobuynow.scene.main.MainScene;
import com.welronix.brickbreaker_demobuynow.scene.main.MenuManager;
import com.welronix.brickbreaker_demobuynow.scene.main.MenuTitleView;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.brickbreaker_demobuynow.views.ForceShieldOverlay;
import com.welronix.brickbreaker_demobuynow.views.FullScreenTutorial;
import com.welronix.brickbreaker_demobuynow.views.GameOverView;
import com.welronix.brickbreaker_demobuynow.views.LevelNumberDisplayer;
import com.welronix.brickbreaker_demobuynow.views.MessageView;
import com.welronix.brickbreaker_demobuynow.views.PauseDialog;
import com.welronix.brickbreaker_demobuynow.views.RoomView;
import com.welronix.brickbreaker_demobuynow.views.ScoreDialog;
import com.welronix.brickbreaker_demobuynow.views.SpecialDisplay;
import com.welronix.brickbreaker_demobuynow.views.StatusBar;
import com.welronix.brickbreaker_demobuynow.views.TutorialView;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.ui.Director;
import com.welronix.ui.Scene;
import com.welronix.ui.View;
import com.welronix.ui.action.ActionRunner;
import com.welronix.ui.action.BackgroundColorAction;
import com.welronix.ui.action.CallFunctionAction;
import com.welronix.ui.action.CommonAction;
import com.welronix.ui.action.CompositeAction;
import com.welronix.ui.action.FadeToAction;
import com.welronix.ui.action.MoveAction;
import com.welronix.ui.action.ScaleAction;
import com.welronix.ui.action.SequenceAction;
import com.welronix.ui.action.WaitAction;
import com.welronix.ui.control.Button;
import com.welronix.ui.event.KeyEvent;
import com.welronix.ui.event.TrackballEvent;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;
import com.welronix.ui.scene.SceneDelegateAdapter;
import com.welronix.ui.transition.FadeTransition;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;

import java.util.Vector;

public class GameScene extends Scene implements Game.Listener, Tutorial.TutorialMessageDisplayer, MessageQueue.Listener, GameRoom.ObjectCreationListener, Special.Listener, FullScreenTutorial.Listener {
	private static final RGBAColor PAUSE_BACKGROUND = new RGBAColor(0.0f, 0.0f, 0.0f, 0.5f);
	private static final RGBAColor TRANSPARENT = RGBAColor.getClearColor();
	private static final float PAUSE_MENU_ANIMATE_TIME = 0.2f;

	private Game game;
	private RoomView roomView;
	private StatusBar statusBar;
	private PaddleController paddleController;
	private PauseDialog pauseDialog;
	private ScoreDialog scoreDialog;
	private MenuTitleView pauseTitleBar;
	private MenuManager manager;
	private ActionRunner cancelableActions = new ActionRunner();
	private View redView = new View();
	private int gamePauseLevel = 0;

	private static int specialSpacing;

	private View menuContentView;
	private View hintView;

	private MessageQueue queue = new MessageQueue();

	private Vector activeSpecials = new Vector();
	private ForceShieldOverlay forceShieldOverlay;
	private Button pauseButton;

	private boolean menuAnimating;
	private boolean canShowMenu = true;

	private boolean levelComplete;

	public GameScene(Game theGame) {
		game = theGame;

		// A game that has already been played skips the level-start banner; a fresh game shows it
		// on first appearance or once the pause menu closes.
		levelStartAnimationDone = !game.isPristine();
		
		roomView = new RoomView(game, this);
		addDelegate(queue);
		queue.addListener(this);
		addDelegate(CheatCodes.SHARED_INSTANCE);
		addChild(roomView);
		statusBar = new StatusBar(game);
		addChild(statusBar);
		addDelegate(cancelableActions);
		setupNode();
		this.texture = null;
		// The root node draws no texture of its own; the room view and overlays cover the screen.
		clearBits = 256;

		// The control method stored in preferences picks the controller; updatePreferences swaps
		// it later if that value changes.
		paddleController = PaddleController.getControllerForMethod(game, roomView, Preferences.getSharedPreferences().getInt("controlMethod"));

		// Half-opaque red overlay kept hidden and flashed by ballPassedPaddle.
		redView.setBackgroundColor(RGBAColor.getRedColor());
		addChild(redView);
		redView.setOpacity(0.5f);
		redView.setVisible(false);
		
		game.addListener(this);
		
		// Actions on this runner can be cancelled, which covers the delayed miss-and-reset
		// sequence.
		cancelableActions.setCancelable(true);
		
		// Registering for new objects and then walking the existing ones catches a safety wall and
		// specials that were created before this scene existed, such as when resuming a game.
		game.getRoom().addObjectCreationListener(this);
		SafetyNetWall currentSafetyWall = game.getRoom().getCurrentSafetyWall();
		if (currentSafetyWall != null) {
			safetyWallCreated(currentSafetyWall);
		}
		Vector allObjects = game.getRoom().getAllObjects();
		int count = allObjects.size();
		for(int i = 0; i < count; i++) {
			Object obj = allObjects.elementAt(i);
			if(obj instanceof Special) {
				specialCreated((Special) obj);
			}
		}
		
		addChild(paddleController);
		setFocusedView(paddleController);
		// Escape is ignored while the menu slides; with the menu open it is handed to the menu
		// manager and pops the scene only if the menu did not use it; after game over it leaves;
		// otherwise it opens the pause menu. It always reports the key as handled.
		addDelegate(new SceneDelegateAdapter() {
			@Override
			public boolean unhandledEscapePressed(Scene scene, KeyEvent event) {
				if(!menuAnimating) {
					if(isMenuVisible()) {
						if(!manager.escapePressed(event)) {
							Director.popScene(new FadeTransition(0.5f, true));
						}
					} else if (game.isGameOver()) {
						Director.popScene(new FadeTransition(0.5f, true));
					} else {
						toggleMenu(true);
					}
				}
				return true;
			}
		});
		// The pause button is moved from the status bar into the scene, so its position is first
		// converted into scene coordinates to keep it at the same spot on screen.
		pauseButton = statusBar.getPauseButton();
		Point currentPos = pauseButton.getPosition();
		pauseButton.setPosition(View.convertPoint(pauseButton.getSuperView(), this, currentPos, currentPos));
		addChild(pauseButton);
		pauseButton.addListener(new Button.Listener() {
			
			public void buttonClicked(Button button) {
				pausePressed();
			}
		});
	}

	private void setupNode() {
		// Also sizes the room view to the area above the status bar; called again from layout and
		// after each room rebuild.
		specialSpacing = Layout.getDefaultProperties().getChildDictionary("game.GameScene", true).getInt("specialSpacing");
		roomView.setSize(getWidth(), getHeight() - statusBar.getHeight());
	}
	
	public void update(float dt) {
		// The ad manager is ticked with real elapsed time, before the cheat time factor is
		// applied.
		if (BrickBreakerApplication.getBrickbreakerApplication().demoMode) {
			BrickBreakerApplication.getBrickbreakerApplication().adManager.update(dt, this);
 		}
		dt *= CheatCodes.timeDistortionFactor;
		// Game logic and hint checks run only when nothing has paused play; super.update below
		// still runs, so UI actions keep animating while the game is frozen.
		if (gamePauseLevel == 0) {
			game.update(dt);
			int hintState = paddleController.getUserNeedsHint();
			switch (hintState) {
			// State 0 means no hint is needed: any shown hint fades out over 0.3 s and is then
			// removed from its parent.
			case 0:
				if (hintView != null) {
					hintView.removeAllActions();
					hintView.addAction(new SequenceAction(new FadeToAction(0.3f, hintView, 0),
							new CommonAction.RemoveFromParentAction(hintView)));
					hintView = null;
				}
				break;
			case 1:
			// States 1 and 2 both show a single hint, created only when none exists, faded in to
			// half opacity over 0.5 s.
			case 2:
				if (hintView == null) {
					if (BrickBreakerApplication.shouldShowTrackballTutorials()) {
						hintView = new Label(Strings.getString("TutorialTrackballLaunch"));
						hintView.sizeToFit();
						hintView.setPosition((Director.screenSize.width - hintView.getWidth()) / 2, hintView.getHeight() / 10 + 3);
					} else {
						hintView = new TutorialView(false, true);
						hintView.setScale(0.25f);
						// The view is drawn at a quarter scale, so a quarter of its width is used
						// to centre it horizontally.
						hintView.setPosition((Director.screenSize.width - hintView.getWidth() / 4) / 2, 0);
					}
					addChild(hintView);
					hintView.setOpacity(0);
					hintView.addAction(new FadeToAction(0.5f, hintView, 0.5f));
				}
				break;
			}
		}
		super.update(dt);
	}

	public void sceneWillAppear(boolean animated) {
		if(isMenuVisible()) {
			manager.getCurrentMenuView().sceneWillAppear(animated);
		}
		// Play stays frozen during the transition; sceneDidAppear undoes this step.
		setGamePauseLevel(gamePauseLevel + 1);
		if (!levelStartAnimationDone && !isMenuVisible()) {
			doLevelStartAnimation();
			levelStartAnimationDone = true;
		}
	}

	public void sceneDidAppear(boolean animated) {
		if(isMenuVisible()) {
			manager.getCurrentMenuView().sceneDidAppear(animated);
		}
		setGamePauseLevel(gamePauseLevel - 1);
		if (!isMenuVisible() && BrickBreakerApplication.getBrickbreakerApplication().demoMode) {
			AdsManager adManager = BrickBreakerApplication.getBrickbreakerApplication().adManager;
			adManager.setAdsVisible(true);
		}
	}

	public void sceneWillDisappear(boolean animated) {
	}
	
	private void makeAdVisible() {
		if (BrickBreakerApplication.getBrickbreakerApplication().demoMode) {
			BrickBreakerApplication.getBrickbreakerApplication().adManager.setAdsVisible(true);
		}
	}
	
	private void makeAdDisappear( ) {
		if (BrickBreakerApplication.getBrickbreakerApplication().demoMode) {
			BrickBreakerApplication.getBrickbreakerApplication().adManager.setAdsVisible(false);
		}
	}

	/**
	 * Any lost ball flashes the red overlay: it holds for 0.5 s, fades out over 1 s, then is
	 * hidden and set back to 0.5 opacity for the next flash.
	 */
	public void ballPassedPaddle(Ball ball, boolean wasLastBall) {
		redView.setVisible(true);
		redView.addAction(new SequenceAction(
			new WaitAction(0.5f),
			new FadeToAction(1, redView, 0),
			new CallFunctionAction(new Runnable() {
				
				public void run() {
					redView.setVisible(false);
					redView.setOpacity(0.5f);
				}
			})));
		// Only losing the last ball shows the miss banner and, after about 1 s, resets paddle and
		// ball on the cancelable runner.
		if (wasLastBall) {
			final Sprite missText = new Sprite("text_miss.ctx");
			SoundManager.play("miss.ogg");
			paddleController.missed();
			missText.setOpacity(0);
			missText.setPosition((Director.screenSize.width - missText.getWidth()) / 2, (Director.screenSize.height - missText.getHeight()) / 2);
			missText.setAnchorPoint(0.5f, 0.5f);
			addChild(missText);
			
			cancelableActions.addAction(new SequenceAction(
					new CompositeAction(
							new FadeToAction(0.25f, missText, 1),
							new ScaleAction(0.25f, missText, 0.5f, 1, 1.3f, 1)),
					new WaitAction(0.75f),
					new CallFunctionAction(new Runnable() {
						public void run() {
							missText.removeFromParent();
							// The controller and 3D paddle are reset only when the game reports a
							// reset; in demo mode ads reopen only after more than 60 s on the
							// reopen timer.
							if(game.resetPaddleAndBall()) {
								paddleController.reset();
								roomView.getRoom3D().getPaddle3D().reset();
								if (BrickBreakerApplication.getBrickbreakerApplication().demoMode) {
									AdsManager adManager = BrickBreakerApplication.getBrickbreakerApplication().adManager;
									if (adManager.adReopenTimer > 60.0f) {
										adManager.setAdsOpen(true);
									}
								}
							}
						}
					})));
		}
	}

	public ActionRunner getActionRunner() {
		return cancelableActions;
	}

	protected void layout() {
		super.layout();
		setupNode();
	}

	public void pausePressed() {
		pause();
	}

	/**
	 * While the menu is sliding, the first non-animated toggle drops whatever half-finished state
	 * it is in, and the second shows the menu at once if the first hid it. Either way the menu
	 * ends up open with no pending actions.
	 */
	public void pause() {
		if (!menuAnimating) {
			if (!isMenuVisible()) {
				toggleMenu(true);
			}
		} else {
			toggleMenu(false);
			
			if(!isMenuVisible()) {
				toggleMenu(false);
			}
		}
	}

	public void resume() {
	}

	/**
	 * Blocks the pause menu, stops listening for new room objects so collected specials are no
	 * longer shown, and hands control to the score dialog.
	 */
	public void levelCompleted() {
		if (BrickBreakerApplication.getBrickbreakerApplication().demoMode) {
			AdsManager adManager = BrickBreakerApplication.getBrickbreakerApplication().adManager;
			adManager.setAdsOpen(false);
			adManager.setAdsVisible(false);
		}

        canShowMenu = false;
        SoundManager.setBGMTrack(2);
        SoundManager.playMusic();

		levelComplete = true;
		game.getRoom().removeObjectCreationListener(this);

		scoreDialog = new ScoreDialog(this);

		scoreDialog.addListener(new ScoreDialog.Listener() {
			public void dialogClosed(ScoreDialog dialog, final boolean reset) {
				Runnable dialogCloseCode = new Runnable() {
					public void run() {
						handleDialogClose(reset);
					}
				};
				// In demo mode, moving on (not replaying) first goes through the demo scene, which
				// receives the close handling to run afterwards.
				if( !reset && BrickBreakerApplication.getBrickbreakerApplication().demoMode ) {
					BrickBreakerApplication.getBrickbreakerApplication().gotoDemoScene(dialogCloseCode);
				} else {					
					dialogCloseCode.run();
				}
			}
		});

		scoreDialog.scheduleInAnimations(this);
	}

	/**
	 * Replay rebuilds the current level; otherwise a bonus level, the next level or leaving the
	 * zone is chosen, and the game is saved in every non-replay case.
	 */
	private void handleDialogClose(boolean reset) {
		if(reset) {
			resetLevel();
		} else {
			LevelSet set = game.getLevelSet();
			Level level = game.getLevel();
			boolean displayNeedsReset = false;
			// A non-bonus level leads to the bonus level if one is available and the zone is not
			// yet all gold, or if the zone is all gold, this was its last level and the final
			// score reached the gold mark; otherwise the next level is tried.
			if(!level.isBonusLevel() && (set.isBonusLevelAvailable() && set.getStatus() != LevelSet.STATUS_COMPLETED_ALL_GOLD || 
					set.getStatus() == LevelSet.STATUS_COMPLETED_ALL_GOLD && game.getCurrentLevelIndex() == set.getLevelCount()-1 &&
					game.getLevelScoreIncludingFinalBonuses() >= level.getGoldLevel())) {
				game.gotoBonusLevel();
				displayNeedsReset = true;
			} else if (game.gotoNextLevel()) {
				displayNeedsReset = true;
			} else {
				// No further level: the application drops its current game and scene before
				// leaving.
				BrickBreakerApplication.getBrickbreakerApplication().setCurrentGameScene(null);
				BrickBreakerApplication.getBrickbreakerApplication().setCurrentGame(null);
				
				// Only finishing this zone plays the ending video and shows a completion message;
				// any other zone returns to zone selection.
				if( game.getLevelSet().getIdentifier().equals("com.welronix.brickbreaker_demobuynow.levelsets.space") ) {					
					Director.fadeOut(0.5f, RGBAColor.getBlackColor(), new Runnable() {
						public void run() {
							BrickBreakerApplication.getBrickbreakerApplication().playVideo("youwin.m4v", true, new Runnable() {
								public void run() {
									MainScene scene = BrickBreakerApplication.getBrickbreakerApplication().getMainScene();
									scene.popToRootMenu(false);
									MessageQueue mainQueue = scene.getMessageQueue();
									int count = (LevelSet.getLevelSetCount());
									int worstStatus = LevelSet.STATUS_COMPLETED_ALL_GOLD;
									for (int i = 0; i < count; ++i) {
										LevelSet zone = LevelSet.getLevelSetAtIndex(i);
										// refreshStatus gives the status before the refresh; when
										// it changed, that earlier status is written back into the
										// profile's zone data.
										int oldStatus = zone.refreshStatus();
										int newStatus = zone.getStatus();
										if(oldStatus != newStatus) {
											Profile.getProfile().getZoneData(zone.getIdentifier()).setStatus(oldStatus);
										}
										// Tracks the lowest status over all zones, starting from
										// all-gold; that minimum picks the completion message,
										// with the plain message for anything below all-bronze.
										if(newStatus < worstStatus) {
											worstStatus = newStatus;
										}
									}
									switch(worstStatus) {
									case LevelSet.STATUS_COMPLETED_ALL_BRONZE:
										mainQueue.queueMessage(new MessageQueue.Message(Strings.getString("GameCompletedBronze")));
										break;
									case LevelSet.STATUS_COMPLETED_ALL_SILVER:
										mainQueue.queueMessage(new MessageQueue.Message(Strings.getString("GameCompletedSilver")));
										break;
									case LevelSet.STATUS_COMPLETED_ALL_GOLD:
										mainQueue.queueMessage(new MessageQueue.Message(Strings.getString("GameCompletedGold")));
										break;
									default:
										mainQueue.queueMessage(new MessageQueue.Message(Strings.getString("GameCompleted")));
										break;
									}
									Director.popScene(null);
									Director.fadeIn(0.5f);
								}
							});
						}
					});
				} else {
					MainScene scene = BrickBreakerApplication.getBrickbreakerApplication().getMainScene();
					scene.gotoSelectZone();
					Director.popScene();
				}
			}
			// A new level is loaded into the Game, so the room view is rebuilt from it, the
			// creation listener removed in levelCompleted is added back, and the view is sent
			// behind the overlays.
			if (displayNeedsReset) {
				if (BrickBreakerApplication.getBrickbreakerApplication().demoMode) {
					AdsManager adManager = BrickBreakerApplication.getBrickbreakerApplication().adManager;
					adManager.setAdsVisible(true);
				}
				if (forceShieldOverlay != null) {
					forceShieldOverlay.setSafetyNetWall(null);
					forceShieldOverlay.removeFromParent();
				}
				levelComplete = false;
				roomView.removeFromParent();
				roomView = new RoomView(game, this);
				addChild(roomView);
				game.getRoom().addObjectCreationListener(this);
				sendChildToBack(roomView);
				setupNode();
				paddleController.reset();
				doLevelStartAnimation();
				canShowMenu = true;
			}
			BrickBreakerApplication.getBrickbreakerApplication().doPeriodicSave();
		}
	}

	/**
	 * Raises the pause level for the banner; finishLevelStartAnimation lowers it again.
	 */
	private void doLevelStartAnimation() {
		setGamePauseLevel(gamePauseLevel + 1);
		SoundManager.play("level_start.ogg");
		addChild(new LevelNumberDisplayer(this, game.getCurrentLevelIndex()+1, game.getLevel().isBonusLevel(), (int) (statusBar.getHeight() * -0.5f)));
	}
	
	public void finishLevelStartAnimation() {
		setGamePauseLevel(gamePauseLevel - 1);
		if (BrickBreakerApplication.getBrickbreakerApplication().demoMode) {
			AdsManager adManager = BrickBreakerApplication.getBrickbreakerApplication().adManager;
			// In demo mode ads reopen once the banner is done.
			adManager.setAdsOpen(true);
		}
		displayLevelStartTutorialMessages();
	}
	
	private void displayLevelStartTutorialMessages() {
		// Message 0 is always requested; the others only when the room has that kind of brick.
		Tutorial.displayMessage(0);
		GameRoom room = game.getRoom();
		if (room.hasSwitchBrick()) {
			Tutorial.displayMessage(2);
		}
		if (room.hasIndestructibleBrick()) {
			Tutorial.displayMessage(3);
		}
		if (room.hasTreasureBrick()) {
			Tutorial.displayMessage(4);
		}
	}

	/**
	 * Reloads the same level, or the bonus level if that is what was being played, and rebuilds
	 * the room view the same way as after a level change, without the start banner.
	 */
	public void resetLevel() {
		if (BrickBreakerApplication.getBrickbreakerApplication().demoMode) {
			AdsManager adManager = BrickBreakerApplication.getBrickbreakerApplication().adManager;
			adManager.setAdsVisible(true);
		}
		if(game.getLevel().isBonusLevel()) {
			game.gotoBonusLevel();
		} else {
			game.gotoLevel(game.getCurrentLevelIndex());
		}
		if (forceShieldOverlay != null) {
			forceShieldOverlay.setSafetyNetWall(null);
			forceShieldOverlay.removeFromParent();
		}
		levelComplete = false;
		roomView.removeFromParent();
		roomView = new RoomView(game, this);
		addChild(roomView);
		game.getRoom().addObjectCreationListener(this);
		sendChildToBack(roomView);
		setupNode();
		paddleController.reset();
		canShowMenu = true;
	}

	public MessageQueue getMessageQueue() {
		return queue;
	}
	/**
	 * Called for the first queued message; lastMessageHidden lowers the level again and gives
	 * focus back to the paddle.
	 */
	public void firstMessageShown() {
		setGamePauseLevel(gamePauseLevel + 1);
	}

	public void lastMessageHidden() {
		setGamePauseLevel(gamePauseLevel - 1);
		setFocusedView(paddleController);
	}
	
	public void bonusEarned(Bonus bonus, float x, float y, float z) {
	}
	
	public void gameOver() {
		// The pause menu is blocked after game over, and the flag passed to the view is true only
		// outside bonus levels.
		canShowMenu = false;
		GameOverView gameOver = new GameOverView(this, (game.getLevel().isBonusLevel() == false));
		SoundManager.play("try_again.ogg");
		gameOver.setOpacity(0);
		addChild(gameOver);
		gameOver.addAction(new FadeToAction(0.6f, gameOver, 1.0f));
	}
	
	public void updatePreferences() {
		int controlMethod = Preferences.getSharedPreferences().getInt("controlMethod");
		// A changed control method replaces the controller; the new one is added on top, so the
		// pause button is brought to the front to stay reachable.
		if(paddleController.getControlMethod() != controlMethod) {
			removeChild(paddleController);
			paddleController = PaddleController.getControllerForMethod(game, roomView, controlMethod);
			addChild(paddleController);
			if (pauseButton != null) {
				bringChildToFront(pauseButton);
			}
		} else {
			paddleController.updatePreferences();
		}
		roomView.updatePreferences();
	}
	
	public boolean menuPressed(KeyEvent event) {
		if(game.isGameOver() ) {				
			Director.popScene(new FadeTransition(0.5f,true));
		} else {				
			toggleMenu(true);
		}
		return true;
	}

	public boolean isMenuVisible() {
		// The menu counts as visible while its title bar is a child of this scene; during
		// slide-out it stays visible until finishRemovingPauseMenu removes it.
		return(pauseTitleBar != null && pauseTitleBar.getParentNode() == this);
	}

	public void toggleMenu(boolean animate) {
		// Animated requests are dropped while a slide is running; non-animated ones go through,
		// which pause relies on.
		if(animate && menuAnimating) {
			// If menu is currently animating, ignore instead of starting a new animation
			return;
		}
		
		// The menu can always be closed, but it can be opened only while canShowMenu is set, which
		// is false after level completion and game over.
		if (!isMenuVisible() && !canShowMenu) return;
		
		// While the pause dialog shows help, the menu stays as it is.
		if(isMenuVisible() && pauseDialog != null && pauseDialog.isShowingHelp()) {
			return;
		}

		menuAnimating = animate;

		// The title bar, content view, manager and dialog are built once on first use and reused
		// afterwards.
		if (pauseDialog == null) {
			pauseTitleBar = new MenuTitleView();
			pauseTitleBar.setTitle(Strings.getString("PausedTitle"), false, false, false);

			menuContentView = new View();
			manager = new MenuManager(menuContentView, pauseTitleBar);
			pauseDialog = new PauseDialog(this, manager);
			
		}

		// Whether the content view is a child of this scene decides between opening and closing.
		if (menuContentView.getParentNode() != this) {
			if (BrickBreakerApplication.getBrickbreakerApplication().demoMode) {
				BrickBreakerApplication.getBrickbreakerApplication().adManager.setAdsVisible(false);
			}
			addChild(menuContentView);
			addChild(pauseTitleBar);
			paddleController.setFocusable(false);

			if(manager.getCurrentMenuView() == null) {
				manager.pushMenu(pauseDialog, false);
			}

			int gameTitleBarFinalY = 0;
			int gameTitleBarHeight = pauseTitleBar.getHeight();
			int gameDialogY = pauseDialog.getFinalLocation().getY();
			
			// Opening slides the title bar from -height to 0 and moves the dialog along a
			// three-point path with fixed x and y going from screen height to 0 to its final y,
			// while the backdrop fades from clear to half-black over 0.2 s.
			if (animate) {
				int gameTitleBarStartY = -gameTitleBarHeight;

				int gameDialogStartX = pauseDialog.getX();
				int gameDialogMiddleY = 0;
				int gameDialogStartY = Director.screenSize.height;
				int gameDialogEndX = gameDialogStartX;
				int gameDialogEndY = gameDialogY;

				pauseTitleBar.addAction(new MoveAction(PAUSE_MENU_ANIMATE_TIME, pauseTitleBar,
						new float[][]{{0,0},{gameTitleBarStartY, gameTitleBarFinalY}}, false, false));

				pauseDialog.addAction(new SequenceAction(
					new MoveAction(PAUSE_MENU_ANIMATE_TIME, pauseDialog,
						new float[][]{{gameDialogStartX,gameDialogEndX,gameDialogEndX},{gameDialogStartY,gameDialogMiddleY,gameDialogEndY}}, false, false),
						new CallFunctionAction(new Runnable() {

						public void run() {
							menuAnimating = false;
						}
					})));

				menuContentView.addAction(new BackgroundColorAction(PAUSE_MENU_ANIMATE_TIME, menuContentView, TRANSPARENT, PAUSE_BACKGROUND));

			} else {
				pauseDialog.removeAllActions();
				pauseTitleBar.removeAllActions();
				pauseTitleBar.setY(gameTitleBarFinalY);
				pauseDialog.setY(gameDialogY);
				menuContentView.removeAllActions();
				menuContentView.setBackgroundColor(PAUSE_BACKGROUND);
			}
			// Play freezes as soon as opening starts, not after the slide ends.
			setGamePauseLevel(gamePauseLevel + 1);
		} else {
			if (BrickBreakerApplication.getBrickbreakerApplication().demoMode) {
				BrickBreakerApplication.getBrickbreakerApplication().adManager.setAdsVisible(true);
			}
			if (animate) {
				int gameTitleBarHeight = pauseTitleBar.getHeight();
				// The dialog starts centred in the space below the title bar: for a 480-high
				// screen, a 200-high dialog and a 40-high title bar it is (480-200-40)/2+40 = 160.
				int gameDialogStartY = (Director.screenSize.height - pauseDialog.getHeight() - gameTitleBarHeight) / 2 + gameTitleBarHeight;

				int gameTitleBarStartY = 0;
				int gameTitleBarEndY = -gameTitleBarHeight;

				int gameDialogStartX = pauseDialog.getX();
				int gameDialogMiddleY = 0;
				int gameDialogEndX = gameDialogStartX;
				int gameDialogEndY = Director.screenSize.height;

				pauseTitleBar.addAction(new MoveAction(PAUSE_MENU_ANIMATE_TIME, pauseTitleBar,
						new float[][]{{0,0},{gameTitleBarStartY, gameTitleBarEndY}}, false, false));

				pauseDialog.addAction(new SequenceAction(
					new MoveAction(PAUSE_MENU_ANIMATE_TIME, pauseDialog,
						new float[][]{{gameDialogStartX,gameDialogEndX,gameDialogEndX},{gameDialogStartY,gameDialogMiddleY,gameDialogEndY}}, false, false),
					new CallFunctionAction(new Runnable() {

						public void run() {
							menuAnimating = false;
							// Removing the menu and lowering the pause level wait for the end of
							// the slide, so play resumes only after that. A level-start banner
							// held back while the menu was up runs here.
							finishRemovingPauseMenu();
							if (!levelStartAnimationDone) {
								doLevelStartAnimation();
								levelStartAnimationDone = true;
							}
						}
					})));

				menuContentView.addAction(new BackgroundColorAction(PAUSE_MENU_ANIMATE_TIME, menuContentView, PAUSE_BACKGROUND, TRANSPARENT));

			} else {
				menuContentView.removeAllActions();
				menuContentView.setBackgroundColor(null);
				// Clearing the dialog's actions also drops any pending end-of-slide callback, so
				// finishRemovingPauseMenu runs only once.
				pauseDialog.removeAllActions();
				pauseTitleBar.removeAllActions();
				finishRemovingPauseMenu();
			}
		}
	}

	private void finishRemovingPauseMenu() {
		removeChild(menuContentView);
		removeChild(pauseTitleBar);

		setGamePauseLevel(gamePauseLevel - 1);
		paddleController.setFocusable(true);
		// Focus goes back to a message that is still on screen; otherwise it returns to the
		// paddle.
		MessageView displayer = queue.getMessageDisplayer();
		if(displayer != null && displayer.getParentNode() != null && displayer.visible) {
			setFocusedView(displayer);
		} else {
			setFocusedView(paddleController);
		}
	}

	public void ballCreated(Ball ball) {
	}

	public void ballDestroyed(Ball ball) {
	}

	public void brickFragmentCreated(BrickFragment fragment) {
	}

	public void bulletCreated(Bullet bullet) {
	}

	public void itemCreated(Item item) {
	}

	public void keyCreated(Key key) {
	}

	public void missileCreated(Missile missile) {
	}

	/**
	 * Only specials are tracked, so that collecting one can show its display.
	 */
	public void specialCreated(Special special) {
		special.addListener(this);
	}

	public void collected(Special special, Ball ball) {
		// Specials collected after the level is complete are not displayed.
		if(!levelComplete) {
			SpecialDisplay display = new SpecialDisplay(special, this);
			activeSpecials.addElement(display);
			addChild(display);
			retargetSpecials();
		}
	}

	private void retargetSpecials() {
		int count = activeSpecials.size();
		// Centres the row on zero: with 3 displays and spacing 40, x starts at (2*40)/-2 = -40 and
		// the targets are -40, 0 and 40.
		int x = (count - 1) * specialSpacing / -2;
		for(int i = 0; i < count; i++) {
			SpecialDisplay display = (SpecialDisplay) activeSpecials.elementAt(i);
			display.retarget(x);
			x+= specialSpacing;
		}
	}

	public Game getGame() {
		return game;
	}

	public RoomView getRoomView() {
		return roomView;
	}

	public void laserBeamCreated(LaserBeamGroup bullet) {
	}

	/**
	 * Called when a display ends; the remaining ones close up and are centred again.
	 */
	public void specialDisplayCompleted(SpecialDisplay specialDisplay) {
		activeSpecials.removeElement(specialDisplay);
		retargetSpecials();
	}

	public View getStatusBar() {
		return statusBar;
	}

	private boolean levelStartAnimationDone;
	/**
	 * Reaching zero also returns focus to the paddle controller.
	 */
	private void setGamePauseLevel(int gamePauseLevel) {
		this.gamePauseLevel = gamePauseLevel;
		if (gamePauseLevel == 0) {
			setFocusedView(paddleController);
		}
	}
	public void pauseGame() {
		setGamePauseLevel(gamePauseLevel + 1);
	}
	public void unpauseGame() {
		setGamePauseLevel(gamePauseLevel - 1);
	}
	
	/**
	 * A single overlay is reused: it is created once and inserted at child index 2, and inserted
	 * again if a level reset removed it from the scene.
	 */
	public void safetyWallCreated(SafetyNetWall wall) {
		if (forceShieldOverlay == null) {
			forceShieldOverlay = new ForceShieldOverlay(this);
			insertChild(forceShieldOverlay, 2);
		} else if (forceShieldOverlay.getParentNode() == null) {
			insertChild(forceShieldOverlay, 2);
		}
		forceShieldOverlay.setSafetyNetWall(wall);
	}
	
	public void spikeBallCreated(SpikeBall spikey) {
		// we don't do anything with these
	}
	
	public Rect.Int getTutorialContentRect() {
		// The area above the status bar, starting at the origin.
		return new Rect.Int(0, 0, Director.screenSize.width, Director.screenSize.height - statusBar.getHeight());
	}
	public void displayFullScreenTutorial(FullScreenTutorial view) {
		addChild(view);
		view.addListener(this);
		// Play freezes while the tutorial is open; closed lowers the level again.
		setGamePauseLevel(gamePauseLevel + 1);
	}
	public void closed(FullScreenTutorial tutorial) {
		setGamePauseLevel(gamePauseLevel - 1);
	}
	
	public int getGamePauseLevel() {
		return gamePauseLevel;
	}
	
	public boolean isClockRunning() {
		return game.isClockRunning();
	}
	
	@Override
	public boolean trackballEvent(TrackballEvent message) {
		// Trackball events of type 3 are consumed here and never reach the superclass.
		if (message.getType() == 3) {
			return true;
		}
		return super.trackballEvent(message);
	}
}
