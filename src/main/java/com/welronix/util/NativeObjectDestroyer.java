package com.welronix.util;

/** Frees a native object. Called on the cleanup thread by {@link NativeObjectDestructionReference}. */
public interface NativeObjectDestroyer {
	void destroy(long nativeObject);
}
