package com.welronix.system;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.welronix.util.IntVector;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

/**
 * A font at a pixel size. The font file (TrueType or OpenType) is found by the font's name
 * through ResourceLoader, and text is measured with an android.graphics.Paint. Fonts are cached
 * by name and size.
 */
public class ConcreteFont {
	/** The size of a font asked for by name only. */
	public static final int DEFAULT_SIZE = 16;
	/** Loaded fonts, by "name:size". */
	static final Hashtable cache = new Hashtable();

	private final Paint paint;
	private final int height, baseline, capHeight;

	private ConcreteFont(Typeface typeface, int size) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(typeface);
		paint.setTextSize(size);
		Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
		height = metrics.descent - metrics.ascent + metrics.leading;
		baseline = -metrics.ascent;
		Rect bounds = new Rect();
		paint.getTextBounds("H", 0, 1, bounds);
		capHeight = bounds.height();
	}

	/** Returns the named font at the default size, or null when there is no such font. */
	public static ConcreteFont getFont(String name) {
		return getFont(name, DEFAULT_SIZE);
	}

	/** Returns the named font at the size in pixels, or null when there is no such font. */
	public static ConcreteFont getFont(String name, int size) {
		String key = name + ":" + size;
		ConcreteFont font = (ConcreteFont) cache.get(key);
		if (font == null) {
			InputStream in = ResourceLoader.getInstance().loadResource(name);
			if (in == null)
				return null;
			try {
				// Typeface reads fonts from files only, so the resource is copied to one.
				File file = File.createTempFile("font", null, ConcreteApplication.getConcreteApplication().getCacheDir());
				file.deleteOnExit();
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				in.close();
				font = new ConcreteFont(Typeface.createFromFile(file), size);
			} catch (Exception e) {
				System.err.println("Invalid font " + name + ": " + e);
				return null;
			}
			cache.put(key, font);
		}
		return font;
	}

	/** The distance between the baselines of two lines, in pixels. */
	public int getHeight() {
		return height;
	}

	/** The height of a capital letter above the baseline, in pixels. */
	public int getCapHeight() {
		return capHeight;
	}

	/** The distance from the top of a line to its baseline, in pixels. */
	public int getBaselinePosition() {
		return baseline;
	}

	public int stringWidth(String string) {
		return (int) Math.ceil(paint.measureText(string));
	}

	/** The width of the length characters of string from offset. */
	public int stringWidth(String string, int offset, int length) {
		return (int) Math.ceil(paint.measureText(string, offset, offset + length));
	}

	/** A copy of the paint this font measures with, for drawing text. */
	public Paint getPaint() {
		return new Paint(paint);
	}

	/**
	 * Wraps text into lines at most width pixels wide, breaking at spaces and at '\n', and appends
	 * to lineBreaks, as an Integer, the offset where each line's text ends (the last one is
	 * text.length()). The spaces at a break belong to no line. A word wider than width gets a
	 * line of its own.
	 */
	public static void formatString(String text, int width, ConcreteFont font, IntVector lineBreaks) {
		int length = text.length();
		int start = 0;
		do {
			int end = -1;
			for (int i = start; i <= length; i++) {
				boolean lineEnd = i == length || text.charAt(i) == '\n';
				if (lineEnd || text.charAt(i) == ' ') {
					if (end >= 0 && font.stringWidth(text, start, i - start) > width)
						break;
					end = i;
					if (lineEnd)
						break;
				}
			}
			lineBreaks.addElement(Integer.valueOf(end));
			start = end;
			if (start < length && text.charAt(start) == '\n')
				start++;
			else
				while (start < length && text.charAt(start) == ' ')
					start++;
		} while (start < length);
	}
}
