package com.welronix.system;

import com.welronix.util.PropertyList;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A string table: a property-list dictionary of strings and arrays of strings, in the data file
 * named after the table.
 */
public class StringFetcher {
	/** Loaded tables by name. */
	static final Hashtable tables = new Hashtable();
	private final Hashtable strings;

	private StringFetcher(Hashtable strings) {
		this.strings = strings;
	}

	/** Returns the table; a missing or unreadable table is logged and reads as empty. */
	public static StringFetcher getStringFetcher(String tableName) {
		synchronized (tables) {
			StringFetcher fetcher = (StringFetcher) tables.get(tableName);
			if (fetcher == null) {
				Hashtable strings = new Hashtable();
				try {
					strings = (Hashtable) new PropertyList(ResourceLoader.getInstance().loadResource(tableName)).getRootObject();
				} catch (IOException e) {
					System.err.println("Couldn't load string table " + tableName + ": " + e);
				}
				fetcher = new StringFetcher(strings);
				tables.put(tableName, fetcher);
			}
			return fetcher;
		}
	}

	/** Returns the string, or null when the key is missing or holds no string. */
	public String getString(String key) {
		Object value = strings.get(key);
		return value instanceof String ? (String) value : null;
	}

	/** Returns the array, or null when the key is missing or holds no array. */
	public String[] getStringArray(String key) {
		Object value = strings.get(key);
		if (!(value instanceof Vector))
			return null;
		Vector vector = (Vector) value;
		String[] array = new String[vector.size()];
		for (int i = 0; i < array.length; i++)
			array[i] = String.valueOf(vector.elementAt(i));
		return array;
	}
}
