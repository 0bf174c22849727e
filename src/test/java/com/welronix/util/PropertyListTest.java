package com.welronix.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
		
		root.put("textures", new Vector(Arrays.asList(new Object[] { new Vector(Arrays.asList(new Object[] { "t1", "t2" })), new Vector() })));
		assertEquals(root, back);
	}
	
	@Test
	public void readsBinary() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write("bplist00".getBytes("US-ASCII"));
		int[][] objects = {
				{ 0xD5, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 }, // dict of 5: key refs, then value refs
				{ 0x51, 'n' }, { 0x51, 's' }, { 0x51, 't' }, { 0x51, 'r' }, { 0x51, 'v' },
				{ 0x10, 5 }, // int 5
				{ 0x62, 0, 'h', 0, 0xE9 }, // UTF-16 "h\u00e9"
				{ 0x09 }, // true
				{ 0x23, 0x40, 0x04, 0, 0, 0, 0, 0, 0 }, // double 2.5
				{ 0xA2, 11, 12 }, // array of 2
				{ 0x51, 'x' }, { 0x11, 0x01, 0x2C }, // "x", int 300
		};
		int[] offsets = new int[objects.length];
		for (int i = 0; i < objects.length; i++) {
			offsets[i] = out.size();
			for (int j = 0; j < objects[i].length; j++) {
				out.write(objects[i][j]);
			}
		}
		int offsetTable = out.size();
		for (int i = 0; i < offsets.length; i++) {
			out.write(offsets[i]);
		}
		out.write(new byte[] { 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, (byte) objects.length, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) offsetTable });
		
		Hashtable expected = new Hashtable();
		expected.put("n", Integer.valueOf(5));
		expected.put("s", "h\u00e9");
		expected.put("t", Boolean.TRUE);
		expected.put("r", Float.valueOf(2.5f));
		expected.put("v", new Vector(Arrays.asList(new Object[] { "x", Integer.valueOf(300) })));
		assertEquals(expected, read(out.toByteArray()));
	}
}
