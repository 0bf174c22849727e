/*
 * The constructor reads the whole stream into memory, closes it, and parses the bytes as a DOM
 * document. readXML unwraps an outer plist element to its first child element, and readXMLObject
 * then walks the tree recursively, turning each element into a Java value by its tag name. Any
 * failure other than an IOException, such as a parser error or an unparsable number, is rethrown
 * wrapped in an IOException, so callers handle one exception type.
 */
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
 * Reads an XML property list. Values become
 * Hashtable (dict, String keys), Vector (array), String, Integer (Long beyond the int range),
 * Float (real) and Boolean.
 */
public class PropertyList {
	private final Object root;
	
	/** Reads and closes the stream. A null stream, bad syntax or an unsupported value type throws. */
	public PropertyList(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("No property list stream");
		}
		byte[] data;
		try {
			// The finally block closes the stream even when reading fails.
			data = in.readAllBytes();
		} finally {
			in.close();
		}
		try {
			root = readXML(data);
		} catch (IOException e) {
			// An IOException passes through unwrapped, so the unsupported-element message stays
			// readable.
			throw e;
		} catch (Exception e) {
			throw new IOException("Malformed property list: " + e, e);
		}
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
			// Only the first child element is read; an empty plist makes elementAt(0) throw, and
			// the constructor reports that as malformed.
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
			// Children alternate key, value: a trailing key with no value is dropped, the key's
			// tag name is not checked, and a repeated key keeps its last value.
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
		// For example, 5 fits and becomes an Integer; 3000000000 casts to -1294967296, which
		// differs, so it stays a Long.
		return v == (int) v ? (Object) Integer.valueOf((int) v) : Long.valueOf(v);
	}
}
