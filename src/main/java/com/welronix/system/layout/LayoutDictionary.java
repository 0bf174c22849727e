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
 * Value forms: numbers as integers, reals or numeric strings. A point, size, rect, insets or
 * colour is an array of numbers, a string of numbers ("12, 30") or a dictionary with named
 * numbers, in this order: point x, y; size width, height; rect x, y, width, height; insets
 * left, right, top, bottom; colour red, green, blue[, alpha] in 0..1, or a hex string
 * "RRGGBB" or "RRGGBBAA". An image is a file name. A font is a font name, or a dictionary with
 * a "name" and a pixel "size".
 */
public class LayoutDictionary extends Hashtable {
	private static final String POINT = "x y", SIZE = "width height", RECT = "x y width height",
			INSETS = "left right top bottom", COLOR = "red green blue alpha";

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

	/** The numbers of a point, size, rect, insets or colour value, or null when it is missing. */
	private float[] getNumbers(String key, String names) {
		Object value = get(key);
		if (value == null)
			return null;
		String[] parts = names.split(" ");
		float[] numbers = new float[parts.length];
		if (value instanceof Hashtable) {
			for (int i = 0; i < parts.length; i++)
				numbers[i] = PropertyListFetcher.convertToFloat(((Hashtable) value).get(parts[i]));
			return numbers;
		}
		Vector list = value instanceof Vector ? (Vector) value : new Vector();
		if (value instanceof String) {
			String[] strings = ((String) value).trim().split("[^-+.0-9]+");
			for (int i = 0; i < strings.length; i++)
				if (strings[i].length() > 0)
					list.addElement(strings[i]);
		}
		for (int i = 0; i < parts.length && i < list.size(); i++)
			numbers[i] = PropertyListFetcher.convertToFloat(list.elementAt(i));
		return numbers;
	}

	/** A point with int coordinates. */
	public Point getPoint(String key) {
		float[] n = getNumbers(key, POINT);
		return n == null ? null : new Point.Int((int) n[0], (int) n[1]);
	}

	public Point getPoint(String key, int defaultX, int defaultY) {
		Point point = getPoint(key);
		return point == null ? new Point.Int(defaultX, defaultY) : point;
	}

	/** A Size.Int. */
	public Size getSize(String key) {
		float[] n = getNumbers(key, SIZE);
		return n == null ? null : new Size.Int((int) n[0], (int) n[1]);
	}

	/** A Rect.Int. */
	public Rect getRect(String key) {
		float[] n = getNumbers(key, RECT);
		return n == null ? null : new Rect.Int((int) n[0], (int) n[1], (int) n[2], (int) n[3]);
	}

	public Rect getRect(String key, int x, int y, int width, int height) {
		Rect rect = getRect(key);
		return rect == null ? new Rect.Int(x, y, width, height) : rect;
	}

	/** An Insets.Int. */
	public Insets getInsets(String key) {
		float[] n = getNumbers(key, INSETS);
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
		Object value = get(key);
		if (value instanceof String && ((String) value).matches("#?([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
			String hex = ((String) value).replace("#", "");
			if (hex.length() == 6)
				hex += "ff";
			float[] c = new float[4];
			for (int i = 0; i < 4; i++)
				c[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) / 255f;
			return new RGBAColor(c[0], c[1], c[2], c[3]);
		}
		float[] n = getNumbers(key, COLOR);
		if (n == null)
			return null;
		boolean noAlpha = value instanceof Hashtable ? !((Hashtable) value).containsKey("alpha")
				: value instanceof Vector && ((Vector) value).size() < 4;
		return new RGBAColor(n[0], n[1], n[2], noAlpha ? 1 : n[3]);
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
