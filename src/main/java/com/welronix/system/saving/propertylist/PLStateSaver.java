package com.welronix.system.saving.propertylist;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Vector;

/**
 * Encodes a graph of PLSavable objects, NSKeyedArchiver style: every object is written once, as
 * a dictionary of keyed values holding its class name under "$class", and references to it are
 * written as its uid (the root is uid 0). Shared objects and cycles therefore survive a round
 * trip through PLStateLoader.
 * <p>
 * Data: for each object in uid order, an int key count, then that many (UTF key, value) pairs.
 * A value is a tag byte and its payload: 'N' null, 'I' int, 'F' float, 'D' double,
 * 'Z' boolean, 'S' UTF string, 'R' int uid, 'A' int count followed by that many values.
 */
public class PLStateSaver {
	private final IdentityHashMap uids = new IdentityHashMap();
	private final Vector objects = new Vector();
	/** The current object's pairs. */
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(buffer);
	private int keyCount;

	private PLStateSaver() {
	}

	/** Returns the encoded graph, or null when an object could not be encoded. */
	public static byte[] encodedDataWithRootObject(PLSavable root) {
		try {
			PLStateSaver saver = new PLStateSaver();
			saver.getUID(root);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(bytes);
			// saveState only assigns uids to the objects it references, so the list grows while
			// this loop runs and every object is written exactly once.
			for (int i = 0; i < saver.objects.size(); i++) {
				PLSavable object = (PLSavable) saver.objects.elementAt(i);
				saver.buffer.reset();
				saver.keyCount = 0;
				saver.put("$class", object.getClass().getName());
				object.saveState(saver);
				data.writeInt(saver.keyCount);
				saver.buffer.writeTo(data);
			}
			return bytes.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void set(String key, int value) { put(key, Integer.valueOf(value)); }
	/** Read back with getInt. */
	public void set(String key, byte value) { put(key, Integer.valueOf(value)); }
	public void set(String key, float value) { put(key, Float.valueOf(value)); }
	public void set(String key, double value) { put(key, Double.valueOf(value)); }
	public void set(String key, boolean value) { put(key, Boolean.valueOf(value)); }
	public void set(String key, String value) { put(key, value); }
	public void set(String key, PLSavable value) { put(key, value); }
	/** The elements may be PLSavable objects, the value types above, nested vectors or arrays, or null. */
	public void set(String key, Vector value) { put(key, value); }
	public void set(String key, Object[] value) { put(key, value); }

	private void put(String key, Object value) {
		try {
			out.writeUTF(key);
			writeValue(value);
			keyCount++;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private void writeValue(Object value) throws IOException {
		if (value == null) {
			out.writeByte('N');
		} else if (value instanceof PLSavable) {
			out.writeByte('R');
			out.writeInt(getUID((PLSavable) value));
		} else if (value instanceof Integer) {
			out.writeByte('I');
			out.writeInt(((Integer) value).intValue());
		} else if (value instanceof Float) {
			out.writeByte('F');
			out.writeFloat(((Float) value).floatValue());
		} else if (value instanceof Double) {
			out.writeByte('D');
			out.writeDouble(((Double) value).doubleValue());
		} else if (value instanceof Boolean) {
			out.writeByte('Z');
			out.writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof String) {
			out.writeByte('S');
			out.writeUTF((String) value);
		} else {
			Object[] array = value instanceof Vector ? ((Vector) value).toArray() : (Object[]) value;
			out.writeByte('A');
			out.writeInt(array.length);
			for (int i = 0; i < array.length; i++)
				writeValue(array[i]);
		}
	}

	private int getUID(PLSavable object) {
		Integer uid = (Integer) uids.get(object);
		if (uid == null) {
			uid = Integer.valueOf(objects.size());
			uids.put(object, uid);
			objects.addElement(object);
		}
		return uid.intValue();
	}
}
