/*
 * Looks up text by key in the "messages" string set and fills printf-style placeholders from an
 * argument array. getString and getStringArray fall back to the key itself when the lookup finds
 * nothing. getFormattedString scans the looked-up format once: it copies literal runs, replaces
 * each specifier with its argument's toString and turns "%%" into "%". The two-string overloads
 * only wrap their arguments in an array.
 */
package com.welronix.brickbreaker_demobuynow;

import com.welronix.system.StringFetcher;

public class Strings {
	private static final StringFetcher messages = StringFetcher.getStringFetcher("messages");

	public static String getString(String name) {
		String result = messages.getString(name);

		// A missing entry shows up as its key rather than as null.
		if (result == null)
			result = name;

		return result;
	}

	public static String[] getStringArray(String name) {
		String[] array = messages.getStringArray(name);
		if (array == null) {
			array = new String[] { name };
		}
		return array;
	}

	public static String getFormattedString(String name, Object[] args) {
		String format = getString(name);

		StringBuffer result = new StringBuffer(format.length());
		int percentPos = -1;
		int dollarPos = -1;
		int nextArg = 0;
		int i, copyFrom;
		int length = format.length();
		char thisChar;
		boolean foundPercent = false;
		boolean advanced = false;
		boolean doSub = false;

		// The loop runs one step past the end and reads a '\0' sentinel so the last literal run
		// gets flushed; for "Hi %s!" with "Bob" it appends "Hi ", then "Bob", then "!" at the
		// sentinel, giving "Hi Bob!".
		for (i = 0, copyFrom = 0; i < length + 1; i++) {
			if (i < length) {
				thisChar = format.charAt(i);
			} else {
				thisChar = '\0';
			}
			foundPercent = false;
			if (percentPos == -1) {
				// looking for start of format.
				if (thisChar == '%' || thisChar == '\0') {
					// found it
					percentPos = i;
					result.append(format.substring(copyFrom, i));
				}
				continue;
			}

			// if we reach here, we're in the middle of a format.

			switch (thisChar) {
			case '#':
			case '-':
			case '+':
			case '*':

			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':

			case 'h':
			case 'l':
			case 'j':
			case 'z':
			case 't':
				// flags; continue on.
				break;
			case 's':
			case 'c':
			case 'd':
			case 'i':
			case 'o':
			case 'u':
			case 'x':
			case 'X':
			case 'e':
			case 'E':
			case 'f':
			case 'F':
			case 'g':
			case 'G':
			case 'n':
			case '@':
			case 'p':
				// supported format types. Do substitution.
				doSub = true;
				// Copying resumes after the type letter; the i-- below undoes this skip so the
				// loop's own increment lands on the next character.
				copyFrom = ++i;
				advanced = true;
				break;

			// In "%2$s" the digits between '%' and '$' are read as a 1-based index, so index 1
			// (the second argument) is used.
			case '$':
				// following argument should be 1-based index
				dollarPos = i;
				continue;

			case '%':
				if (percentPos == (i - 1)) {
					// found "%%", which should be transformed to just "%"
					doSub = true;
					foundPercent = true;
					i++;
					advanced = true;
					break;
				}
				// fall through

			case ' ':

			case '.':
			case '\0':
			default:
				// unknown character; just do the substitution.
				doSub = true;
				// The terminating character is not consumed here: copyFrom stays on it, so it is
				// kept in the output, while the substitution still takes the next argument.
				copyFrom = i;
				break;
			}
			if (doSub) {
				int which;
				if (foundPercent) {
					result.append("%");
				} else {
					if (dollarPos == -1) {
						which = nextArg++;
					} else {
						String posString;
						try {
							posString = format.substring(percentPos + 1, dollarPos);
							int pos = Integer.parseInt(posString);
							which = pos - 1;
						} catch (NumberFormatException e) {
							which = nextArg++;
							System.err.println("Error parsing number from format: " + format.substring(percentPos, i + 1));
						}
						dollarPos = -1;
					}
					// Every specifier needs a matching non-null entry in args; otherwise this line
					// throws.
					result.append(args[which].toString());
				}
				doSub = false;
				percentPos = -1;
				copyFrom = i;
				if (advanced) {
					// step back so the loop examines the character right after the specifier
					i--;
					advanced = false;
				} else if (thisChar == '%') {
					// A '%' that ended an unknown specifier starts the next specifier at once.
					percentPos = i;
				}
			}
		}

		return result.toString();
	}

	public static String getFormattedString(String name, String arg1) {
		return getFormattedString(name, new String[] { arg1 });
	}

	public static String getFormattedString(String name, String arg1, String arg2) {
		return getFormattedString(name, new String[] { arg1, arg2 });
	}

}
