package com.welronix.system;

import android.content.res.Resources;

import com.welronix.system.layout.Layout;

import java.io.InputStream;

/**
 * Opens data files. A logical file name is first mapped through the layout's universal file map;
 * the resulting name, without its extension, names a raw resource of the application.
 */
public class ResourceLoader {
	private static final ResourceLoader instance = new ResourceLoader();

	public static ResourceLoader getInstance() {
		return instance;
	}

	/** Returns the file's contents, or null when the name is null or no such resource exists. */
	public InputStream loadResource(String fileName) {
		if (fileName == null)
			return null;
		String mapped = (String) Layout.getUniversalFileMap().get(fileName);
		if (mapped != null)
			fileName = mapped;
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0)
			fileName = fileName.substring(0, dot);
		ConcreteApplication application = ConcreteApplication.getConcreteApplication();
		Resources resources = application.getResources();
		int id = resources.getIdentifier(fileName, "raw", application.getPackage());
		return id == 0 ? null : resources.openRawResource(id);
	}
}
