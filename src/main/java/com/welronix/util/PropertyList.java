package com.welronix.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Reads a property list, XML or binary ("bplist00", told apart by the first bytes). Values become
 * Hashtable (dict, String keys), Vector (array), String, Integer (Long beyond the int range),
 * Float (real) and Boolean.
 */
public class PropertyList {
	private final Object root;
	/** Binary form: the whole file, the offset table position and the sizes of its entries. */
	private byte[] data;
	private int offsetTable, offsetSize, refSize;
	
	/** Reads and closes the stream. A null stream, bad syntax or an unsupported value type throws. */
	public PropertyList(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("No property list stream");
		}
		try {
			data = in.readAllBytes();
		} finally {
			in.close();
		}
		try {
			if (data.length >= 40 && new String(data, 0, 8, "ISO-8859-1").equals("bplist00")) {
				int trailer = data.length - 32;
				offsetSize = data[trailer + 6];
				refSize = data[trailer + 7];
				offsetTable = (int) readUInt(trailer + 24, 8);
				root = readBinaryObject((int) readUInt(trailer + 16, 8));
			} else {
				root = readXML(data);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Malformed property list: " + e, e);
		}
		data = null;
	}
	
	public Object getRootObject() {
		return root;
	}
	
	private static Object readXML(byte[] xml) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// The plist DTD is never fetched.
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		Element e = builder.parse(new ByteArrayInputStream(xml)).getDocumentElement();
		if (e.getTagName().equals("plist")) {
			e = (Element) childElements(e).elementAt(0);
		}
		return readXMLObject(e);
	}
	
	private static Vector childElements(Element e) {
		Vector v = new Vector();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				v.addElement(n);
			}
		}
		return v;
	}
	
	private static Object readXMLObject(Element e) throws IOException {
		String tag = e.getTagName();
		if (tag.equals("dict")) {
			Vector children = childElements(e);
			Hashtable dict = new Hashtable();
			for (int i = 0; i + 1 < children.size(); i += 2) {
				dict.put(((Element) children.elementAt(i)).getTextContent(), readXMLObject((Element) children.elementAt(i + 1)));
			}
			return dict;
		} else if (tag.equals("array")) {
			Vector children = childElements(e);
			for (int i = 0; i < children.size(); i++) {
				children.setElementAt(readXMLObject((Element) children.elementAt(i)), i);
			}
			return children;
		} else if (tag.equals("string")) {
			return e.getTextContent();
		} else if (tag.equals("integer")) {
			return integer(Long.parseLong(e.getTextContent().trim()));
		} else if (tag.equals("real")) {
			return Float.valueOf(e.getTextContent().trim());
		} else if (tag.equals("true") || tag.equals("false")) {
			return Boolean.valueOf(tag.equals("true"));
		}
		throw new IOException("Unsupported property list element <" + tag + ">");
	}
	
	private static Object integer(long v) {
		return v == (int) v ? (Object) Integer.valueOf((int) v) : Long.valueOf(v);
	}
	
	/** Reads a big-endian unsigned value of size bytes (8 bytes give a signed long). */
	private long readUInt(int position, int size) {
		long v = 0;
		for (int i = 0; i < size; i++) {
			v = (v << 8) | (data[position + i] & 0xFF);
		}
		return v;
	}
	
	private Object readBinaryObject(int ref) throws IOException {
		int p = (int) readUInt(offsetTable + ref * offsetSize, offsetSize);
		int type = (data[p] & 0xFF) >> 4, info = data[p] & 0xF;
		switch (type) {
			case 0x0:
				if (info == 8 || info == 9) {
					return Boolean.valueOf(info == 9);
				}
				break;
			case 0x1:
				return integer(readUInt(p + 1, 1 << info));
			case 0x2:
				long bits = readUInt(p + 1, 1 << info);
				return Float.valueOf(info == 2 ? Float.intBitsToFloat((int) bits) : (float) Double.longBitsToDouble(bits));
		}
		// Strings, arrays and dicts: a count in the marker, or an int object after it when 0xF.
		int count = info, start = p + 1;
		if (info == 0xF) {
			int size = 1 << (data[p + 1] & 0xF);
			count = (int) readUInt(p + 2, size);
			start = p + 2 + size;
		}
		switch (type) {
			case 0x5:
				return new String(data, start, count, "US-ASCII");
			case 0x6:
				return new String(data, start, count * 2, "UTF-16BE");
			case 0xA:
				Vector array = new Vector(count);
				for (int i = 0; i < count; i++) {
					array.addElement(readBinaryObject((int) readUInt(start + i * refSize, refSize)));
				}
				return array;
			case 0xD:
				Hashtable dict = new Hashtable();
				for (int i = 0; i < count; i++) {
					dict.put(readBinaryObject((int) readUInt(start + i * refSize, refSize)),
							readBinaryObject((int) readUInt(start + (count + i) * refSize, refSize)));
				}
				return dict;
		}
		throw new IOException("Unsupported binary property list marker 0x" + Integer.toHexString(data[p] & 0xFF));
	}
}
