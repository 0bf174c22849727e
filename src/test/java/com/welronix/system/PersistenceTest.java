/*
 * Checks that Preferences and Store data written under one activity instance are read back by a
 * fresh one. A first instance is created, paused and destroyed, and defaults are confirmed. Values
 * are then set, overridden by a default, removed and saved, and store entries are written with one
 * cleared by null. A second instance reloads the statics, and exactly the saved state must come
 * back.
 */
package com.welronix.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welronix.system.saving.Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {
	@Test
	public void preferencesAndStoreSurviveANewInstance() {
		// After a full create, pause and destroy cycle, the preferences start from their defaults:
		// 0, false and null.
		Robolectric.buildActivity(ConcreteApplication.class).create().pause().destroy();
		Preferences preferences = Preferences.getSharedPreferences();
		assertEquals(0, preferences.getInt("firstLaunchVersion"));
		assertFalse(preferences.getBoolean("soundDisabled"));
		assertNull(preferences.getString("nameForHighscores"));
		preferences.set("firstLaunchVersion", 102);
		// A setDefault after an explicit set does not replace the set value, as the reloaded 102
		// shows.
		preferences.setDefault("firstLaunchVersion", 1);
		preferences.set("soundDisabled", true);
		preferences.set("nameForHighscores", "Ann");
		preferences.set("lastCheat", "ballstop");
		// A key that is set and then removed reads back as null after the reload.
		preferences.remove("lastCheat");
		preferences.savePreferences();
		Store.writeData("profile", new byte[] { 1, 2, 3 });
		Store.writeData("savegame", new byte[] { 4 });
		// Writing null for an existing key clears the entry, so readData returns null for it in
		// the second instance.
		Store.writeData("savegame", null);

		ConcreteApplication second = Robolectric.buildActivity(ConcreteApplication.class).create().get();
		// initAllStatics reloads the shared preferences, giving a different Preferences object
		// that still holds the saved values.
		second.initAllStatics();
		Preferences reloaded = Preferences.getSharedPreferences();
		assertNotSame(preferences, reloaded);
		assertEquals(102, reloaded.getInt("firstLaunchVersion"));
		assertTrue(reloaded.getBoolean("soundDisabled"));
		assertEquals("Ann", reloaded.getString("nameForHighscores"));
		assertNull(reloaded.getString("lastCheat"));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Store.readData("profile"));
		assertNull(Store.readData("savegame"));
	}
}
