/*
 * UI tests for parts of the game reached only by a typed code or a hidden button: the level
 * editor, the zoomed help scene and the first-run sound prompt. Each test may preset preferences,
 * starts the app and drives it with taps, typed text and key events. It then polls with waitFor
 * until the expected scene or view appears. Sound's setting is shared static state, so the sound
 * test turns it back on before it ends.
 */
package com.welronix.brickbreaker_demobuynow.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.welronix.brickbreaker_demobuynow.PreferenceKeys;
import com.welronix.brickbreaker_demobuynow.editor.views.RoomPreviewView;
import com.welronix.brickbreaker_demobuynow.editor.views.ToolBox;
import com.welronix.brickbreaker_demobuynow.game.BrickInfo;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.menu.InformationView;
import com.welronix.brickbreaker_demobuynow.menu.MainMenuView;
import com.welronix.brickbreaker_demobuynow.menu.RulesMenu;
import com.welronix.brickbreaker_demobuynow.menu.SoundPromptView;
import com.welronix.brickbreaker_demobuynow.scene.HelpScene;
import com.welronix.brickbreaker_demobuynow.scene.LevelEditorScene;
import com.welronix.brickbreaker_demobuynow.scene.main.MainScene;
import com.welronix.brickbreaker_demobuynow.util.Sound;
import com.welronix.brickbreaker_demobuynow.views.PromptView;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;

import org.junit.Test;

/** The parts that only a join starts: the level editor, the zoomed help, the first-run sound prompt. */
public class DormantTest extends MenuDevice {
	@Test
	public void levelEditorOpensByCodePlacesABrickAndLeavesWithBack() throws Exception {
		// The prompt is switched off in advance so it does not sit over the main menu and catch
		// the taps meant for it.
		preset(PreferenceKeys.SOUND_PROMPT_DISABLED, true);
		startAtMainMenu();
		waitShown(tagged(MainMenuView.class, 0));
		// Typing the code on the main menu is what switches to the editor scene; nothing is tapped
		// to get there.
		type("leveleditor");
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof LevelEditorScene, 10));
		// The level is fetched once here so the lambdas below can watch its brick list after the
		// taps.
		Level level = ((LevelEditorScene) Director.getCurrentScene()).getLevel();
		tap(control(ToolBox.class, ToolBox.ADD_TOOL));
		tap(shown(RoomPreviewView.class));
		// Placement is polled rather than asserted at once, because the tap is handled on the UI
		// side and not within this call.
		assertTrue(waitFor(() -> level.getBricks().size() == 1, 10));
		BrickInfo b = (BrickInfo) level.getBricks().elementAt(0);
		// Looking the brick up by its own coordinates must give back the same brick, so the lookup
		// agrees with the list.
		assertEquals(b, level.getBrickAt(b.x, b.y, b.z));
		key(KeyEvent.KEYCODE_BACK);
		// Back first asks for confirmation; only OK on that prompt leaves the editor.
		tap(waitShown(tagged(PromptView.class, PromptView.OK_BUTTON)));
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof MainScene, 10));
	}

	@Test
	public void soundPromptShowsOnceOverTheMainMenuAndSetsSound() throws Exception {
		start(PHONE);
		// Without the preset, a first start shows both the menu and the sound prompt; the long
		// wait covers app start-up.
		assertTrue(waitFor(() -> shown(MainMenuView.class) != null && shown(SoundPromptView.class) != null, 60));
		// Sound is forced on first so that the prompt's first control visibly turns it off.
		onMain(() -> { Sound.setSoundsEnabled(true); return null; });
		tap(control(SoundPromptView.class, 0));
		assertTrue(waitFor(() -> shown(SoundPromptView.class) == null, 10));
		assertFalse(Sound.getSoundsEnabled());
		assertTrue(prefs().getBoolean("soundDisabled"));
		assertTrue(waitFor(() -> !((Button) control(MainMenuView.class, 11)).isSelected(), 5));
		// Once: the next main menu comes without it.
		assertTrue(prefs().getBoolean(PreferenceKeys.SOUND_PROMPT_DISABLED));
		// A new MainScene built off-screen is searched; now that the flag is set, it must hold no
		// prompt.
		assertFalse(onMain(() -> contains(new MainScene(false), SoundPromptView.class)));
		// Sound is a static setting, so it is turned back on to keep later tests from starting
		// muted.
		onMain(() -> { Sound.setSoundsEnabled(true); return null; });
	}

	@Test
	public void helpZoomsToItsOwnSceneAndBack() throws Exception {
		preset(PreferenceKeys.SOUND_PROMPT_DISABLED, true);
		startAtMainMenu();
		tap(waitShown(tagged(MainMenuView.class, 1)));
		// The zoom control is the one Button whose parent is the MainScene itself.
		View zoom = waitShown(v -> v instanceof Button && v.getSuperView() instanceof MainScene);
		// The height is recorded so the zoomed rules can be shown to be taller.
		int height = shown(RulesMenu.class).getHeight();
		tap(zoom);
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof HelpScene, 10));
		assertTrue(shown(RulesMenu.class).getHeight() > height);
		tap(waitShown(v -> v instanceof Button && v.getSuperView() instanceof HelpScene));
		// Back from the help scene, the rules must again sit inside the Information view.
		assertTrue(waitFor(() -> Director.getCurrentScene() instanceof MainScene && shown(v -> v instanceof RulesMenu && inside(v, InformationView.class)) != null, 10));
	}
}
