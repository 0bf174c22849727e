package com.welronix.ui.event;

/**
 * A key press, made by the Director from an Android key event. Only presses are delivered.
 */
public class KeyEvent {
	private final int keyCode;
	private final char character;

	public KeyEvent(int keyCode, char character) {
		this.keyCode = keyCode;
		this.character = character;
	}

	/** The Android key code (android.view.KeyEvent.KEYCODE_*). */
	public int getKeyCode() {
		return keyCode;
	}

	/** The typed Unicode character, or 0 for keys that type none. */
	public char getCharacter() {
		return character;
	}

	/** True for the back key (and escape), which runs the escape chain. */
	public boolean isEscape() {
		return keyCode == android.view.KeyEvent.KEYCODE_BACK || keyCode == android.view.KeyEvent.KEYCODE_ESCAPE;
	}

	public boolean isMenu() {
		return keyCode == android.view.KeyEvent.KEYCODE_MENU;
	}
}
