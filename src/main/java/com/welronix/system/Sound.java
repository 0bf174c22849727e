package com.welronix.system;

/**
 * The engine's master switches for its own sounds and vibration. The game plays its audio itself
 * (its util.Sound) and tells the engine its settings here.
 */
public class Sound {
	private static boolean soundsEnabled = true;
	private static boolean vibrateEnabled = true;

	public static void setSoundsEnabled(boolean enabled) {
		soundsEnabled = enabled;
	}

	public static void setVibrateEnabled(boolean enabled) {
		vibrateEnabled = enabled;
	}
}
