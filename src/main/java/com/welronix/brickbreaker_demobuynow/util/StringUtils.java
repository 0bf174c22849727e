/*
 * Formats elapsed seconds as a clock string, using separators from Strings and relying on
 * formatInt for zero padding.
 */
package com.welronix.brickbreaker_demobuynow.util;

import com.welronix.brickbreaker_demobuynow.Strings;

public class StringUtils {
	private static final String HOUR_MINUTE_SEPARATOR = Strings.getString("HourMinuteSeparator");
	private static final String MINUTE_SECOND_SEPARATOR = Strings.getString("MinuteSecondSeparator");
	
	/**
	 * Drops the fraction, then splits into hours, minutes and seconds; hours appear only when
	 * nonzero and are not padded. Example: 3725.9 gives 1, 2, 5 → "1"+sep+"02"+sep+"05", and 65
	 * gives "01"+sep+"05".
	 */
	public static String formatTime(double time) {
		int wholeSeconds = (int)time;
		
		double fraction = (time - wholeSeconds);
		int minutes = wholeSeconds / 60;
		wholeSeconds -= minutes * 60;

		int hours = minutes / 60;
		minutes -= hours * 60;
		StringBuffer buffer = new StringBuffer();
		if(hours > 0) {
			buffer.append(hours);
			buffer.append(HOUR_MINUTE_SEPARATOR);
			formatInt(minutes, buffer, 2);
		} else {
			formatInt(minutes, buffer, 2);
		}
		buffer.append(MINUTE_SECOND_SEPARATOR);
		formatInt(wholeSeconds, buffer, 2);
		return buffer.toString();
	}
	
	// Appends value to buffer, padded with leading zeros to the given number of digits
	public static void formatInt(int value, StringBuffer buffer, int digits) {
		// Appends the value first to measure its length, then, if it is too short, rewinds and
		// rewrites it after the zeros: 7 with 2 digits gives "07", while 123 with 2 digits stays
		// "123".
		int zeroLocation = buffer.length();
		buffer.append(value);
		int valueLength = buffer.length() - zeroLocation;
		int zerosNeeded = digits - valueLength;
		if(zerosNeeded > 0) {
			buffer.setLength(zeroLocation);
			for(int i = 0; i < zerosNeeded; i++) {
				buffer.append("0");
			}
			buffer.append(value);
		}
	}
}
