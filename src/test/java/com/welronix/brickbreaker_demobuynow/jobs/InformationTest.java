/*
 * UI tests for the Information view, opened through main-menu control 1. The stored preference
 * "lastSelectedInfoTab" picks the first tab shown: 0 is Help, 1 is Stats and 2 is About. Tests set
 * game statics (Statistics, game, cheats) through onMain before or while the menus read them. The
 * value and transform helpers read view and object state on the main thread and turn any failure
 * into an AssertionError, so they can be called inside waitFor conditions.
 */
package com.welronix.brickbreaker_demobuynow.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.welronix.brickbreaker_demobuynow.Strings;
import com.welronix.brickbreaker_demobuynow.controllers.CheatCodes;
import com.welronix.brickbreaker_demobuynow.game.Game;
import com.welronix.brickbreaker_demobuynow.game.Level;
import com.welronix.brickbreaker_demobuynow.game.LevelSet;
import com.welronix.brickbreaker_demobuynow.game.Profile;
import com.welronix.brickbreaker_demobuynow.game.Statistics;
import com.welronix.brickbreaker_demobuynow.menu.AboutMenu;
import com.welronix.brickbreaker_demobuynow.menu.InformationView;
import com.welronix.brickbreaker_demobuynow.menu.MainMenuView;
import com.welronix.brickbreaker_demobuynow.menu.RulesMenu;
import com.welronix.brickbreaker_demobuynow.menu.StatisticsMenu;
import com.welronix.brickbreaker_demobuynow.menu.help.Bricks;
import com.welronix.brickbreaker_demobuynow.menu.help.Section;
import com.welronix.brickbreaker_demobuynow.util.StringUtils;
import com.welronix.brickbreaker_demobuynow.views.PromptView;
import com.welronix.ui.Object3D;
import com.welronix.ui.View;
import com.welronix.ui.View3D;
import com.welronix.ui.control.Button;
import com.welronix.ui.node.Label;
import com.welronix.ui.node.Sprite;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

/** The Information view: tabs, help, statistics, reset, about and the cheat console switch. */
public class InformationTest extends MenuDevice {
	/** Opens Information from the main menu. */
	private void openInformation() throws Exception {
		startAtMainMenu();
		// Control 1 of the main menu is the Information entry; the wait lets callers assert on its
		// tabs at once.
		tap(control(MainMenuView.class, 1));
		waitShown(InformationView.class);
	}

	/** A tab shows its menu and is remembered for the next visit. */
	@Test
	public void tabsSwitchAndTheLastIsRemembered() throws Exception {
		openInformation();
		waitShown(RulesMenu.class);
		final Button stats = (Button) button("Stats");
		tap(stats);
		waitShown(StatisticsMenu.class);
		// Switching tabs stores the index at once, so the next visit can reopen the same tab.
		assertEquals(1, prefs().getInt("lastSelectedInfoTab"));
		// A tab chosen before can be chosen again; only the shown tab stays selected.
		tap(button("Help"));
		waitShown(RulesMenu.class);
		assertEquals(0, prefs().getInt("lastSelectedInfoTab"));
		// Only the shown tab stays selected, so after Help is chosen the Stats button must read as
		// unselected.
		assertFalse(onMain(stats::isSelected));
		tap(stats);
		waitShown(StatisticsMenu.class);
		key(KeyEvent.KEYCODE_BACK);
		waitShown(MainMenuView.class);
		tap(control(MainMenuView.class, 1));
		// Reopening after Back shows the last tab, Stats, and not the default rules.
		waitShown(StatisticsMenu.class);
		assertNull(shown(RulesMenu.class));
	}

	/** A section heading opens its content, here the bricks with their 3-D previews (the key spinning), and closes it again. */
	@Test
	public void helpSectionsOpenWithTheirPreviews() throws Exception {
		// The tab is preset so Help opens whatever tab an earlier test left stored.
		preset("lastSelectedInfoTab", 0);
		openInformation();
		waitShown(RulesMenu.class);
		List<View> sections = shownAll(null, Section.class);
		assertEquals(7, sections.size());
		// Section 1 is the bricks, and its child 1 is the heading to tap; section 2 serves only as
		// a marker that moves down when the bricks open.
		final View bricksHeading = sections.get(1).getChildAt(1), powerUps = sections.get(2);
		final int closedY = powerUps.getY();
		tap(bricksHeading);
		final View bricks = waitShown(Bricks.class::isInstance);
		// Half the content's height is enough to prove the opening pushed later sections down
		// without waiting for any animation to end: with a 400-high Bricks view, power-ups must
		// pass closedY + 200.
		assertTrue(waitFor(() -> powerUps.getY() > closedY + bricks.getHeight() / 2, 5));
		final List<View> previews = shownAll(bricks, View3D.class);
		assertEquals(7, previews.size());
		for (View preview : previews)
			assertFalse(preview.getChildrenNodes().isEmpty());
		// The seventh preview holds the key; its transformation is sampled twice, and a change in
		// element 0 shows it turning.
		final Object3D key = (Object3D) previews.get(6).getChildrenNodes().get(0);
		final float[] turn = transform(key);
		assertTrue(waitFor(() -> transform(key)[0] != turn[0], 5));
		tap(bricksHeading);
		// Closing must bring the marker back to exactly its closed position.
		assertTrue(waitFor(() -> shown(Bricks.class) == null && powerUps.getY() == closedY, 5));
	}

	/** The 3-D object's current transformation. */
	private float[] transform(Object3D o) {
		try {
			// The transformation sits in a private field, read by reflection.
			Field t = Object3D.class.getDeclaredField("t");
			t.setAccessible(true);
			// The clone is taken on the main thread; without it, both samples would be the same
			// array and could never differ.
			return onMain(() -> ((float[]) t.get(o)).clone());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The Stats tab shows the counters play has made, with the cheating row once cheating broke bricks. */
	@Test
	public void statisticsShowWhatPlayCounted() throws Exception {
		// The statistics are set before Information opens, so the Stats menu builds its rows from
		// these values.
		preset("lastSelectedInfoTab", 1);
		startAtMainMenu();
		onMain(() -> {
			Statistics.misses = 3;
			// Index 2 of the collected items appears as the third gem row, "StatsGem3".
			Statistics.itemsCollected[2] = 5;
			Statistics.bricksBroken = 40;
			Statistics.brokenByCheating = 7;
			Statistics.totalPlayTime = 125;
			return null;
		});
		tap(control(MainMenuView.class, 1));
		View stats = waitShown(StatisticsMenu.class);
		assertEquals("3", value(stats, "StatsMisses"));
		assertEquals("5", value(stats, "StatsGem3"));
		assertEquals("40", value(stats, "StatsTotalBricks"));
		assertEquals("7", value(stats, "StatsBrokenByCheating"));
		// Play time is expected in the same format the menu uses, so the test does not depend on
		// that format.
		assertEquals(StringUtils.formatTime(125), value(stats, "StatsTotalPlayTime"));
	}

	/** Reset Game asks first; Cancel keeps everything, OK clears statistics, progress, tutorials, cheats and the current game. */
	@Test
	public void resetGameAsksThenClearsEverything() throws Exception {
		preset("lastSelectedInfoTab", 1);
		// The tutorial flag is preset so the reset can be seen clearing it.
		preset("Tutorial:newGameMessageDisplayed", true);
		startAtMainMenu();
		onMain(() -> {
			Statistics.misses = 3;
			// A current game is set so the reset can be seen dropping it.
			app.setCurrentGame(new Game(LevelSet.getLevelSetAtIndex(0)));
			return null;
		});
		type("goanywhere");
		type("imdonenow");
		type("superscope");
		final String zone = LevelSet.getLevelSetAtIndex(0).getIdentifier();
		// The wait checks the effects of the three codes: two cheat flags and zone 0's first level
		// marked complete.
		assertTrue(waitFor(() -> CheatCodes.finishCurrentLevelCheatActive && CheatCodes.targetsVisibleEverywhere && Profile.getProfile().getLevelData(zone, 0).getStatus() == Level.STATUS_COMPLETE, 5));
		tap(control(MainMenuView.class, 1));
		final View stats = waitShown(StatisticsMenu.class);
		// The reset button is scrolled into view before it is tapped.
		View reset = scrollTo(button("Reset Game"));
		tap(reset);
		assertTrue(texts(waitShown(PromptView.class)).contains(Strings.getString("SettingsResetGamePrompt")));
		// Cancel must leave the statistics and the cheated flag as they were.
		tap(waitShown(tagged(PromptView.class, PromptView.CANCEL_BUTTON)));
		assertTrue(waitFor(() -> shown(PromptView.class) == null, 5));
		assertEquals("3", value(stats, "StatsMisses"));
		assertTrue(CheatCodes.cheated);
		tap(reset);
		tap(waitShown(tagged(PromptView.class, PromptView.OK_BUTTON)));
		// Both the static and the shown label are polled, since the menu updates only after the
		// prompt closes.
		assertTrue(waitFor(() -> Statistics.misses == 0 && "0".equals(value(stats, "StatsMisses")), 5));
		assertEquals(0, Profile.getProfile().getLevelData(zone, 0).getStatus());
		assertFalse(prefs().getBoolean("Tutorial:newGameMessageDisplayed"));
		assertFalse(CheatCodes.cheated || CheatCodes.finishCurrentLevelCheatActive || CheatCodes.targetsVisibleEverywhere);
		assertNull(app.getCurrentGame());
	}

	/** About shows the version, the demo label and the credits; its links open their pages. */
	@Test
	public void aboutShowsVersionAndCreditsWithLinks() throws Exception {
		preset("lastSelectedInfoTab", 2);
		openInformation();
		final View about = waitShown(AboutMenu.class);
		// Each label is enclosed in "|" on both sides, so a contains check matches whole labels
		// only: "|Demo|" does not match inside "|Demo Build|".
		String texts = "|" + String.join("|", texts(about)) + "|";
		assertNotNull(app.getVersionName());
		assertTrue(texts, texts.contains("|" + Strings.getFormattedString("Version", app.getVersionName(), "(Dev Build)") + "|"));
		assertTrue(texts, texts.contains("|" + Strings.getString("Demo") + "|"));
		for (String name : Strings.getStringArray("WelroNixNames"))
			assertTrue(texts, texts.contains("|" + name + "|"));
		tap(scrollTo(button(Strings.getString("Concrete Software Website URL"))));
		String[] music = Strings.getStringArray("MusicCredits");
		// In the music credits, entry 1 is the link's label and entry 2 the address it opens.
		tap(scrollTo(button(music[1])));
		// Each link starts one activity, so two recorded intents mean both taps opened their
		// pages.
		assertTrue(waitFor(() -> startedActivities.size() == 2, 5));
		assertEquals(Intent.ACTION_VIEW, startedActivities.get(0).getAction());
		assertEquals("http://www.studio.example/", startedActivities.get(0).getDataString());
		assertEquals(music[2], startedActivities.get(1).getDataString());
	}

	/** The tenth touch on the About logo asks, then turns the cheat console on. */
	@Test
	public void tenTapsOnTheLogoTurnOnTheCheatConsole() throws Exception {
		preset("lastSelectedInfoTab", 2);
		openInformation();
		View logo = scrollTo(waitShown(v -> v instanceof Sprite && inside(v, AboutMenu.class)));
		for (int i = 0; i < 9; i++)
			tap(logo);
		// After nine taps the pause gives a wrongly early prompt time to appear before the check
		// that there is none.
		pass(0.5);
		assertNull(shown(PromptView.class));
		tap(logo);
		final View prompt = waitShown(PromptView.class);
		assertTrue(texts(prompt).contains(Strings.getString("TurnOnCheatsPrompt")));
		tap(control(PromptView.class, PromptView.OK_BUTTON));
		// OK stores the "imacheat" preference; a second prompt then confirms it and is dismissed.
		assertTrue(waitFor(() -> prefs().getBoolean("imacheat"), 5));
		waitShown(v -> v instanceof PromptView && labels(v).contains(Strings.getString("TurnedOnCheatsMessage")));
		tap(control(PromptView.class, PromptView.OK_BUTTON));
		assertTrue(waitFor(() -> shown(PromptView.class) == null, 5));
	}

	/** The text of the value label next to the statistic's label. */
	private String value(final View stats, final String key) {
		try {
			return onMain(() -> {
				List items = stats.getChildrenNodes();
				// The value label is the node right after the label with the localized key's text;
				// the loop stops one short of the end so i + 1 always exists, and null means no
				// row matched.
				for (int i = 0; i + 1 < items.size(); i++)
					if (items.get(i) instanceof Label && Strings.getString(key).equals(((Label) items.get(i)).getText()))
						return ((Label) items.get(i + 1)).getText();
				return null;
			});
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
