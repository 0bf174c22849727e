package com.welronix.system.saving;

import com.welronix.system.ConcreteApplication;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Named binary blobs kept as files in the application's private storage.
 */
public class Store {
	/** Returns the stored bytes, or null when nothing is stored under the key. */
	public static byte[] readData(String key) {
		File file = getFile(key);
		if (!file.exists())
			return null;
		try {
			return Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Stores the bytes under the key; null deletes the entry. */
	public static void writeData(String key, byte[] data) {
		File file = getFile(key);
		if (data == null) {
			file.delete();
			return;
		}
		try {
			Files.write(file.toPath(), data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static File getFile(String key) {
		return new File(ConcreteApplication.getConcreteApplication().getFilesDir(), key);
	}
}
