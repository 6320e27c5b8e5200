package com.eltetra.config;

import com.eltetra.util.DOMUtils;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base for the XML configuration files: the file is parsed once, then its elements are looked up
 * by name.
 */
public class XMLConfig {

	private Document document;

	public XMLConfig(String xmlFilePath) throws Exception {
		this(new File(xmlFilePath));
	}

	public XMLConfig(File file) throws Exception {
		this.document = DOMUtils.convert(file);
	}

	public NodeList getNodesByName(String name) {
		// Matches elements of this name at any depth, in document order.
		return document.getElementsByTagName(name);
	}

	/**
	 * Reads the direct Param child with the given name: its value attribute when present, else its
	 * trimmed text; null when there is no such Param.
	 */
	public static String getParamValue(String name, Element parent) {
		// Only direct children are scanned, so a Param inside a nested element is not found; the
		// first Param with the name wins.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("Param")) {
				Element param = (Element) child;
				if (param.getAttribute("name").equals(name)) {
					// getAttribute gives an empty string for a missing attribute, hence the
					// hasAttribute test; an explicit empty value attribute still wins over the
					// text.
					if (param.hasAttribute("value")) {
						return param.getAttribute("value");
					}
					return param.getTextContent().trim();
				}
			}
		}
		return null;
	}
}
