/*
 * Drives the running game as a player would. From the main menu it opens the settings view and
 * taps each of its three selectors once, then checks the stored preferences. It then closes the
 * view, starts the first level of the first level set, and checks that the paddle controller and
 * the 3D room follow those preferences. The MenuDevice helpers poll the live UI until each
 * expected state appears or their limit runs out.
 */
package com.welronix.brickbreaker_demobuynow.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welronix.brickbreaker_demobuynow.PreferenceKeys;
import com.welronix.brickbreaker_demobuynow.controllers.PaddleController;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.menu.MainMenuView;
import com.welronix.brickbreaker_demobuynow.menu.SettingsView;
import com.welronix.brickbreaker_demobuynow.menu.levelselect.LevelSelectView;
import com.welronix.brickbreaker_demobuynow.object3d.BallLoops;
import com.welronix.brickbreaker_demobuynow.object3d.BallTargetShadows;
import com.welronix.brickbreaker_demobuynow.object3d.GameRoom3D;
import com.welronix.brickbreaker_demobuynow.scene.GameScene;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.SelectorWidget;
import com.welronix.ui.node.Label;

import java.util.List;

import org.junit.Test;

/** Settings: each selector stores its preference; closing saves them and the next game uses them. */
public class SettingsTest extends MenuDevice {
	@Test
	public void selectorsStoreTheirPreferencesForTheNextGame() throws Exception {
		startAtMainMenu();
		// Control index 3 of the main menu leads to the settings view, and waitShown blocks until
		// that view is on screen before the selectors are collected.
		tap(control(MainMenuView.class, 3));
		waitShown(SettingsView.class);
		List<View> selectors = shownAll(null, SelectorWidget.class);
		// Exactly three selectors, one for each preference checked below; a single tap on each is
		// what moves it to the new value.
		assertEquals(3, selectors.size());
		// Each selector has the room its value needs.
		for (final View selector : selectors)
			assertTrue(onMain(() -> ((Label) selector.getChildAt(1)).getWidth() >= ((Label) selector.getChildAt(1)).getTextWidth()));
		// Control style to freestyle, depth highlight and target marks off.
		for (View selector : selectors)
			tap(selector);
		// The preferences may be written after the taps return, so the three values are polled
		// together with a limit of 5 rather than read once.
		assertTrue(waitFor(() -> prefs().getInt("controlMethod") == PreferenceKeys.CONTROL_METHOD_FREE_STYLE && prefs().getBoolean("ballDepthHighlightDisabled") && prefs().getBoolean("ballTargetMarksDisabled"), 5));
		// A touch off the selectors closes the view; the next game plays with the settings.
		tap(10, Director.screenSize.height - 10);
		// Closing is not immediate, so the test polls until no SettingsView is shown before it
		// starts a game.
		assertTrue(waitFor(() -> shown(SettingsView.class) == null, 10));
		// The level set is chosen directly on the main thread instead of through menu taps; the
		// callable returns null only because onMain expects a value.
		onMain(() -> {
			app.getMainScene().gotoSelectLevel(LevelSet.getLevelSetAtIndex(0));
			return null;
		});
		waitShown(LevelSelectView.class);
		tap(control(LevelSelectView.class, 0));
		// The cast to GameScene on the next line depends on this wait having seen the scene
		// switch.
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof GameScene, 10));
		final GameScene game = (GameScene) Director.getCurrentScene();
		// The freestyle choice made in settings must have reached the paddle controller shown in
		// the game.
		assertEquals(PreferenceKeys.CONTROL_METHOD_FREE_STYLE, ((PaddleController) shown(PaddleController.class)).getControlMethod());
		// Both the depth highlight and the target marks were switched off, so the room must hold
		// neither a BallLoops nor a BallTargetShadows node; the scan runs on the main thread.
		assertFalse(onMain(() -> {
			GameRoom3D room = game.getRoomView().getRoom3D();
			return contains(room, BallLoops.class) || contains(room, BallTargetShadows.class);
		}));
	}
}
