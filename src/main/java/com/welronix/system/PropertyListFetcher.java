package com.welronix.system;

import java.util.Vector;

/**
 * Lenient conversion of property-list values, which may be numbers of any type or numeric
 * strings. null converts to the default.
 */
public class PropertyListFetcher {
	/** A Boolean counts as 1 or 0; a String that is not a number throws NumberFormatException. */
	public static int convertToInt(Object value, int defaultValue) {
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue() ? 1 : 0;
		if (value instanceof String)
			return (int) Double.parseDouble(((String) value).trim());
		return defaultValue;
	}

	public static int convertToInt(Object value) {
		return convertToInt(value, 0);
	}

	/** A String that is not a number throws NumberFormatException. */
	public static float convertToFloat(Object value, float defaultValue) {
		if (value instanceof Number)
			return ((Number) value).floatValue();
		if (value instanceof String)
			return Float.parseFloat(((String) value).trim());
		return defaultValue;
	}

	public static float convertToFloat(Object value) {
		return convertToFloat(value, 0);
	}

	/** null stays null. */
	public static String convertToString(Object value) {
		return value == null ? null : value.toString();
	}

	/** A number is true when not zero, a String when it says "true". */
	public static boolean convertToBoolean(Object value) {
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		if (value instanceof Number)
			return ((Number) value).doubleValue() != 0;
		return value != null && value.toString().trim().equalsIgnoreCase("true");
	}

	/** A Vector as it is; anything else is null. */
	public static Vector convertToVector(Object value) {
		return value instanceof Vector ? (Vector) value : null;
	}
}
