package com.welronix.util;

import java.util.Hashtable;

/** A map from keys to int values. */
public class ToIntHashtable {
	private final Hashtable table = new Hashtable();
	
	public void put(Object key, int value) {
		table.put(key, Integer.valueOf(value));
	}
}
