package com.welronix.system.saving;

/** Saved state could not be encoded or decoded. */
public class StateSaverException extends Exception {
	public StateSaverException(String message) {
		super(message);
	}

	public StateSaverException(Throwable cause) {
		super(cause);
	}
}
