package com.welronix.system.saving.propertylist;

import com.welronix.system.saving.StateSaverException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Decodes what PLStateSaver encoded. Objects are decoded lazily, at the first getObject,
 * getVector or getArray that reaches them; each is created through its public no-arg constructor
 * and registered before its initWithStateLoader runs, so back references (cycles) return the same
 * instance. The getters read the dictionary of the object being initialised.
 */
public class PLStateLoader {
	/** Hooks into decoding, after NSKeyedUnarchiver's delegate. */
	public interface Delegate {
		/** The stored class does not exist: returns a class to use instead, or null to fail. */
		Class cannotDecodeObject(PLStateLoader loader, String className) throws StateSaverException;

		/** The class can't be instantiated: returns the object to fill instead, or null to fail. */
		PLSavable cannotInstantiateObject(PLStateLoader loader, String className) throws StateSaverException;

		/** Called after an object is initialised: returns its replacement, or null to keep it. */
		PLSavable didDecodeObject(PLStateLoader loader, PLSavable object) throws StateSaverException;

		void willReplaceObject(PLStateLoader loader, PLSavable oldObject, PLSavable newObject) throws StateSaverException;

		void willFinishDecoding(PLStateLoader loader) throws StateSaverException;

		void didFinishDecoding(PLStateLoader loader) throws StateSaverException;
	}

	/** A stored null, since a Hashtable can't hold null. */
	private static final Object NULL = new Object();
	private static final Integer ZERO = Integer.valueOf(0);

	/** A reference to the object with this uid. */
	private static class Ref {
		final int uid;

		Ref(int uid) {
			this.uid = uid;
		}
	}

	private final Hashtable[] dictionaries;
	private final PLSavable[] objects;
	private final Delegate delegate;
	private Hashtable current;

	private PLStateLoader(DataInputStream in, Delegate delegate) throws IOException {
		Vector read = new Vector();
		while (in.available() > 0) {
			Hashtable dictionary = new Hashtable();
			for (int count = in.readInt(); count > 0; count--)
				dictionary.put(in.readUTF(), readValue(in));
			read.addElement(dictionary);
		}
		dictionaries = new Hashtable[read.size()];
		read.copyInto(dictionaries);
		objects = new PLSavable[dictionaries.length];
		this.delegate = delegate;
	}

	/** Returns the root object. */
	public static Object decodeObjectWithData(byte[] data) throws StateSaverException {
		return decodeObjectWithData(data, 0, data.length, null);
	}

	/** Decodes the length bytes at offset, reporting to the delegate if it is not null. */
	public static Object decodeObjectWithData(byte[] data, int offset, int length, Delegate delegate) throws StateSaverException {
		try {
			PLStateLoader loader = new PLStateLoader(new DataInputStream(new ByteArrayInputStream(data, offset, length)), delegate);
			Object root = loader.decode(0);
			if (delegate != null) {
				delegate.willFinishDecoding(loader);
				delegate.didFinishDecoding(loader);
			}
			return root;
		} catch (IOException e) {
			throw new StateSaverException(e);
		} catch (RuntimeException e) {
			// Truncated or mismatched data: a missing uid, a value of the wrong type.
			throw new StateSaverException(e);
		}
	}

	private static Object readValue(DataInputStream in) throws IOException {
		int tag = in.readByte();
		switch (tag) {
		case 'N': return NULL;
		case 'I': return Integer.valueOf(in.readInt());
		case 'F': return Float.valueOf(in.readFloat());
		case 'D': return Double.valueOf(in.readDouble());
		case 'Z': return Boolean.valueOf(in.readBoolean());
		case 'S': return in.readUTF();
		case 'R': return new Ref(in.readInt());
		case 'A':
			Object[] array = new Object[in.readInt()];
			for (int i = 0; i < array.length; i++)
				array[i] = readValue(in);
			return array;
		default:
			throw new IOException("Unknown value tag " + tag);
		}
	}

	private PLSavable decode(int uid) throws StateSaverException {
		PLSavable object = objects[uid];
		if (object != null)
			return object;
		Hashtable dictionary = dictionaries[uid];
		String className = (String) dictionary.get("$class");
		Class type;
		try {
			type = Class.forName(className);
		} catch (ClassNotFoundException e) {
			type = delegate == null ? null : delegate.cannotDecodeObject(this, className);
			if (type == null)
				throw new StateSaverException("Unknown class " + className);
		}
		try {
			object = (PLSavable) type.newInstance();
		} catch (Exception e) {
			object = delegate == null ? null : delegate.cannotInstantiateObject(this, className);
			if (object == null)
				throw new StateSaverException("Can't instantiate " + className + ": " + e);
		}
		objects[uid] = object;
		Hashtable outer = current;
		current = dictionary;
		try {
			object.initWithStateLoader(this);
		} finally {
			current = outer;
		}
		if (delegate != null) {
			PLSavable replacement = delegate.didDecodeObject(this, object);
			if (replacement != null && replacement != object) {
				delegate.willReplaceObject(this, object, replacement);
				objects[uid] = object = replacement;
			}
		}
		return object;
	}

	/** Decodes references, and arrays into Vectors. */
	private Object decodeValue(Object value) throws StateSaverException {
		if (value instanceof Ref)
			return decode(((Ref) value).uid);
		if (value instanceof Object[]) {
			Object[] array = (Object[]) value;
			Vector vector = new Vector(array.length);
			for (int i = 0; i < array.length; i++)
				vector.addElement(decodeValue(array[i]));
			return vector;
		}
		return value == NULL ? null : value;
	}

	private Object get(String key) {
		Object value = current.get(key);
		return value == NULL ? null : value;
	}

	/** When required, a missing key is an error; otherwise it reads as null. */
	private Object get(String key, boolean required) throws StateSaverException {
		if (required && !current.containsKey(key))
			throw new StateSaverException("Missing key \"" + key + "\"");
		return get(key);
	}

	private static Number number(Object value) {
		return value == null ? ZERO : (Number) value;
	}

	public int getInt(String key) { return number(get(key)).intValue(); }
	public int getInt(String key, boolean required) throws StateSaverException { return number(get(key, required)).intValue(); }
	public float getFloat(String key) { return number(get(key)).floatValue(); }
	public float getFloat(String key, boolean required) throws StateSaverException { return number(get(key, required)).floatValue(); }
	public double getDouble(String key) { return number(get(key)).doubleValue(); }

	public boolean getBoolean(String key) {
		Object value = get(key);
		return value != null && ((Boolean) value).booleanValue();
	}

	public String getString(String key) { return (String) get(key); }
	public String getString(String key, boolean required) throws StateSaverException { return (String) get(key, required); }
	public Object getObject(String key) throws StateSaverException { return decodeValue(get(key)); }
	public Object getObject(String key, boolean required) throws StateSaverException { return decodeValue(get(key, required)); }
	/** Reads a value saved as a Vector or as an Object[]. */
	public Vector getVector(String key) throws StateSaverException { return (Vector) decodeValue(get(key)); }
	public Vector getVector(String key, boolean required) throws StateSaverException { return (Vector) decodeValue(get(key, required)); }

	/** Reads a value saved as a Vector or as an Object[]. */
	public Object[] getArray(String key, boolean required) throws StateSaverException {
		Vector vector = getVector(key, required);
		return vector == null ? null : vector.toArray();
	}

	/** The keys of the current object's dictionary, including its "$class" entry. */
	public Vector getAllKeys() {
		return new Vector(current.keySet());
	}
}
