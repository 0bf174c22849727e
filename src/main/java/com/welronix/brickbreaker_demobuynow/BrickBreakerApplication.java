/*
 * Runs the brick breaker game's Android activity: it picks full, demo or buy-now behaviour from
 * the build name, starts the rendering Director, and loads fonts, a saved game, textures and
 * sounds on a background thread while splash scenes are shown. The splash callback waits on this
 * object's monitor until the loader thread has built the progress scene, then calls finishLaunch;
 * if nothing is ready yet, it plays an intro video and shows the progress scene, whose completion
 * later calls finishLaunch again. The game in progress and its scene are shared state: preload
 * restores them from the "savegame" store entry, and pause and periodic saves write them back.
 * Static helpers cache device checks for tablet screens and trackball tutorials.
 */
package com.welronix.brickbreaker_demobuynow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.game.Statistics;
import com.welronix.brickbreaker_demobuynow.game.Theme;
import com.welronix.brickbreaker_demobuynow.highscores.HighScoresManager;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.brickbreaker_demobuynow.scene.GameSplashScene;
import com.welronix.brickbreaker_demobuynow.scene.ShatterTransition;
import com.welronix.brickbreaker_demobuynow.scene.main.MainScene;
import com.welronix.brickbreaker_demobuynow.util.Sound;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.system.ConcreteApplication;
import com.welronix.system.ConcreteFont;
import com.welronix.system.FlurryInterface;
import com.welronix.system.Image;
import com.welronix.system.Preferences;
import com.welronix.system.layout.Layout;
import com.welronix.system.layout.LayoutDictionary;
import com.welronix.system.saving.Store;
import com.welronix.system.saving.propertylist.PLStateLoader;
import com.welronix.system.saving.propertylist.PLStateSaver;
import com.welronix.ui.Director;
import com.welronix.ui.event.TouchEvent;
import com.welronix.ui.scene.SplashScene;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Set;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

public class BrickBreakerApplication extends ConcreteApplication
{
	protected static final long VIDEO_PLAY_TIMEOUT = 1000;
	public static final String forumURL = "http://www.game-studio.example/redir/brickbreaker_android_forum.html";
	public static final String facebookURL = "http://www.game-studio.example/redir/brickbreaker_android_facebook.html";
	public static final String fullReviewURL= "http://www.game-studio.example/redir/brickbreaker_android_full_review.html";
	public static final String demoReviewURL = "http://www.game-studio.example/redir/brickbreaker_android_demo_review.html";
	
	/**
	 * Textures loaded once during preload and kept referenced in imagesToKeep for the life of the
	 * activity; each name adds one progress step on the loading scene.
	 */
	private static final String[] PERMANENT_TEXTURE_NAMES = new String[] {
		"title_block_down.ctx",
		"title_block_up.ctx",
		"icon_restart.ctx",
		"title_bar_down.ctx",
		"title_bar_up.ctx",
		"text_miss.ctx",
		"text_levelcomplete.ctx",
		"play_levelcomplete_glow.ctx",
		"paddle.ctx",
		"paddle_levelcomplete.ctx",
		"level_icon_castle.ctx",
		"level_icon_castle_locked.ctx",
		"level_icon_castle_selected.ctx",
		"level_icon_construction.ctx",
		"paddle_info_front.ctx",
		"title_bar_title.ctx",
		"star_lock.ctx",
		"level_icon_construction_locked.ctx",
		"level_icon_construction_selected.ctx",
		"level_icon_egypt.ctx",
		"level_icon_egypt_locked.ctx",
		"level_icon_egypt_selected.ctx",
		"level_icon_igloo.ctx",
		"level_icon_igloo_locked.ctx",
		"level_icon_igloo_selected.ctx",
		"level_icon_mayan.ctx",
		"level_icon_mayan_locked.ctx",
		"level_icon_mayan_selected.ctx",
		"level_icon_space.ctx",
		"level_icon_space_locked.ctx",
		"level_icon_space_selected.ctx",
		"level_icon_underwater.ctx",
		"level_icon_underwater_selected.ctx",
		"star_silver.ctx",
		"star_empty.ctx",
		"star_gold.ctx",
		"star_bronze.ctx",
		"box_playinfo.ctx",
		"button_rounded_med_up.ctx",
		"button_rounded_med_down.ctx",
		"icon_key.ctx",
		"text_tryagain.ctx",
		"paddle_plain.ctx",
		"paddle_shotgun.ctx",
		"paddle_laser.ctx",
		"paddle_missile.ctx",
		"powerup_glow.ctx",
		"powerup_sparkle.ctx",
		"paddle_reticle_laser.ctx",
		"paddle_reticle_missile.ctx",
		"paddle_reticle_shotgun.ctx",
		"paddle_reverse.ctx",
		"laser_time_fill.ctx",
		"laser_time_back.ctx",
		"paddle_catch.ctx",
		"reverse_time_fill.ctx"
	};
		
	/**
	 * Sounds loaded once during preload and held in soundsToKeep; each name adds one progress
	 * step, and a name that cannot be created is logged and leaves its slot null.
	 */
	private static final String[] PERMANENT_SOUND_NAMES = new String[] {
		"explosion_primary.ogg",
		"explosion_secondary.ogg",
		"gem_get.ogg",
		"gun_fire.ogg",
		"gun_get.ogg",
		"key_get.ogg",
		"level_start.ogg",
		"metal_hit.ogg",
		"miss.ogg",
		"no_key.ogg",
		"paddle_hit.ogg",
		"points_count.ogg",
		"rocket_fire.ogg",
		"rocket_get.ogg",
		"special_get.ogg",
		"switch.ogg",
		"treasure_get.ogg",
		"try_again.ogg",
		"spike_shatter.ogg",
		"force_field_hit.ogg",
	};	
	
	/**
	 * Lazily computed device flags: isTablet() and isNook() each fill all three on the first call
	 * to either, from Director.screenSize at that moment, and never recompute them.
	 */
	private static boolean checkedForNookOrTablet = false;
	private static boolean isNook;
	private static boolean isTablet;

	/**
	 * Cache for shouldShowTrackballTutorials(), computed once from package features and the device
	 * configuration.
	 */
	private static boolean checkedForShouldShowTrackballTutorials = false;
	private static boolean shouldShowTrackballTutorials;
	
	/**
	 * One slot per permanent texture plus a final slot for the level-complete dialog's paddle
	 * image, which preload fills last.
	 */
	private Image[] imagesToKeep = new Image[PERMANENT_TEXTURE_NAMES.length + 1];
	private Sound[] soundsToKeep = new Sound[PERMANENT_SOUND_NAMES.length];
	/**
	 * Sized during preload from the preloadFontList dictionary, one entry per font key.
	 */
	private ConcreteFont[] fontsToKeep;
	/**
	 * Progress scene built by the loader thread; waitForGameSplashSceneToLoadIfNecessary blocks
	 * until it is non-null, and it is set back to null once the launch moves on to a real scene.
	 */
	private GameSplashScene gameSplash;
	
	/**
	 * Saved game restored in preload and the scene that plays it; both may be null, and
	 * finishLaunch resumes straight into the game when the scene is set.
	 */
	private Game gameInProgress;
	private GameScene sceneForGameInProgress;
	
	public Game getCurrentGame() { return gameInProgress; }
	public GameScene getCurrentGameScene() { return sceneForGameInProgress; }
	
	public void setCurrentGame(Game game) { gameInProgress = game; }
	public void setCurrentGameScene(GameScene scene) { sceneForGameInProgress = scene; }
	
	/**
	 * Same as the two-argument form with the pause menu hidden first.
	 */
	public void gotoGameScene(Point shatterPoint) { gotoGameScene(shatterPoint, true); }
	
	/**
	 * Shows the current game scene with a shatter transition from shatterPoint, stops music and
	 * loads any theme sounds the manager has not loaded yet. Both gameInProgress and
	 * sceneForGameInProgress must be set before calling; when hidePauseMenu is false the menu is
	 * left as it is.
	 */
	public void gotoGameScene(Point shatterPoint, boolean hidePauseMenu)
	{
		sceneForGameInProgress.updatePreferences();
		
		if (hidePauseMenu && sceneForGameInProgress.isMenuVisible())
			sceneForGameInProgress.toggleMenu(false);

		Director.pushScene(sceneForGameInProgress, new ShatterTransition(1.0f, shatterPoint));
		SoundManager.stopMusic();
		
		//start preloading the sounds we need
		Theme theme = gameInProgress.getLevel().getTheme();
		// Sounds are preloaded only while sound is enabled; otherwise nothing is loaded here.
		if (Sound.getSoundsEnabled()) //TODO: generalize so only sound preloading done?
		{
			Set soundNames = theme.getAllSounds();
			for (Iterator iterator = soundNames.iterator(); iterator.hasNext(); )
			{
				String name = (String)iterator.next();
				// Only names the manager reports as not loaded are created and loaded; a name it
				// cannot create is logged and skipped.
				if (!SoundManager.isLoaded(name))
				{
					Sound sound = SoundManager.load(name);
					if (sound != null)
						sound.load();
					else
						System.err.println("Couldn't load sound: " + name);
				}
			}
		}
	}

	
	/**
	 * Player for the current video, kept so playbackFinished can release it; null when no video is
	 * playing.
	 */
	private MediaPlayer livePlayer;
	private MainScene mainScene;
	
	public MainScene getMainScene()
	{
		return mainScene;
	}
	
	/**
	 * Build flags set in onCreate before startApp runs; demoMode also changes how the Director
	 * attaches to views and creates the ad manager.
	 */
	public boolean demoMode;
	public boolean mcg;
	public String buyNowURL;
	public AdsManager adManager;
	public InterstitialAdScene interstitialScene;
	public SurfaceView glView;
	/**
	 * Makes the startup block in startApp run only once per instance, even if startApp is called
	 * again.
	 */
	private boolean displayed;
	
	public void startApp()
	{
		// Everything below runs on the first call only; later calls just keep displayed true.
		if(!displayed) {
			Director.setNeeds3D(true);
			Director.setScreenOrientation(16);
			
			// If we're in demoMode, we need to initialize the layout slightly differently
			if (demoMode) {
				// In demo builds rendering is attached to the glview child of the main layout,
				// which is kept in glView, and the ad manager is created.
				Director.initializeWithApplication(this, R.layout.main, R.id.glview);
				glView = (SurfaceView)findViewById(R.id.glview);
				adManager = new AdsManager();
			} else {
				Director.initializeWithApplication(this);
			}
			
			Layout.getDefaultLayout().selectLayoutForScreenSize(Director.screenSize);
			Director.setShowFPS(false);
			Sound.setVibrateEnabled(false);
			com.welronix.system.Sound.setVibrateEnabled(false);
			HighScoresManager.initialize();
			// The splash scene is pushed on the main thread; its completion runnable blocks until
			// the loader thread has published the progress scene and then tries to launch.
			Director.runOnMainThread(new Runnable()
			{
				public void run()
				{
					Director.pushScene(new SplashScene(new Runnable() { 
						public void run() {
							waitForGameSplashSceneToLoadIfNecessary();
							gotoGameSplashScreenIfNotAllLoaded();
						}
					}));
				}
			});
			
			// Loading runs off the main thread; any throwable is handed to
			// shouldContinueAfterUnhandledException, and the app terminates when that returns
			// false.
			Thread preloadThread = new Thread(new Runnable()
			{
				public void run()
				{
					try {
						preload();
					} catch (Throwable e) {
						if (!shouldContinueAfterUnhandledException(e)) {
							terminate();
						}				
					}
				}
			}, "Resource preloading Thread");		
			preloadThread.start();
			
			Director.start();
			// Ends the analytics session before shutdown.
			runBeforeShutdown(new Runnable() {
				public void run() {
					FlurryInterface.destroyFlurry();
				}
			}, true);
			// Saves the game in progress every time the app pauses, so it can be restored by
			// preload on the next launch.
			runBeforePause(new Runnable() {
				public void run() {
					saveGameInProgress();
				}
			});
			TouchEvent.setMultitouchEnabled(true);
		}
		displayed = true;
	}
	
	/**
	 * Records 102 as firstLaunchVersion when the stored value is 0, which the code treats as no
	 * value yet.
	 */
	private void registerDefaults() {
		Preferences prefs = Preferences.getSharedPreferences();
		int firstLaunchVersion = prefs.getInt("firstLaunchVersion");
		if(firstLaunchVersion == 0) { // No version recorded yet
			prefs.set("firstLaunchVersion", 102);
			if(Director.isTrackpad()) {
			}
		}
	}
	
	/**
	 * Runs on the loader thread; it sets gameInProgress, sceneForGameInProgress and mainScene,
	 * which finishLaunch reads from the main thread to decide what to show.
	 */
	private void preload()
	{
		//set a low maximum framerate, then let it go crazy when it gets to the game
		Director.setMaxFrameRate(15);
		
		if (!demoMode) {
			// Starts the analytics session with the key for the full build; the demo branch uses
			// the demo key.
			FlurryInterface.startFlurry("YOUR_FLURRY_API_KEY_FULL");
		} else {
			FlurryInterface.startFlurry("YOUR_FLURRY_API_KEY_DEMO");
		}		
		registerDefaults();
		long preloadStart = System.currentTimeMillis();
		
		// With 56 textures, the imagesToKeep length is 57; adding 20 sounds and 3 gives 80 steps
		// before fonts, matching one increaseProgress call per texture, paddle image, sound and
		// font plus save data, statistics and the laser sound.
		int numSteps = imagesToKeep.length + soundsToKeep.length + 3; //1 for sounds, savegame data, and setup
		
		LayoutDictionary fontDict = Layout.getDefaultProperties().getDictionary("preloadFontList", true);
		numSteps += fontDict.size();
		
		//Allow the thread that started us create the loading scene on the main thread
		synchronized(this) {
			// The scene is created and published under the monitor, and notify wakes the splash
			// callback waiting in waitForGameSplashSceneToLoadIfNecessary; without it that thread
			// would wait forever. Its completion runnable is finishGameSplash.
			gameSplash = new GameSplashScene(new Runnable() {
				public void run() {
					finishGameSplash();
				}
			}, numSteps);
			notify();
		}
		
		long fontsStart = System.currentTimeMillis();
		fontsToKeep = new ConcreteFont[fontDict.size()];
		int i=0;
		// Fonts are fetched in key order; a key that yields no font throws, and the thread's catch
		// passes that to shouldContinueAfterUnhandledException.
		for (Enumeration enumerator = fontDict.keys(); enumerator.hasMoreElements(); i++)
		{
			String name = (String) enumerator.nextElement();
			fontsToKeep[i] = fontDict.getFont(name);
			if (fontsToKeep[i] == null)
				throw new RuntimeException("Invalid font in the font preload list:" + name + ". Fix it! Make sure all fonts that need preloading are present and correct!");
			gameSplash.increaseProgress();
			
			Thread.yield();
		}
		
		long savegameStart = System.currentTimeMillis();
		// No stored data leaves gameInProgress null; a decoding failure is logged and also leaves
		// it unset, so the launch goes to the main menu instead.
		byte[] savedData = Store.readData("savegame");
		if (savedData != null) {
			try {
				gameInProgress = (Game)PLStateLoader.decodeObjectWithData(savedData);
			} catch (Throwable e) {
				System.err.println("Error restoring saved game: " + e);
				e.printStackTrace();
			}
		}
		//yes, the splash screen displays status even when there's nothing to load
		gameSplash.increaseProgress();
		// Statistics must be set up before the main scene is built below.
		Statistics.initialize();
		gameSplash.increaseProgress();

		long texturesStart = System.currentTimeMillis();
		for (i=0; i<PERMANENT_TEXTURE_NAMES.length; i++)
		{
			imagesToKeep[i] = Image.getImage(PERMANENT_TEXTURE_NAMES[i]);
			gameSplash.increaseProgress();

			//reduce blocking
			Thread.yield();
			
		}
		// Fills the extra slot reserved at the end of imagesToKeep.
		imagesToKeep[PERMANENT_TEXTURE_NAMES.length] = Layout.getDefaultProperties().getDictionary("LevelCompleteDialog").getImage("paddleImage");
		gameSplash.increaseProgress();

		long texturesEnd = System.currentTimeMillis();
		long soundsStart = System.currentTimeMillis();

		for (i=0; i<PERMANENT_SOUND_NAMES.length; i++)
		{
			soundsToKeep[i] = SoundManager.load(PERMANENT_SOUND_NAMES[i]);
			if (soundsToKeep[i] != null)
				soundsToKeep[i].load();
			else
				System.err.println("Couldn't load sound: " + PERMANENT_SOUND_NAMES[i]);

			gameSplash.increaseProgress();
		}
		// The laser sound has its own preload call and its own progress step.
		SoundManager.preloadLaser();
		gameSplash.increaseProgress();
		long scenesStart = System.currentTimeMillis();

		// MainScene is told whether a saved game exists; with one, it moves to level selection for
		// that game's set, and a GameScene is built so finishLaunch can resume play.
		MainScene newMainScene = new MainScene(gameInProgress != null);
		if (this.gameInProgress != null) {
			newMainScene.gotoSelectLevel(this.gameInProgress.getLevelSet());
			//and create the corresponding gameScene
			sceneForGameInProgress = new GameScene(this.gameInProgress);
		}
		// mainScene is assigned only after the main scene is fully set up, because finishLaunch
		// treats a non-null mainScene as meaning loading has finished.
		this.mainScene = newMainScene;
		
		long preloadFinish = System.currentTimeMillis();
		// Each phase is the gap between consecutive timestamps; for example the savedata time,
		// texturesStart minus savegameStart, also includes statistics setup.
		System.out.println("Finished loading in " + 
				(preloadFinish - preloadStart) + " ms");
		System.out.println("  fonts: " + (savegameStart - fontsStart) + " ms");
		System.out.println("  savedata: " + (texturesStart - savegameStart) + " ms");
		System.out.println("  textures: " + (texturesEnd - texturesStart) + " ms");
		System.out.println("  blocked: " + (soundsStart - texturesEnd) + " ms");
		System.out.println("  sounds: " + (scenesStart - soundsStart) + " ms");
		System.out.println("  scenes: " + (preloadFinish - scenesStart) + " ms");
		
		// Completes the progress scene, which was built with finishGameSplash as its completion
		// runnable.
		gameSplash.finish();
		
		Director.setMaxFrameRate(0);
	}

	/**
	 * Blocks the splash callback until preload has published gameSplash; interrupts are ignored
	 * and the loop simply checks again.
	 */
	private void waitForGameSplashSceneToLoadIfNecessary()
	{
		//wait until the gameSplashScene is ready
		synchronized(this) {
			while (gameSplash == null) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	/**
	 * When finishLaunch finds neither scene ready, it fades to black, plays the cancelable intro
	 * video, then swaps in the progress scene and fades back in.
	 */
	private void gotoGameSplashScreenIfNotAllLoaded()
	{
		if (!finishLaunch()) {
			Director.fadeOut(0.5f, RGBAColor.getBlackColor(), new Runnable() {
				public void run() {
					//TODO: how about skip the video if they've seen it already?
					BrickBreakerApplication.this.playVideo("splash.m4v", true, new Runnable() {
						public void run() {
							Director.replaceScene(gameSplash, null);
							Director.fadeIn(0.5f);
						
						}
					});
				}});
		}
	}
	
	/**
	 * Reports touch and navigation features to analytics once, remembered through the
	 * SubmittedStatFlags preference, then shows the first real scene. Returns true when a game
	 * scene or the main scene existed and was shown, false while preload has built neither.
	 */
	public boolean finishLaunch()
	{
		if (!Preferences.getSharedPreferences().getBoolean("SubmittedStatFlags")) {
			Preferences.getSharedPreferences().set("SubmittedStatFlags", true);
			boolean hasMultitouch = getBrickbreakerApplication().getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch");
			boolean hasDistinctTouches = getBrickbreakerApplication().getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch.distinct");
			Configuration config = getBrickbreakerApplication().getResources().getConfiguration();
			String navigationFlags = "NONE";
			if(config.navigation == Configuration.NAVIGATION_DPAD) {
				navigationFlags = "DPAD";
			} else if(config.navigation == Configuration.NAVIGATION_TRACKBALL) {
				navigationFlags = "TRACKBALL";
			};
			Hashtable statFlags = new Hashtable();
			// Multitouch is reported as NONE, NORMAL or, when distinct touches are supported,
			// DISTINCT.
			statFlags.put("Multitouch", hasMultitouch? (hasDistinctTouches? "DISTINCT": "NORMAL"): "NONE");
			statFlags.put("Navigation", navigationFlags);
			FlurryInterface.logFlurryEvent("Device Stats", statFlags);
		}
		
		boolean launched = false;
		if(sceneForGameInProgress != null) {
			sceneForGameInProgress.toggleMenu(false);
			gotoGameScene(new Point.Float(Director.screenSize.width * 0.5f, Director.screenSize.height * 0.5f), false);
			// The Director's stack is replaced so the main scene sits directly below the resumed
			// game scene.
			Stack newSceneStack = new Stack();
			newSceneStack.push(mainScene);
			newSceneStack.push(sceneForGameInProgress);
			Director.setSceneStack(newSceneStack);
			launched = true;
		} else if(mainScene != null) {
			// Without a saved game, the current scene is replaced by the main menu with a shatter
			// from the screen centre.
			Director.replaceScene(mainScene, new ShatterTransition(1.0f, Director.screenSize.width * .5f, Director.screenSize.height * .5f));
			gameSplash = null; //let 'er be GC`d			
			launched = true;
		}
		return launched;
	}
	
	/**
	 * Common end of video playback, reached on completion, cancel or prepare failure: restores the
	 * Director's display, queues runWhenDone on the main thread and releases the player.
	 */
	private void playbackFinished(Runnable runWhenDone)
	{
		Director.restoreDisplay();
		
		if (runWhenDone != null)
			Director.runOnMainThread(runWhenDone);
		if (livePlayer != null)
			livePlayer.release();
		livePlayer = null;
	}
	/**
	 * Plays a video named in the layout's videos.filemap from the app's raw resources in a
	 * full-screen surface, then runs runWhenDone on the main thread. Each failure path (skipped
	 * device, unmapped name, missing resource, bad data source, prepare failure) also runs
	 * runWhenDone, so the caller's flow continues.
	 */
	public void playVideo(final String videoName, final boolean cancelable, final Runnable runWhenDone)
	{
		// Video playback is skipped on this device
		if (android.os.Build.DEVICE.equals("SPH-M900"))
		{
			if (runWhenDone != null)
				Director.runOnMainThread(runWhenDone);
			return;
		}
		
		// View changes below must happen on the UI thread.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				
				LayoutDictionary filemap = Layout.getDefaultResources().getChildDictionary("videos.filemap", true);
				String actualFileName = filemap.getString(videoName);
				if (actualFileName == null)
				{
					System.out.println("Warning: couldn't find file \"" + videoName + "\" in layout.");
					if (runWhenDone != null)
						Director.runOnMainThread(runWhenDone);
					return;
				}
				// Resource identifiers carry no extension, so a mapped name such as "intro.mp4" is
				// looked up as "intro".
				int extensionStart = actualFileName.lastIndexOf('.');
				if (extensionStart >= 0)
					actualFileName = actualFileName.substring(0, extensionStart);
				
				Context appContext = getApplicationContext();
				// getIdentifier returns 0 when no raw resource has that name, which leads to the
				// else branch below.
				int fileId = appContext.getResources().getIdentifier(actualFileName, "raw", getPackage());
				if (fileId != 0)
				{
					AssetFileDescriptor afd = appContext.getResources().openRawResourceFd(fileId);
					final MediaPlayer player = new MediaPlayer();

					try {
						player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					} catch (Exception e) {
						player.release();
						e.printStackTrace();
						if (runWhenDone != null)
							Director.runOnMainThread(runWhenDone);
						return;
					} finally
					{
						// The descriptor is closed whether or not setDataSource succeeded.
						try {
							afd.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
	
					// Full-screen surface for the video that consumes touch, key and trackball
					// input; when cancelable, such input ends playback early.
					class MovieSurfaceView extends SurfaceView {
						public boolean canceled = false;
						
						public MovieSurfaceView(Context applicationContext) {
							super(applicationContext);
						}
	
						@Override
						public boolean onTouchEvent(MotionEvent event) 
						{
							if (cancelable)
							{
								cancel();
							}
							return true;
						}
	
						@Override
						public boolean onKeyDown(int keyCode, KeyEvent event) {
							if (cancelable)
							{
								cancel();
							}
							return true;
						}
	
						@Override
						public boolean onTrackballEvent(MotionEvent event) {
							// Only a trackball press cancels, so rolling the ball does not.
							if (cancelable && event.getAction() == MotionEvent.ACTION_DOWN)
							{
								cancel();
							}
							return true;
						}
	
						/**
						 * The canceled flag lets cancel run playbackFinished at most once and
						 * stops the completion listener and surface callback from acting
						 * afterwards.
						 */
						private void cancel() {
							if (!canceled) {
								canceled = true;
								playbackFinished(runWhenDone);
							}
						}
					}
					final MovieSurfaceView view = new MovieSurfaceView(ConcreteApplication.getConcreteApplication().getApplicationContext());
					view.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						
						public void onCompletion(MediaPlayer mp) {
							if (!view.canceled)
								playbackFinished(runWhenDone);

						}
					});
					livePlayer = player;
					view.getHolder().addCallback(new SurfaceHolder.Callback() {

						public void surfaceDestroyed(SurfaceHolder holder) {
							// Ignored
						}

						// Playback starts only once the surface exists, since the player needs it
						// as a display; prepare is synchronous, and a failure ends playback
						// through playbackFinished.
						public void surfaceCreated(SurfaceHolder holder) {
							if (!view.canceled)
							{
								player.setDisplay(view.getHolder());
								try {
									player.prepare();
								} catch (Exception e) {
									e.printStackTrace();
									playbackFinished(runWhenDone);
									return;
								}
								player.start();
							}
						}

						public void surfaceChanged(SurfaceHolder holder,
								int format, int width, int height) {
							
						}});
					
					// Replaces the content view with the video surface; playbackFinished calls
					// Director.restoreDisplay when playback ends.
					getConcreteApplication().setContentView(view);
					// Keys and trackball presses reach only the focused view.
					view.setFocusableInTouchMode(true);
					// Focus is requested so key and trackball presses reach this view and can
					// cancel playback.
					view.requestFocus();
				}
				else
				{
					System.out.println("Couldn't find file \"" + videoName + "\" (\"" + actualFileName + "\")");
					if (runWhenDone != null)
						Director.runOnMainThread(runWhenDone);
				}
			}
		});
	}

	/**
	 * Completion runnable of the progress scene: drops the scene and launches the main or game
	 * scene.
	 */
	private void finishGameSplash()
	{
		gameSplash = null; //let 'er be GC`d		
		finishLaunch();
	}
	
	
	/**
	 * Shows an interstitial ad when one is ready and its time interval has elapsed, running
	 * runOnDismiss after it closes; in every other case runOnDismiss runs at once. When an ad is
	 * not ready a new one is requested, and without an interstitial scene ads are set up first.
	 */
	public void gotoDemoScene(Runnable runOnDismiss) {
		if (interstitialScene != null) {
			if (interstitialScene.isInterstitialReady()) {
				if (interstitialScene.hasInterstitialTimeElapsed()) {
					interstitialScene.setRunOnDismiss(runOnDismiss);
					Director.pushScene(interstitialScene);					
				} else {
					runOnDismiss.run();
				}
			} else {
				interstitialScene.requestNewAd();
				runOnDismiss.run();
			}
		} else {
			adManager.setUpInterstitialAds();
			runOnDismiss.run();
		}
	}
	
	public static BrickBreakerApplication getBrickbreakerApplication()
	{
		return (BrickBreakerApplication)ConcreteApplication.getConcreteApplication();
	}
	
	/**
	 * Statics are reset before the base setup, then the build name selects the flags: mcg builds
	 * set mcg only, demo builds set demoMode only, demobuynow builds set both plus a buy-now link,
	 * and any other name clears all three before startApp runs.
	 */
	public void onCreate(Bundle savedInstanceState) {
		initAllStatics();
		this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		
		demoMode = false;
		mcg = false;
		buyNowURL = null;
		String buildname = Layout.getBuildName("full");
		if (buildname.equals("mcg") || buildname.equals("mcg_tablet")) {
			demoMode = false;
			mcg = true;
			buyNowURL = null;
		} else if (buildname.equals("demo") || buildname.equals("demo_tablet")) {
			demoMode = true;
			mcg = false;
			buyNowURL = null;
		} else if (buildname.equals("demobuynow")) {
			demoMode = true;
			mcg = true;
			buyNowURL = "http://www.game-studio.example/redir/brickbreaker_android_buynow.html";
		} else if (buildname.equals("demobuynow_tablet")) {
			demoMode = true;
			mcg = true;
			buyNowURL = "http://www.game-studio.example/redir/brickbreaker_android_tablet_buynow.html";
		} else {
			demoMode = false;
			mcg = false;
			buyNowURL = null;
		}
				
		startApp();
	}
	
	@Override
	protected void initAllStatics() {
		super.initAllStatics();
	}

	@Override
	protected void initStatics() {
		super.initStatics();
	}
	
	public void gotoBuyNow() {
		gotoURL(buyNowURL);
	}
	
	public void gotoMCG() {
		gotoURL("http://www.game-studio.example/redir/allapps_android_mcg.html");
	}
	
	@Override
	public void gotoURL(String url) {
		// Opens the URL through a VIEW intent, letting the system choose the app that handles it.
		this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));	
	}
	
	/**
	 * Returns the installed package's version name, or null when package info cannot be found.
	 */
	public String getVersionName() {
		String version = null;
		try {
			 ComponentName comp = new ComponentName(this.getApplicationContext(), this.getClass());
			 PackageInfo pinfo = this.getApplicationContext().getPackageManager().getPackageInfo(comp.getPackageName(), 0);
			 version = pinfo.versionName;
			}
			catch (PackageManager.NameNotFoundException e) {
			}
		return version;
	}
	
	/**
	 * Saves profile, statistics, preferences and the game in progress, in that order.
	 */
	public void doPeriodicSave() {
		Profile.save();
		Statistics.save();
		Preferences.getSharedPreferences().savePreferences();
		saveGameInProgress();
	}
	
	/**
	 * Writes the game only when it can be resumed; otherwise null is written under the same key,
	 * so preload finds no game to restore.
	 */
	private void saveGameInProgress() {
		if (this.gameInProgress != null && this.gameInProgress.canResume()) {
			byte[] data = PLStateSaver.encodedDataWithRootObject(this.gameInProgress);
			Store.writeData("savegame", data);
		} else
			Store.writeData("savegame", null);
	}

	/**
	 * True only when the screen is exactly 1024 by 600 at the first call of this method or isNook;
	 * the result is cached after that.
	 */
	public static boolean isTablet() {
		// If we haven't yet checked for Nook or tablet, calculate it based on the screen resolution
		if(!checkedForNookOrTablet) {
			checkedForNookOrTablet = true;
			isNook = false;
			isTablet = false;
			
			if (Director.screenSize.width == 1024 && Director.screenSize.height == 600) {
				isTablet = true;
				if(Build.DEVICE.equals("zoom2")) {
					isNook = true;
				}
			}
		}
		return isTablet;
	}
	
	/**
	 * Needs the same 1024 by 600 screen as isTablet and also one particular Build.DEVICE value;
	 * computed on the first call of either method.
	 */
	public static boolean isNook() {
		// If we haven't yet checked for Nook or tablet, calculate it based on the screen resolution
		if(!checkedForNookOrTablet) {
			checkedForNookOrTablet = true;
			isNook = false;
			isTablet = false;
			
			if (Director.screenSize.width == 1024 && Director.screenSize.height == 600) {
				isTablet = true;
				if(Build.DEVICE.equals("zoom2")) {
					isNook = true;
				}
			}
		}
		return isNook;
	}

	/**
	 * No multitouch means the tutorials show, distinct multitouch means they do not, and plain
	 * multitouch shows them only when the configuration reports D-pad or trackball navigation; the
	 * answer is cached after the first call.
	 */
	public static boolean shouldShowTrackballTutorials() {
		// If we haven't yet checked, work it out from the touch screen and navigation features
		if(!checkedForShouldShowTrackballTutorials) {
			checkedForShouldShowTrackballTutorials = true;
		
			boolean hasMultitouch = getBrickbreakerApplication().getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch");
			boolean hasDistinctTouches = getBrickbreakerApplication().getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch.distinct");

			// We should show the trackball tutorial if we don't support any kind of multitouch or
			// if the touch screen doesn't specifically support distinctly recognizable multitouch.
			if(!hasMultitouch) {
				shouldShowTrackballTutorials = true;
			} else if(hasDistinctTouches) {
				shouldShowTrackballTutorials = false;
			} else {
				Configuration config = getBrickbreakerApplication().getResources().getConfiguration();
				shouldShowTrackballTutorials = (config.navigation == Configuration.NAVIGATION_DPAD || config.navigation == Configuration.NAVIGATION_TRACKBALL);
			}
		}
		return shouldShowTrackballTutorials;
	}
}
