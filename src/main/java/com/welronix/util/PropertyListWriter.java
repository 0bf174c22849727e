/*
 * Builds the document in one StringBuffer: a fixed XML header and plist DOCTYPE, then write
 * recurses through the value, one element per line, nesting each level one tab deeper, then the
 * closing plist tag.
 */
package com.welronix.util;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Writes XML property lists. Values may be Hashtable (String keys), Vector, Object[] (nested
 * arrays too), String, Integer or Long, Float or Double, and Boolean.
 */
public class PropertyListWriter {
	
	public static String getXMLPropertyList(Object root) {
		StringBuffer b = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
				+ "<plist version=\"1.0\">\n");
		write(b, root, "");
		return b.append("</plist>\n").toString();
	}
	
	private static void write(StringBuffer b, Object o, String indent) {
		// The caller's indent goes before each value's opening tag, and the closing tags of dict
		// and array repeat it.
		b.append(indent);
		if (o instanceof Hashtable) {
			Hashtable h = (Hashtable) o;
			// Sorted keys keep the output stable.
			Object[] keys = h.keySet().toArray();
			// Sorting needs mutually comparable keys, and the cast below fails for any key that is
			// not a String.
			Arrays.sort(keys);
			b.append("<dict>\n");
			for (int i = 0; i < keys.length; i++) {
				b.append(indent).append("\t<key>").append(escape((String) keys[i])).append("</key>\n");
				write(b, h.get(keys[i]), indent + "\t");
			}
			b.append(indent).append("</dict>\n");
		} else if (o instanceof Vector || o instanceof Object[]) {
			Object[] a = o instanceof Vector ? ((Vector) o).toArray() : (Object[]) o;
			b.append("<array>\n");
			for (int i = 0; i < a.length; i++) {
				write(b, a[i], indent + "\t");
			}
			b.append(indent).append("</array>\n");
		} else if (o instanceof String) {
			b.append("<string>").append(escape((String) o)).append("</string>\n");
		} else if (o instanceof Float || o instanceof Double) {
			// Float and Double are tested before Number, so other numbers such as Integer or Long
			// become integer elements.
			b.append("<real>").append(o).append("</real>\n");
		} else if (o instanceof Number) {
			b.append("<integer>").append(o).append("</integer>\n");
		} else if (o instanceof Boolean) {
			b.append(((Boolean) o).booleanValue() ? "<true/>\n" : "<false/>\n");
		} else {
			throw new IllegalArgumentException("Cannot write " + o + " to a property list");
		}
	}
	
	private static String escape(String s) {
		// Ampersands are replaced first so the entities made for angle brackets are not escaped
		// again.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
