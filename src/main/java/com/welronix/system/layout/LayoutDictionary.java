package com.welronix.system.layout;

import com.welronix.system.ConcreteFont;
import com.welronix.system.Image;
import com.welronix.system.PropertyListFetcher;
import com.welronix.util.Insets;
import com.welronix.util.Point;
import com.welronix.util.RGBAColor;
import com.welronix.util.Rect;
import com.welronix.util.Size;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A dictionary of layout values; nested dictionaries are LayoutDictionaries too. The typed
 * getters convert values leniently and return fresh objects, which callers may change. Without a
 * default, a missing number reads as 0 and a missing object as null.
 * <p>
 * Value forms: numbers as integers, reals or numeric strings. A point, size, rect or insets is a
 * string of numbers ("12, 30"), in this order: point x, y; size width, height; rect x, y, width,
 * height; insets left, right, top, bottom. A colour is a hex string "RRGGBB" or "RRGGBBAA". An
 * image is a file name. A font is a font name, or a dictionary with a "name" and a pixel "size".
 */
public class LayoutDictionary extends Hashtable {
	public LayoutDictionary() {
	}

	/** Copies a property-list dictionary, converting the dictionaries nested in it. */
	public LayoutDictionary(Hashtable source) {
		for (Enumeration keys = source.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			put(key, convert(source.get(key)));
		}
	}

	private static Object convert(Object value) {
		if (value instanceof Hashtable)
			return new LayoutDictionary((Hashtable) value);
		if (value instanceof Vector) {
			Vector vector = (Vector) value, converted = new Vector(vector.size());
			for (int i = 0; i < vector.size(); i++)
				converted.addElement(convert(vector.elementAt(i)));
			return converted;
		}
		return value;
	}

	/**
	 * Returns the dictionary at the dot-separated path; a key that itself contains dots
	 * ("sounds.filemap") is found too. Never null: a missing dictionary reads as an empty one,
	 * and is reported when it is required.
	 */
	public LayoutDictionary getChildDictionary(String path, boolean required) {
		LayoutDictionary child = find(path);
		if (child == null) {
			if (required)
				System.err.println("Layout: missing dictionary " + path);
			child = new LayoutDictionary();
		}
		return child;
	}

	private LayoutDictionary find(String path) {
		Object value = get(path);
		if (value instanceof LayoutDictionary)
			return (LayoutDictionary) value;
		for (int dot = path.indexOf('.'); dot > 0; dot = path.indexOf('.', dot + 1)) {
			value = get(path.substring(0, dot));
			if (value instanceof LayoutDictionary) {
				LayoutDictionary child = ((LayoutDictionary) value).find(path.substring(dot + 1));
				if (child != null)
					return child;
			}
		}
		return null;
	}

	public LayoutDictionary getDictionary(String key) {
		return getChildDictionary(key, false);
	}

	public LayoutDictionary getDictionary(String key, boolean required) {
		return getChildDictionary(key, required);
	}

	public int getInt(String key) { return PropertyListFetcher.convertToInt(get(key)); }
	public int getInt(String key, int defaultValue) { return PropertyListFetcher.convertToInt(get(key), defaultValue); }
	public float getFloat(String key) { return PropertyListFetcher.convertToFloat(get(key)); }
	public float getFloat(String key, float defaultValue) { return PropertyListFetcher.convertToFloat(get(key), defaultValue); }
	public boolean getBoolean(String key) { return PropertyListFetcher.convertToBoolean(get(key)); }
	public String getString(String key) { return PropertyListFetcher.convertToString(get(key)); }

	public String getString(String key, String defaultValue) {
		Object value = get(key);
		return value == null ? defaultValue : value.toString();
	}

	/** The count numbers of a point, size, rect or insets value, or null when it is missing. */
	private float[] getNumbers(String key, int count) {
		String value = getString(key);
		if (value == null)
			return null;
		float[] numbers = new float[count];
		String[] strings = value.trim().split("[^-+.0-9]+");
		for (int i = 0, n = 0; i < strings.length && n < count; i++)
			if (strings[i].length() > 0)
				numbers[n++] = PropertyListFetcher.convertToFloat(strings[i]);
		return numbers;
	}

	/** A point with int coordinates. */
	public Point getPoint(String key) {
		float[] n = getNumbers(key, 2);
		return n == null ? null : new Point.Int((int) n[0], (int) n[1]);
	}

	public Point getPoint(String key, int defaultX, int defaultY) {
		Point point = getPoint(key);
		return point == null ? new Point.Int(defaultX, defaultY) : point;
	}

	/** A Size.Int. */
	public Size getSize(String key) {
		float[] n = getNumbers(key, 2);
		return n == null ? null : new Size.Int((int) n[0], (int) n[1]);
	}

	/** A Rect.Int. */
	public Rect getRect(String key) {
		float[] n = getNumbers(key, 4);
		return n == null ? null : new Rect.Int((int) n[0], (int) n[1], (int) n[2], (int) n[3]);
	}

	public Rect getRect(String key, int x, int y, int width, int height) {
		Rect rect = getRect(key);
		return rect == null ? new Rect.Int(x, y, width, height) : rect;
	}

	/** An Insets.Int. */
	public Insets getInsets(String key) {
		float[] n = getNumbers(key, 4);
		return n == null ? null : new Insets.Int((int) n[0], (int) n[1], (int) n[2], (int) n[3]);
	}

	public Insets getInsets(String key, Insets defaultValue) {
		Insets insets = getInsets(key);
		return insets == null ? defaultValue : insets;
	}

	public Insets getInsets(String key, int left, int right, int top, int bottom) {
		Insets insets = getInsets(key);
		return insets == null ? new Insets.Int(left, right, top, bottom) : insets;
	}

	public RGBAColor getColor(String key) {
		String hex = getString(key);
		if (hex == null)
			return null;
		if (hex.length() == 6)
			hex += "ff";
		float[] c = new float[4];
		for (int i = 0; i < 4; i++)
			c[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) / 255f;
		return new RGBAColor(c[0], c[1], c[2], c[3]);
	}

	/** The image the value names. */
	public Image getImage(String key) {
		String name = getString(key);
		return name == null ? null : Image.getImage(name);
	}

	/** The font the value names, or null when it is missing or there is no such font. */
	public ConcreteFont getFont(String key) {
		Object value = get(key);
		if (value instanceof LayoutDictionary) {
			LayoutDictionary font = (LayoutDictionary) value;
			String name = font.getString("name");
			return name == null ? null : ConcreteFont.getFont(name, font.getInt("size", ConcreteFont.DEFAULT_SIZE));
		}
		return value == null ? null : ConcreteFont.getFont(value.toString());
	}
}
