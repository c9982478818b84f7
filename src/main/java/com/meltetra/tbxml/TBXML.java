/*
 * Parses a whole XML string with the platform DOM builder and gives each element out as a long
 * handle: its 1-based place in the elements list. The handle is stored on the element as user
 * data, so asking again for the same element returns its earlier handle. Navigation takes and
 * returns handles, uses 0 for none and skips non-element nodes.
 */
package com.meltetra.tbxml;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads an XML document and hands out its elements as numeric handles (0 means none). A handle
 * stays valid until release().
 */
public class TBXML {

	public static class TBXMLException extends Exception {
		public TBXMLException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private final List<Element> elements = new ArrayList<Element>();

	public void parse(String xml) throws TBXMLException {
		// Old handles are dropped before any check, so a null or unparsable document leaves
		// rootXMLElement returning 0.
		release();
		if (xml == null) {
			throw new TBXMLException("no document", null);
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getDocumentElement();
			handleOf(root);
		} catch (Exception e) {
			throw new TBXMLException("cannot parse the document", e);
		}
	}

	public long rootXMLElement() {
		// The root is the first element given a handle after the list is cleared, so it is 1
		// whenever a document was parsed.
		return elements.isEmpty() ? 0 : 1;
	}

	public long firstChild(long element) {
		Element e = elementOf(element);
		return e == null ? 0 : handleOf(nextElement(e.getFirstChild()));
	}

	public long nextSibling(long element) {
		Element e = elementOf(element);
		return e == null ? 0 : handleOf(nextElement(e.getNextSibling()));
	}

	public String elementName(long element) {
		Element e = elementOf(element);
		return e == null ? null : e.getTagName();
	}

	public String valueOfAttributeNamed(String name, long element) {
		Element e = elementOf(element);
		return e == null || !e.hasAttribute(name) ? null : e.getAttribute(name);
	}

	/**
	 * The elements reached from the given one by the dotted path of child names, e.g.
	 * "SUBGROUP.SUBGROUP" for the departments two levels down.
	 */
	public long[] listElementsForQuery(String query, long from) {
		List<Element> level = new ArrayList<Element>();
		Element start = elementOf(from);
		if (start != null) {
			level.add(start);
		}
		// Each name steps one level down from every element found so far, keeping document order.
		// For example, "SUBGROUP.SUBGROUP" from the root gives every SUBGROUP grandchild. An
		// unknown start handle, or a name with no match, ends in an empty array.
		for (String name : query.split("\\.")) {
			List<Element> next = new ArrayList<Element>();
			for (Element parent : level) {
				for (Element child = nextElement(parent.getFirstChild()); child != null; child = nextElement(child.getNextSibling())) {
					if (child.getTagName().equals(name)) {
						next.add(child);
					}
				}
			}
			level = next;
		}
		long[] handles = new long[level.size()];
		for (int i = 0; i < handles.length; i++) {
			handles[i] = handleOf(level.get(i));
		}
		return handles;
	}

	public void release() {
		elements.clear();
	}

	private static Element nextElement(Node node) {
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private Element elementOf(long handle) {
		// Handles outside 1 to size, 0 included, give null, which the public methods turn into 0
		// or null.
		return handle <= 0 || handle > elements.size() ? null : elements.get((int) handle - 1);
	}

	private long handleOf(Element element) {
		if (element == null) {
			return 0;
		}
		Object handle = element.getUserData("tbxml");
		if (handle == null) {
			elements.add(element);
			handle = (long) elements.size();
			element.setUserData("tbxml", handle, null);
		}
		return (Long) handle;
	}
}
