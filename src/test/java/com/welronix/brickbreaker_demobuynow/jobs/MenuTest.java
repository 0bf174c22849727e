package com.welronix.brickbreaker_demobuynow.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.welronix.brickbreaker_demobuynow.BrickBreakerApplication;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.highscores.HighScoresManager;
import com.welronix.brickbreaker_demobuynow.menu.HighScoresView;
import com.welronix.brickbreaker_demobuynow.menu.InformationView;
import com.welronix.brickbreaker_demobuynow.menu.MainMenuView;
import com.welronix.brickbreaker_demobuynow.menu.PointDetectingButton;
import com.welronix.brickbreaker_demobuynow.menu.SettingsView;
import com.welronix.brickbreaker_demobuynow.menu.SoundPromptView;
import com.welronix.brickbreaker_demobuynow.menu.levelselect.LevelSelectSubview;
import com.welronix.brickbreaker_demobuynow.menu.levelselect.LevelSelectView;
import com.welronix.brickbreaker_demobuynow.menu.levelselect.LevelZoneSelectView;
import com.welronix.brickbreaker_demobuynow.menu.levelselect.ScorePanel;
import com.welronix.brickbreaker_demobuynow.menu.levelselect.ZoneSelectView;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.brickbreaker_demobuynow.util.Sound;
import com.welronix.brickbreaker_demobuynow.util.SoundManager;
import com.welronix.brickbreaker_demobuynow.views.PromptView;
import com.welronix.brickbreaker_demobuynow.views.Sparkle;
import com.welronix.system.Image;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Sprite;
import com.welronix.ui.transition.FadeTransition;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import org.junit.Test;

/** The main menu, zone select, level select and the tablet's combined select. */
public class MenuTest extends MenuDevice {
	@Test
	public void menuButtonsOpenTheirMenusAndBackPopsThem() throws Exception {
		mainMenu(PHONE);
		tap(control(MainMenuView.class, 1));
		menu(InformationView.class);
		back(MainMenuView.class);
		assertNull(shown(InformationView.class));
		tap(control(MainMenuView.class, 3));
		menu(SettingsView.class);
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(waitFor(() -> shown(SettingsView.class) == null, 5));
		// Scores while online scores are off: the prompt first, OK turns them on.
		onMain(() -> {
			HighScoresManager.setOnlineHighScoresEnabled(false);
			return null;
		});
		tap(control(MainMenuView.class, 2));
		assertTrue(waitFor(() -> shown(PromptView.class) != null, 5));
		tap(control(PromptView.class, PromptView.OK_BUTTON));
		menu(HighScoresView.class);
		assertTrue(HighScoresManager.getOnlineHighScoresEnabled() && HighScoresManager.getPromptedForOnlineHighScores());
	}

	@Test
	public void soundLinksAndExitButtons() throws Exception {
		mainMenu(PHONE);
		// Each tap flips the button; its selection becomes the sound setting, and the music follows.
		Button sound = (Button) control(MainMenuView.class, 11);
		for (int i = 0; i < 2; i++) {
			boolean on = !sound.isSelected();
			tap(sound);
			assertTrue(waitFor(() -> sound.isSelected() == on && Sound.getSoundsEnabled() == on && prefs().getBoolean("soundDisabled") != on && musicOn() == on, 5));
		}
		String[] urls = { "http://www.game-studio.example/redir/brickbreaker_android_buynow.html",
				"http://www.game-studio.example/redir/allapps_android_mcg.html", "http://www.publisher.example/redir/app_android_fb.html",
				"http://www.publisher.example/redir/app_android_twitter.html", "http://www.publisher.example/redir/app_android_c.html" };
		int[] tags = { 6, 5, 8, 9, 10 };
		for (int i = 0; i < tags.length; i++) {
			int tag = tags[i], n = i + 1;
			tap(control(MainMenuView.class, tag));
			assertTrue(waitFor(() -> startedActivities.size() == n, 5));
			assertEquals("android.intent.action.VIEW", startedActivities.get(i).getAction());
			assertEquals(urls[i], startedActivities.get(i).getDataString());
		}
		tap(control(MainMenuView.class, 7));
		assertTrue(waitFor(app::isFinishing, 5));
	}

	@Test
	public void playShowsZonesWithLocksMedalsAndScore() throws Exception {
		mainMenu(PHONE);
		onMain(() -> {
			Profile.getProfile().reset();
			Field total = Profile.class.getDeclaredField("totalScore");
			total.setAccessible(true);
			total.setInt(Profile.getProfile(), 4321);
			return null;
		});
		tap(control(MainMenuView.class, 0));
		ZoneSelectView zones = menu(ZoneSelectView.class);
		assertTrue(texts(find(zones, ScorePanel.class::isInstance)).contains("4321"));
		// A first game: the first zone open with an empty star, the others locked without a badge.
		assertTrue(main(() -> {
			boolean ok = true;
			for (int i = 0; i < LevelSet.getLevelSetCount(); i++) {
				Button b = zoneButton(zones, LevelSet.getLevelSetAtIndex(i));
				ok &= b.isInteractionEnabled() == (i == 0) && badge(b) == (i == 0 ? Image.getImage("star_empty.ctx") : null);
			}
			return ok;
		}));
		// Every level completed: the locked zones unlock, with glow and sparkles.
		back(MainMenuView.class);
		type("goanywhere");
		tap(control(MainMenuView.class, 0));
		ZoneSelectView unlocking = menu(ZoneSelectView.class);
		assertTrue(waitFor(() -> main(() -> animating(unlocking)), 5));
		assertTrue(waitFor(() -> main(() -> zonesAre(unlocking, LevelSet.STATUS_COMPLETED, "star_empty.ctx") && !animating(unlocking)), 10));
		// Every level gold: every zone gets the gold medal.
		back(MainMenuView.class);
		type("seeingstars");
		tap(control(MainMenuView.class, 0));
		ZoneSelectView gold = menu(ZoneSelectView.class);
		assertTrue(waitFor(() -> main(() -> zonesAre(gold, LevelSet.STATUS_COMPLETED_ALL_GOLD, "star_gold.ctx")), 10));
		LevelSet igloo = LevelSet.getLevelSetAtIndex(1);
		tap(zoneButton(gold, igloo));
		menu(LevelSelectView.class);
		assertTrue(waitFor(() -> texts(Director.getCurrentScene()).contains(igloo.getName().toUpperCase()), 5));
		// Back goes one menu at a time.
		back(ZoneSelectView.class);
		back(MainMenuView.class);
	}

	@Test
	public void levelSelectUnlocksInOrderAndStartsOrResumes() throws Exception {
		mainMenu(PHONE);
		LevelSet zone = LevelSet.getLevelSetAtIndex(0);
		onMain(() -> {
			Profile.getProfile().reset();
			Profile.getProfile().getLevelData(zone.getIdentifier(), 0).setStatus(Level.STATUS_COMPLETE_SILVER);
			return null;
		});
		tap(control(MainMenuView.class, 0));
		ZoneSelectView zones = menu(ZoneSelectView.class);
		tap(zoneButton(zones, zone));
		LevelSelectView levels = menu(LevelSelectView.class);
		// Silver on level 1 opens level 2; level 3 stays locked.
		assertTrue(main(() -> level(levels, 0).isInteractionEnabled() && badge(level(levels, 0)) == Image.getImage("star_silver.ctx")
				&& level(levels, 1).isInteractionEnabled() && badge(level(levels, 1)) == Image.getImage("star_empty.ctx")
				&& !level(levels, 2).isInteractionEnabled() && badge(level(levels, 2)) == Image.getImage("star_lock.ctx")));
		assertEquals(Level.STATUS_INCOMPLETE, Profile.getProfile().getLevelData(zone.getIdentifier(), 1).getStatus());
		tap(main(() -> level(levels, 1)));
		GameScene scene = game(zone, 1);
		Game game = app.getCurrentGame();
		// Back to level select as the pause menu goes there; the same level resumes that game.
		levelSelect();
		tap(main(() -> level(levels, 1)));
		assertSame(scene, game(zone, 1));
		assertSame(game, app.getCurrentGame());
		levelSelect();
		tap(main(() -> level(levels, 0)));
		game(zone, 0);
		assertNotSame(game, app.getCurrentGame());
	}

	@Test
	public void tabletPlayShowsZonesAndTheirLevelsTogether() throws Exception {
		try {
			mainMenu(TABLET);
			onMain(() -> {
				Profile.getProfile().reset();
				return null;
			});
			type("goanywhere");
			tap(control(MainMenuView.class, 0));
			LevelZoneSelectView view = menu(LevelZoneSelectView.class);
			LevelSet first = LevelSet.getLevelSetAtIndex(0), third = LevelSet.getLevelSetAtIndex(2);
			assertSame(first, main(() -> levelList(view).getZone()));
			assertTrue(waitFor(() -> main(() -> zonesAre(view, LevelSet.STATUS_COMPLETED, "star_empty.ctx") && !animating(view)), 10));
			tap(zoneButton(view, third));
			// The list slides to the zone's levels, the title bar names the zone.
			assertTrue(waitFor(() -> main(() -> levelList(view).getZone() == third && zoneButton(view, third).isSelected() && view.isInteractionEnabled()
					&& labels(Director.getCurrentScene()).contains(third.getName().toUpperCase())), 5));
			tap(main(() -> level(levelList(view), 2)));
			game(third, 2);
		} finally {
			forgetScreenKind();
		}
	}

	// ---- helpers

	/** Starts the game and waits for the main menu (and answers a first start's sound prompt). */
	private void mainMenu(String screen) throws Exception {
		forgetScreenKind();
		start(screen);
		waitShown(MainMenuView.class);
		if (shown(SoundPromptView.class) != null) {
			tap(control(SoundPromptView.class, 1));
			assertTrue(waitFor(() -> shown(SoundPromptView.class) == null, 5));
		}
	}

	private <T extends View> T menu(Class<T> type) throws Exception {
		return type.cast(waitShown(type));
	}

	/** Presses Back and waits for the menu it should come back to. */
	private void back(Class<? extends View> to) throws Exception {
		key(KeyEvent.KEYCODE_BACK);
		menu(to);
	}

	/** Leaves the game for level select as the pause menu's button does. */
	private void levelSelect() throws Exception {
		onMain(() -> {
			Director.popScene(new FadeTransition(0.5f, true));
			return null;
		});
		menu(LevelSelectView.class);
	}

	/** Waits for the game scene playing the level; returns it. */
	private GameScene game(LevelSet zone, int level) throws Exception {
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof GameScene, 10));
		Game game = app.getCurrentGame();
		assertSame(zone, game.getLevelSet());
		assertEquals(level, game.getCurrentLevelIndex());
		assertSame(app.getCurrentGameScene(), Director.getCurrentScene());
		return app.getCurrentGameScene();
	}

	/** The level's button in a level list. */
	private static Button level(View in, int index) {
		return (Button) find(in, v -> v instanceof PointDetectingButton && ((Button) v).tag == index);
	}

	/** A zone select's button for the zone. */
	private static Button zoneButton(View menu, LevelSet zone) {
		return ((Hashtable<String, Button>) get(menu.getClass(), menu, "zoneButtons")).get(zone.getIdentifier());
	}

	private static LevelSelectSubview levelList(LevelZoneSelectView view) {
		return (LevelSelectSubview) get(LevelZoneSelectView.class, view, "currentLevelSubview");
	}

	/** Whether every zone has the status and shows the badge. */
	private static boolean zonesAre(View menu, int status, String badge) {
		boolean ok = true;
		for (int i = 0; i < LevelSet.getLevelSetCount(); i++) {
			LevelSet zone = LevelSet.getLevelSetAtIndex(i);
			ok &= zone.getStatus() == status && zoneButton(menu, zone).isInteractionEnabled() && badge(zoneButton(menu, zone)) == Image.getImage(badge);
		}
		return ok;
	}

	/** Whether the menu shows an unlock's glow or sparkles. */
	private static boolean animating(View menu) {
		Object glow = Image.getImage("powerup_glow.ctx").getNativeObject();
		return find(menu, v -> v instanceof Sparkle || v.texture == glow && v.getSuperView() == menu) != null;
	}

	/** The image of the button's badge (a plain sprite in it), or null. */
	private static Image badge(View button) {
		View badge = find(button, v -> v.getClass() == Sprite.class);
		return badge == null ? null : ((Sprite) badge).getImage();
	}

	/** onMain without checked exceptions. */
	private <T> T main(Callable<T> task) {
		try {
			return onMain(task);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Whether the game wants its music playing (the stand-in mixer can't tell). */
	private static boolean musicOn() {
		return (Boolean) get(SoundManager.class, null, "musicPlaying");
	}

	/** Makes the game work out afresh whether the screen is a tablet's (it keeps the answer). */
	private static void forgetScreenKind() throws ReflectiveOperationException {
		Field f = BrickBreakerApplication.class.getDeclaredField("checkedForNookOrTablet");
		f.setAccessible(true);
		f.setBoolean(null, false);
	}

	/** A field the game keeps private. */
	private static Object get(Class c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
