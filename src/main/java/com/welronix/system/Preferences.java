package com.welronix.system;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent settings, backed by the application's SharedPreferences. A key that was never set
 * reads as 0, false or null.
 */
public class Preferences {
	static Preferences shared;
	private final SharedPreferences preferences;

	private Preferences() {
		preferences = ConcreteApplication.getConcreteApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE);
	}

	public static synchronized Preferences getSharedPreferences() {
		if (shared == null)
			shared = new Preferences();
		return shared;
	}

	public int getInt(String key) { return preferences.getInt(key, 0); }
	public boolean getBoolean(String key) { return preferences.getBoolean(key, false); }
	public String getString(String key) { return preferences.getString(key, null); }

	/** Values take effect at once; they reach storage in the background, or at savePreferences. */
	public void set(String key, int value) { preferences.edit().putInt(key, value).apply(); }
	public void set(String key, boolean value) { preferences.edit().putBoolean(key, value).apply(); }
	public void set(String key, String value) { preferences.edit().putString(key, value).apply(); }

	/** Stores the value only when the key has none yet. A double is stored as a float. */
	public void setDefault(String key, double value) {
		if (!preferences.contains(key))
			preferences.edit().putFloat(key, (float) value).apply();
	}

	/** Stores the value only when the key has none yet. */
	public void setDefault(String key, int value) {
		if (!preferences.contains(key))
			set(key, value);
	}

	public void remove(String key) { preferences.edit().remove(key).apply(); }

	/** Writes the preferences to storage now. */
	public void savePreferences() {
		preferences.edit().commit();
	}
}
