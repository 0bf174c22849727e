package com.welronix.system.layout;

import com.welronix.system.ResourceLoader;
import com.welronix.util.PropertyList;
import com.welronix.util.Size;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The application's layout: the raw "layout" property list, a dictionary holding a "properties"
 * dictionary (the values and styles the UI reads) and a "resources" dictionary (the file maps,
 * each a dictionary named "*.filemap" from logical to stored file names). One layout serves every
 * screen size. It is loaded when selected, or when first read.
 */
public class Layout {
	private static final Layout defaultLayout = new Layout();
	private static LayoutDictionary build;

	private LayoutDictionary properties, resources;
	private Hashtable fileMap = new Hashtable();

	public static Layout getDefaultLayout() {
		return defaultLayout;
	}

	/** Selects the layout for a screen of this size: the one layout there is. */
	public void selectLayoutForScreenSize(Size screenSize) {
		getProperties();
	}

	/** The dictionary at the path in the properties; see LayoutDictionary.getChildDictionary. */
	public LayoutDictionary getChildDictionary(String path, boolean required) {
		return getProperties().getChildDictionary(path, required);
	}

	private synchronized LayoutDictionary getProperties() {
		if (properties == null) {
			try {
				setLayout((Hashtable) new PropertyList(ResourceLoader.getInstance().loadResource("layout")).getRootObject());
			} catch (IOException e) {
				throw new RuntimeException("Can't read the layout: " + e);
			}
		}
		return properties;
	}

	/** Uses root as the layout; null unloads it. */
	synchronized void setLayout(Hashtable root) {
		if (root == null) {
			properties = resources = null;
			fileMap = new Hashtable();
			return;
		}
		LayoutDictionary layout = new LayoutDictionary(root);
		resources = layout.getChildDictionary("resources", true);
		Hashtable map = new Hashtable();
		for (Enumeration keys = resources.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (key.endsWith(".filemap") && resources.get(key) instanceof Hashtable)
				map.putAll((Hashtable) resources.get(key));
		}
		fileMap = map;
		properties = layout.getChildDictionary("properties", true);
	}

	public static LayoutDictionary getDefaultProperties() {
		return defaultLayout.getProperties();
	}

	public static LayoutDictionary getDefaultResources() {
		synchronized (defaultLayout) {
			defaultLayout.getProperties();
			return defaultLayout.resources;
		}
	}

	/**
	 * Every file map of the resources merged, from logical to stored file names; empty until the
	 * layout is loaded, since the layout itself is read through ResourceLoader, which uses it.
	 */
	public static Hashtable getUniversalFileMap() {
		synchronized (defaultLayout) {
			return defaultLayout.fileMap;
		}
	}

	/** The build information: the raw "build" file's text, the build name, under "name". */
	public static synchronized LayoutDictionary getBuild() {
		if (build == null) {
			build = new LayoutDictionary();
			InputStream in = ResourceLoader.getInstance().loadResource("build");
			try {
				if (in != null) {
					build.put("name", new String(in.readAllBytes(), "UTF-8").trim());
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return build;
	}

	/** The build's name, or defaultName when none is recorded. */
	public static String getBuildName(String defaultName) {
		return getBuild().getString("name", defaultName);
	}
}
