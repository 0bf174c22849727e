/*
 * Writes a dictionary as an XML property list and reads it back, checking that text with markup
 * characters, booleans, numbers and nested lists and dictionaries return equal.
 */
package com.welronix.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class PropertyListTest {
	
	private static Object read(byte[] data) throws Exception {
		return new PropertyList(new ByteArrayInputStream(data)).getRootObject();
	}
	
	@Test
	public void writtenXMLReadsBack() throws Exception {
		Hashtable inner = new Hashtable();
		inner.put("on", Boolean.TRUE);
		inner.put("off", Boolean.FALSE);
		Hashtable root = new Hashtable();
		root.put("name", "a <b> & c");
		root.put("width", Integer.valueOf(7));
		root.put("speed", Float.valueOf(1.25f));
		root.put("list", new Vector(Arrays.asList(new Object[] { Integer.valueOf(-3), inner })));
		root.put("textures", new String[][] { { "t1", "t2" }, {} });
		
		Object back = read(PropertyListWriter.getXMLPropertyList(root).getBytes("UTF-8"));
		
		// The nested String arrays come back as Vectors, and an array equals only itself, so the
		// expected value becomes matching Vectors before comparing.
		root.put("textures", new Vector(Arrays.asList(new Object[] { new Vector(Arrays.asList(new Object[] { "t1", "t2" })), new Vector() })));
		assertEquals(root, back);
	}
}
