package com.welronix.util;

import java.util.Vector;

/** String helpers. */
public class StringUtil {
	/** Splits s at each occurrence of the literal separator, keeping empty components. */
	public static String[] componentsSeparatedByString(String s, String separator) {
		Vector parts = new Vector();
		int start = 0, end;
		while ((end = s.indexOf(separator, start)) >= 0) {
			parts.addElement(s.substring(start, end));
			start = end + separator.length();
		}
		parts.addElement(s.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
	
	/** Pads s on the left with pad up to length characters. A longer s is returned as it is. */
	public static String leftPad(String s, int length, char pad) {
		StringBuffer b = new StringBuffer(length);
		for (int i = s.length(); i < length; i++) {
			b.append(pad);
		}
		return b.append(s).toString();
	}
}
