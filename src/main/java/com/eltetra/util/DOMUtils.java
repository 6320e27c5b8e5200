package com.eltetra.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.resolver.tools.CatalogResolver;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A collection of useful static methods to aid in DOM/XML processing.
 * 
 */
public class DOMUtils {
	/**
	 * The <code>method</code> output option name. Use this constant to refer to
	 * the <code>method</code> option in the {@link Properties} object related
	 * to the transformation.
	 */
	public static final String METHOD = "method";

	/**
	 * The <code>version</code> output option name. Use this constant to refer
	 * to the <code>version</code> option in the {@link Properties}
	 * object related to the transformation.
	 */
	public static final String VERSION = "version";

	/**
	 * The <code>encoding</code> output option name. Use this constant to refer
	 * to the <code>encoding</code> option in the {@link Properties} object
	 * related to the transformation.
	 */
	public static final String ENCODING = "encoding";

	/**
	 * The <code>omit-xml-declaration</code> output option name. Use this
	 * constant to refer to the <code>omit-xml-declaration</code> option in
	 * the {@link Properties} object related to the transformation.
	 */
	public static final String OMIT_XML_DECLARATION = "omit-xml-declaration";

	/**
	 * The <code>standalone</code> output option name. Use this constant to
	 * refer to the <code>standalone</code> option in the {@link Properties}
	 * object related to the transformation.
	 */
	public static final String STANDALONE = "standalone";

	/**
	 * The <code>doctype-public</code> output option name. Use this constant to
	 * refer to the <code>doctype-public</code> option in the {@link Properties}
	 * object related to the transformation.
	 */
	public static final String DOCTYPE_PUBLIC = "doctype-public";

	/**
	 * The <code>doctype-system</code> output option name. Use this constant to
	 * refer to the <code>doctype-system</code> option in the {@link Properties}
	 * object related to the transformation.
	 */
	public static final String DOCTYPE_SYSTEM = "doctype-system";

	/**
	 * The <code>cdata-section-elements</code> output option name. Use this
	 * constant to refer to the <code>cdata-section-elements</code> option in
	 * the {@link Properties} object related to the transformation.
	 */
	public static final String CDATA_SECTION_ELEMENTS = "cdata-section-elements";

	/**
	 * The <code>indent</code> output option name. Use this constant to refer to
	 * the <code>indent</code> option in the {@link Properties} object related
	 * to the transformation.
	 */
	public static final String INDENT = "indent";

	/**
	 * The <code>media-type</code> output option name. Use this constant to
	 * refer to the <code>media-type</code> option in the {@link Properties}
	 * object related to the transformation.
	 */
	public static final String MEDIA_TYPE = "media-type";

	/** Static helper class; not to be instantiated. */
	private DOMUtils() {
	}

	/**
	 * Removes all the child <code>Node</code> objects from the specified
	 * <code>Element</code> object.
	 * 
	 * @param element
	 *            The <code>Element</code> for which all children are removed.
	 */
	public static void removeChildNodes(final Element element) {
		if (element == null) {
			return;
		}
		final NodeList children = element.getChildNodes();
		// the list is live, so always remove the first remaining child
		while (children.getLength() > 0) {
			element.removeChild(children.item(0));
		}
	}

	/**
	 * Updates the specified attribute only if the attribute value is different
	 * than the specified value.
	 * 
	 * @param element
	 *            The <code>Element</code> for which the attribute must be
	 *            updated.
	 * @param attrName
	 *            The name of the attribute to update.
	 * @param attrValue
	 *            The value that to set for the attribute. This value may be
	 *            blank (<code>null</code> or an empty String) - in that case,
	 *            the specified attribute is simply removed.
	 */
	public static void updateAttribute(final Element element,
			final String attrName, final String attrValue) {
		if (element == null) {
			return;
		}

		// getAttribute returns an empty string, never null, for a missing attribute, so an absent
		// attribute equals an empty attrValue and is left alone, while a null attrValue never
		// compares equal; the branch below then calls removeAttribute, which has no effect when the
		// attribute is absent.
		if (!element.getAttribute(attrName).equals(attrValue)) {
			// A blank value means "no attribute", so both null and the empty string remove it
			// rather than storing an empty attribute.
			if ((attrValue == null) || (attrValue.length() <= 0)) {
				element.removeAttribute(attrName);
			} else {
				element.setAttribute(attrName, attrValue);
			}
		}
	}

	/**
	 * Returns the text value represented by the children of a
	 * <code>Node</code>. This method adds together all the values for children
	 * <code>Node</code> objects of <code>Text</code> or
	 * <code>CDATASection</code> types.
	 * 
	 * @param node
	 *            The <code>Node</code> object for which the text-only value is
	 *            returned.
	 */
	public static String getNodeText(final Node node) {
		// Node types other than text, CDATA and entity references, such as comments and processing
		// instructions, are skipped.
		String nodeValue;
		final StringBuffer text = new StringBuffer();

		// Only direct children are read, so text inside child elements is not included; for an
		// element like <a>x<b>y</b>z</a> the result is "xz".
		for (Node child = node.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			switch (child.getNodeType()) {
			case Node.CDATA_SECTION_NODE:
				//$FALL-THROUGH$
			case Node.TEXT_NODE:
				nodeValue = child.getNodeValue();
				if (nodeValue != null) {
					text.append(nodeValue);
				}
				break;

			// Entity references are entered recursively so that their replacement text counts as
			// part of this node's text when the parser keeps references unexpanded.
			case Node.ENTITY_REFERENCE_NODE:
				text.append(getNodeText(child));
				break;
			}
		}
		return text.toString();
	}

	/**
	 * Set the specified node's value to the specified text by removing all of
	 * its child nodes and appending a text node to it.
	 * 
	 * @param node
	 * @param text
	 */
	public static void setNodeText(final Node node, final String text) {
		// The first child is taken and removed on each pass, so the loop ends once the node has no
		// children.
		while (node.hasChildNodes()) {
			// remove all of the child nodes
			Node child = node.getFirstChild();
			node.removeChild(child);
		}

		// For a null or empty text the node is left with no children, so reading it back with
		// getNodeText gives an empty string.
		if ((text != null) && (text.length() > 0)) {
			// create the child text node
			node.appendChild(node.getOwnerDocument().createTextNode(text));
		}
	}

	/**
	 * Update the text for the specified node by only updating it if the new
	 * value is different than the existing value.
	 * 
	 * @param node
	 * @param text
	 */
	public static void updateNodeText(final Node node, final String text) {
		if (node == null) {
			return;
		}
		// A null text never equals the current text, so it always clears the node; an empty text
		// clears it only if it currently has text.
		if (!getNodeText(node).equals(text)) {
			setNodeText(node, text);
		}
	}

	/**
	 * Returns the first <code>Element</code> that is a child with the
	 * specified name.
	 * 
	 * @param element
	 *            The <code>Element</code> for which the requested child
	 *            <code>Element</code> is requested.
	 * @param tagName
	 *            The name of the <code>Node</code> object.
	 */
	public static Element getFirstElementByTagName(final Element element,
			final String tagName) {
		Node foundNode = null;
		// getElementsByTagName searches all descendants in document order, so the result may be a
		// grandchild rather than a direct child; use getFirstChildElementByTagName for direct
		// children only.
		final NodeList nodes = element.getElementsByTagName(tagName);
		if ((nodes != null) && (nodes.getLength() >= 1)) {
			foundNode = nodes.item(0);
		}

		// Returns null when no element matches.
		return (Element) foundNode;
	}

	/**
	 * Returns the first root <code>Element</code> object with the specified
	 * name.
	 * 
	 * @param document
	 *            The <code>Document</code> for which the requested
	 *            <code>Element</code> is requested.
	 * @param tagName
	 *            The name of the <code>Element</code> object.
	 */
	public static Element getFirstElementByTagName(final Document document,
			final String tagName) {
		Node foundNode = null;
		// The search covers the whole document in document order, so the first match may be nested
		// at any depth.
		final NodeList nodes = document.getElementsByTagName(tagName);
		if ((nodes != null) && (nodes.getLength() >= 1)) {
			foundNode = nodes.item(0);
		}

		return (Element) foundNode;
	}

	/**
	 * Return the first child of the <code>Element</code> passed as an
	 * argument that matches the name passed as an argument.
	 * 
	 * @param e
	 *            The <code>Element</code> to retrieve the first matching child
	 *            for.
	 * @param name
	 *            The name of the child <code>Element</code> to return.
	 * 
	 * @return The first matching child of the <code>Element</code> passed as a
	 *         method arguments.
	 */
	public static Element getFirstChildElementByTagName(final Element e,
			final String name) {
		// Check arguments.
		if (e == null) {
			return null;
		}

		// If the <code>Element</code> has any children, then loop through them
		// to find
		// the first child that matches the name sent
		// as a method argument.
		if (e.hasChildNodes()) {
			// Retrieve the <code>NodeList</code> for the children.
			final NodeList nodes = e.getChildNodes();

			// Loop through the children.
			for (int i = 0; i < nodes.getLength(); i++) {
				// Retrieve the child <code>Node</code> from the
				// <code>NodeList</code> collection.
				final Node node = nodes.item(i);

				// If the type of the <code>Node</code> is
				// <code>Node.ELEMENT_NODE</code> then, the <code>Node</code> is
				// an <code>Element</code> Object. Therefore it is OK to check
				// the name.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					// If the name of the <code>Node</code> is the one that is
					// requested.
					// Note: The check for the name of the <code>Node</code>
					// ignores
					// differences in capitalization. Therefore
					// 'TRANSLATION' is
					// the same as 'translation'.
					if (node.getNodeName().equalsIgnoreCase(name)) {
						// Return the <code>Node</code>.
						return (Element) node;
					}
				}
			}
		}

		// Return null if nothing was found.
		return null;
	}

	/**
	 * Return the first child of the <code>Element</code> passed as an argument
	 * that is itself an element; other node types are skipped.
	 * 
	 * @param e
	 *            The <code>Element</code> to retrieve the first child for.
	 * @return The first child element, or <code>null</code> if there is none.
	 */
	public static Element getFirstChildElement(final Element e) {
		// Check arguments.
		if (e == null) {
			return null;
		}

		// Retrieve the first child <code>Node</code> object of the
		// specified <code>Element</code>.
		Node n = e.getFirstChild();

		// Text, comment and other non-element children are skipped until the first element is
		// found.
		// Loop thought all the siblings to return the first ELEMENT_NODE.
		while (n != null) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				break;
			}
			n = n.getNextSibling();
		}

		// Return the <code>Element</code> which could be null.
		return (Element) n;
	}

	/**
	 * Return the next sibling of the <code>Element</code> passed as an argument
	 * that is itself an element; other node types are skipped.
	 * 
	 * @param e
	 *            The <code>Element</code> to retrieve the sibling for.
	 * @return The next sibling element, or <code>null</code> if there is none.
	 */
	public static Element getNextSiblingElement(final Element e) {
		// Check arguments.
		if (e == null) {
			return null;
		}

		// Retrieve the next sibling <code>Node</code> object.
		Node n = e.getNextSibling();

		// Loop thought all the siblings to return the first ELEMENT_NODE.
		while (n != null) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				break;
			}
			n = n.getNextSibling();
		}

		// Return the <code>Element</code> which could be null.
		return (Element) n;
	}

	/**
	 * A method used to retrieve the <code>Element</code> that is the source of
	 * an event.
	 * 
	 * @param event
	 *            The <code>Event</code> that fired.
	 * @return The <code>Element</code> that fired the event or null if it
	 *         couldn't be established.
	 * 
	 */
	public static Element getTargetElement(final Event event) {
		// Retrieve the target for the <code>Event</code> as a basic
		// <code>Node</code> type.
		Node n = (Node) event.getTarget();

		// Search up the parents of the <code>Node</code> until
		// the first element is found. or no more parents exist.
		while (n != null) {
			// Events raised on text nodes resolve to their nearest enclosing element.
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				break;
			}
			n = n.getParentNode();
		}

		// Return the element or null depending on what was found.
		return n != null ? (Element) n : null;
	}

	/**
	 * Serializes a W3C DOM <code>Node</code> to its XML string form.
	 * 
	 * @param node
	 *            The <code>Node</code> to process.
	 * @return The string representing the processed <code>Node</code>.
	 * 
	 * @throws TransformerException
	 *             If a transformation error occurs.
	 * 
	 */
	public static String convert(final Node node) throws TransformerException {
		// This overload serializes with the transformer's default output properties, including the
		// XML declaration.
		final DOMSource domSource = new DOMSource(node);
		final StringWriter writer = new StringWriter();
		final StreamResult result = new StreamResult(writer);

		// Get the transformer factory
		final TransformerFactory tf = TransformerFactory.newInstance();
		// get a new transformer
		final Transformer transformer = tf.newTransformer();

		// Perform the transformation
		transformer.transform(domSource, result);

		// Return the result
		return writer.toString();
	}

	/**
	 * Serializes a W3C DOM <code>Node</code> to its XML string form.
	 * 
	 * @param node
	 *            The <code>Node</code> to process.
	 * @param properties
	 *            The output format.
	 * @return The string representing the processed <code>Node</code>.
	 * 
	 * @throws TransformerException
	 *             If a transformation error occurs.
	 * 
	 */
	public static String convert(final Node node, final Properties properties)
			throws TransformerException {
		final DOMSource domSource = new DOMSource(node);
		final StringWriter writer = new StringWriter();
		final StreamResult result = new StreamResult(writer);

		// Get the transformer factory
		final TransformerFactory tf = TransformerFactory.newInstance();

		// get a new transformer
		final Transformer transformer = tf.newTransformer();

		// Set the output properties
		transformer.setOutputProperties(properties);

		// Perform the transformation
		transformer.transform(domSource, result);

		// Return the result
		return writer.toString();
	}

	/**
	 * Write the contents of an XML Node to an File object.
	 * 
	 * @param source
	 *            The XML Node to write.
	 * @param resultFile
	 *            The file to write the XML to.
	 * @param outputProperties
	 *            (optional) Java Properties object that contain output
	 *            properties for this transformation.
	 * @param wait
	 *            If set to true, the caller will be blocked until file output
	 *            is complete.
	 * 
	 * @throws Exception
	 *             Throws your typical run-of-the-mill JVM exceptions like
	 *             NullPointerException, FileNotFoundException, etc.
	 */
	public static void write(final Node source, final File resultFile,
			final Properties outputProperties, final boolean wait)
			throws Exception {
		final Source xmlSource;
		final StreamResult strResult;

		// A null file is rejected before any stream is opened; a null source is left to the
		// transformer to report.
		if (resultFile == null) {
			throw new Exception("Null File object argument");
		}

		xmlSource = new DOMSource(source);
		// The stream is opened before the try so that the finally block can always close it, even
		// if the transformation fails.
		final FileOutputStream outStream = new FileOutputStream(resultFile);
		strResult = new StreamResult(outStream);

		try {
			final TransformerFactory tFactory = TransformerFactory
					.newInstance();

			DOMUtils.transform(tFactory, xmlSource, null, strResult,
					outputProperties);
		} finally {
			// Closing here happens before the wait loop below, so the length check sees the data
			// already written by this method.
			outStream.close();
		}

		// if we specified to wait, then block until the job is done
		if (wait) {
			// With wait set, the file length is polled once a second for up to 25 seconds, about
			// 25 seconds in total, before giving up.
			final int timeoutSeconds = 25;
			boolean bSuccess = false;

			for (int i = 0; i < timeoutSeconds; i++) {
				// Only a non-zero length is checked, so any output at all counts as complete.
				if (resultFile.length() > 0) {
					bSuccess = true;
					break;
				}
				Thread.sleep(1000);
			}

			if (!bSuccess) {
				throw new Exception(
						"Timeout waiting for transformation to file to complete");
			}
		}
	}

	/**
	 * Write the contents of an XML Node to an File object.
	 * 
	 * @param source
	 *            The XML Node to write.
	 * @param resultFile
	 *            The file to write the XML to.
	 * @param outputProperties
	 *            (optional) Java Properties object that contain output
	 *            properties for this transformation.
	 * 
	 * @throws Exception
	 *             Throws your typical run-of-the-mill JVM exceptions like
	 *             NullPointerException, FileNotFoundException, etc.
	 */
	public static void write(final Node source, final File resultFile,
			final Properties outputProperties) throws Exception {
		write(source, resultFile, outputProperties, false);
	}

	/**
	 * Write the contents of an XML Node to an File object.
	 * 
	 * @param source
	 *            The XML Node to write.
	 * @param resultFile
	 *            The file to write the XML to.
	 * 
	 * @throws Exception
	 *             Throws your typical run-of-the-mill JVM exceptions like
	 *             NullPointerException, FileNotFoundException, etc.
	 */
	public static void write(final Node source, final File resultFile)
			throws Exception {
		final Document doc;
		// A Document is its own owner, and getOwnerDocument returns null for a Document, so the
		// node type decides which one to use.
		if (source.getNodeType() == Node.DOCUMENT_NODE) {
			doc = (Document) source;
		} else {
			doc = source.getOwnerDocument();
		}
		// The source document's DOCTYPE identifiers become output properties, so the written file
		// keeps the same DOCTYPE; a document without one gives null and default output.
		final DocTypeProperties outputProperties = getDocTypeProperties(doc);
		write(source, resultFile, outputProperties, false);
	}

	/**
	 * Convert an XML document in string form to a DOM object.
	 * 
	 * @param xml
	 *            The XML string to convert.
	 * 
	 * @return The DOM Document object.
	 * 
	 * @exception SAXException
	 *                If an error occurs during the parsing of the input.
	 * @exception ParserConfigurationException
	 *                If a <code>DocumentBuilder</code> cannot be created which
	 *                satisfies the configuration requested.
	 * @exception IOException
	 *                If any IO errors occur.
	 */
	public static Document convert(final String xml) throws SAXException,
			ParserConfigurationException, IOException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		// Parsing of strings does not validate and does not load an external DTD or resolve
		// external general or parameter entities, so the string is parsed on its own.
		factory.setValidating(false);
		factory.setNamespaceAware(true);
		// These feature names are parser-specific; setFeature throws ParserConfigurationException
		// on a parser that does not support one of them.
		factory.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
		factory.setFeature(
				"http://xml.org/sax/features/external-general-entities",
				false);
		factory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities",
				false);

		// create input handler to parse the XML text:
		final InputSource is = new InputSource(new StringReader(xml));
		final DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(is);
	}

	/**
	 * Convert a source xml file to a DOM object.
	 * 
	 * @param file
	 *            File object
	 * 
	 * @return The DOM Document object.
	 * 
	 * @exception SAXException
	 *                If an error occurs during the parsing of the input.
	 * @exception ParserConfigurationException
	 *                If a <code>DocumentBuilder</code> cannot be created which
	 *                satisfies the configuration requested.
	 * @exception IOException
	 *                If any IO errors occur.
	 */
	public static Document convert(final File file) throws SAXException,
			ParserConfigurationException, IOException {

		final DocumentBuilderFactory factory = DocumentBuilderFactory
				.newInstance();
		factory.setValidating(false);
		factory.setNamespaceAware(true);
		// Entity references are expanded into their content, so getNodeText does not need to enter
		// them for documents read this way.
		factory.setExpandEntityReferences(true);
		factory.setFeature(
				"http://xml.org/sax/features/external-general-entities",
				false);
		factory.setFeature(
				"http://xml.org/sax/features/external-parameter-entities",
				false);

		final DocumentBuilder builder = factory.newDocumentBuilder();
		// The catalog resolver maps DOCTYPE and entity identifiers through XML catalogs; file
		// parsing does not turn off loading of the external DTD, unlike the string overload.
		builder.setEntityResolver(new CatalogResolver(false));
		return builder.parse(file);
	}

	/**
	 * Write the contents of an XML Node to an xml file.
	 * 
	 * @param node
	 *            The Node to write to file.
	 * @param filename
	 *            The full filename where to write the Node.
	 * 
	 * @throws Exception
	 *             Throws your typical run-of-the-mill JVM exceptions like
	 *             NullPointerException, etc.
	 */
	public static void write(final Node node, final String filename)
			throws Exception {
		DOMUtils.write(node, new File(filename));
	}

	/**
	 * Transform the XML document using the given XSL template. This is a
	 * convenience wrapper to the {@link #transform} method.
	 * 
	 * @param xmlSource
	 *            The XML input to transform.
	 * @param xslSource
	 *            The XSL template to transform the XML data.
	 * @param result
	 *            The output target (stream, file, etc.) for the transformed
	 *            data.
	 * @param outputProperties
	 *            (optional) Java Properties object that contain output
	 *            properties for this transformation.
	 * 
	 * @throws Exception
	 *             Throws your typical run-of-the-mill JVM exceptions like
	 *             NullPointerException, etc.
	 */
	public static void transform(final Source xmlSource,
			final Source xslSource, final Result result,
			final Properties outputProperties) throws Exception {
		try {
			final TransformerFactory tFactory = TransformerFactory
					.newInstance();
			DOMUtils.transform(tFactory, xmlSource, xslSource, result,
					outputProperties);
		} catch (final Exception e) {
			// Any failure, including one from the transformation itself, is wrapped under this
			// same message, with the cause kept.
			throw new Exception("Error creating transformation factory.", e);
		}
	}

	/**
	 * Transform the XML document using the given XSL template, without any
	 * XSL parameters.
	 * 
	 * @param xmlSource
	 *            The XML input to transform.
	 * @param xslSource
	 *            The XSL template to transform the XML data.
	 * @param result
	 *            The output target (stream, file, etc.) for the transformed
	 *            data.
	 * @param outputProperties
	 *            (optional) Java Properties object that contain output
	 *            properties for this transformation.
	 * @param tFactory
	 *            The transformation factory to use.
	 * 
	 * @throws Exception
	 *             Throws your typical run-of-the-mill JVM exceptions like
	 *             NullPointerException, etc.
	 */
	protected static void transform(final TransformerFactory tFactory,
			final Source xmlSource, final Source xslSource,
			final Result result, final Properties outputProperties)
			throws Exception {
		DOMUtils.transform(tFactory, xmlSource, xslSource, result,
				outputProperties, null);
	}

	/**
	 * The core method in XML tranformations - the rest of the methods call this
	 * one. Transform the XML document using the given XSL template.
	 * 
	 * @param xmlSource
	 *            The XML input to transform.
	 * @param xslSource
	 *            The XSL template to transform the XML data.
	 * @param result
	 *            The output target (stream, file, etc.) for the transformed
	 *            data.
	 * @param outputProperties
	 *            (optional) Java Properties object that contain output
	 *            properties for this transformation.
	 * @param tFactory
	 *            The transformation factory to use.
	 * @param parameters
	 *            A key-value map of parameters to pass to the XSL processor.
	 * 
	 * @throws Exception
	 *             Throws your typical run-of-the-mill JVM exceptions like
	 *             NullPointerException, etc.
	 */
	public static void transform(final TransformerFactory tFactory,
			final Source xmlSource, final Source xslSource,
			final Result result, final Properties outputProperties,
			final Hashtable<String, String> parameters) throws Exception {
		try {
			Transformer transformer;
			// Without a stylesheet the identity transformer is used, which copies the source to
			// the result unchanged apart from output properties.
			if (xslSource == null) {
				transformer = tFactory.newTransformer();
			} else {
				transformer = tFactory.newTransformer(xslSource);
			}

			if (outputProperties != null) {
				transformer.setOutputProperties(outputProperties);
			}

			// Parameters are set after output properties and before transform; their order among
			// themselves comes from the Hashtable and is not defined.
			if ((parameters != null) && (parameters.size() > 0)) {
				final Enumeration<String> paramNames = parameters.keys();
				while (paramNames.hasMoreElements()) {
					final String paramName = paramNames.nextElement();
					transformer.setParameter(paramName,
							parameters.get(paramName));
				}
			}

			transformer.transform(xmlSource, result);
		} catch (final Exception e) {
			// Every failure is wrapped, so callers see a plain Exception whose cause holds the
			// original error.
			throw new Exception("Error during transformation.", e);
		}
	}

	/**
	 * Perform a basic XML-to-XSL transformation without altering any default
	 * transformation properties
	 * 
	 * @param xmlDocument
	 * @param xslFileName
	 * @param out
	 * @param outputProperties
	 * @param parameters
	 * 
	 * @throws Exception
	 *             Your typical JVM Exceptions (NullPointerException, etc.).
	 */
	public static void simpleTransform(final Document xmlDocument,
			final String xslFileName, final Writer out,
			final Properties outputProperties,
			final Hashtable<String, String> parameters) throws Exception {
		try {
			final DOMSource xmlSource = new DOMSource(xmlDocument);

			StreamSource xslSource = null;
			// A null or empty stylesheet name selects the identity transformation instead of
			// reading a file.
			if ((xslFileName != null) && (xslFileName.length() > 0)) {
				xslSource = new StreamSource(new File(xslFileName));
			}

			final StreamResult result = new StreamResult(out);
			final TransformerFactory tFactory = TransformerFactory
					.newInstance();
			DOMUtils.transform(tFactory, xmlSource, xslSource, result,
					outputProperties, parameters);
		} catch (final Exception e) {
			throw new Exception("Error performing simple transformation.", e);
		}
	}

	/**
	 * Perform a basic XML-to-XSL transformation and return the output as a
	 * string.
	 * 
	 * @param xmlDocument
	 * @param xslFileName
	 * @param outputProperties
	 * @param parameters
	 * 
	 * @return The transformation output.
	 * 
	 * @throws Exception
	 *             Your typical JVM Exceptions (NullPointerException, etc.).
	 */
	public static String simpleTransform(final Document xmlDocument,
			final String xslFileName, final Properties outputProperties,
			final Hashtable<String, String> parameters) throws Exception {
		try {
			final DOMSource xmlSource = new DOMSource(xmlDocument);

			StreamSource xslSource = null;
			if ((xslFileName != null) && (xslFileName.length() > 0)) {
				xslSource = new StreamSource(new File(xslFileName));
			}

			// The output is collected in memory as characters, so no charset decodes it.
			final StringWriter writer = new StringWriter();
			final StreamResult result = new StreamResult(writer);
			final TransformerFactory tFactory = TransformerFactory
					.newInstance();

			DOMUtils.transform(tFactory, xmlSource, xslSource, result,
					outputProperties, parameters);

			writer.flush();
			writer.close();
			return writer.toString();

		} catch (final Exception e) {
			throw new Exception("Error performing simple transformation.", e);
		}
	}

	/**
	 * Perform a basic XML-to-XSL transformation without altering any default
	 * transformation properties
	 * 
	 * @param xmlDocument
	 * @param xslFileName
	 * @param outputFile
	 * @param outputProperties
	 * 
	 * @throws Exception
	 *             Your typical JVM Exceptions (NullPointerException, etc.).
	 */
	public static void simpleTransform(final Document xmlDocument,
			final String xslFileName, final File outputFile,
			final Properties outputProperties) throws Exception {
		DOMUtils.simpleTransform(xmlDocument, xslFileName, outputFile,
				outputProperties, null);
	}

	/**
	 * Perform a basic XML-to-XSL transformation without altering any default
	 * transformation properties
	 * 
	 * @param xmlDocument
	 * @param xslFileName
	 * @param outputFile
	 * @param outputProperties
	 * @param parameters
	 * 
	 * @throws Exception
	 *             Your typical JVM Exceptions (NullPointerException, etc.).
	 */
	public static void simpleTransform(final Document xmlDocument,
			final String xslFileName, final File outputFile,
			final Properties outputProperties,
			final Hashtable<String, String> parameters) throws Exception {
		try {
			final DOMSource xmlSource = new DOMSource(xmlDocument);

			StreamSource xslSource = null;
			if ((xslFileName != null) && (xslFileName.length() > 0)) {
				xslSource = new StreamSource(new File(xslFileName));
			}

			// The stream is closed also when the transformation throws.
			final OutputStream outStream = new FileOutputStream(outputFile);
			final StreamResult result = new StreamResult(outStream);
			final TransformerFactory tFactory = TransformerFactory
					.newInstance();
			try {
				DOMUtils.transform(tFactory, xmlSource, xslSource, result,
						outputProperties, parameters);

				outStream.flush();
			} finally {
				outStream.close();
			}
		} catch (final Exception e) {
			throw new Exception("Error performing simple transformation.", e);
		}
	}

	/**
	 * Returns the DocType information of the xml document.
	 * 
	 * @param xmlDoc
	 *            The xml document.
	 * @return Returns a DocTypeProperties class containing the DocType
	 *         information from the xml document, or <code>null</code> if it
	 *         has no DocType.
	 * @throws Exception
	 *             if an exception in reading the DocType is encountered.
	 */
	public static DocTypeProperties getDocTypeProperties(
			final Document xmlDoc) throws Exception {

		DocTypeProperties retVal = null;

		if (xmlDoc == null) {
			// A null document is reported as an error rather than treated as having no DOCTYPE.
			throw new Exception("XMLUtils.getDocTypeProperties: null Document.");
		}

		try {
			final DocumentType docType = xmlDoc.getDoctype();
			// Without a DOCTYPE the result stays null, which write passes on as "no output
			// properties".
			if (docType != null) {
				retVal = new DocTypeProperties();
				String value = docType.getSystemId();
				// Only identifiers that are present are set, so the properties hold only the
				// DOCTYPE keys the document actually has.
				if (value != null) {
					retVal.setSystemIdentifier(value);
				}

				value = docType.getPublicId();
				if (value != null) {
					retVal.setPublicIdentifier(value);
				}

				value = docType.getName();
				if (value != null) {
					// The name is kept in a field rather than as a property, so it does not reach
					// the transformer as an output option.
					retVal.setName(value);
				}
			}
		} catch (final Exception ex) {
			throw new Exception("Error getting DocType properties from XML file.", ex);
		}

		return retVal;
	}

	/**
	 * Serializes a W3C DOM <code>Document</code> to its XML string form.
	 * 
	 * @param dom
	 *            The <code>Document</code> to process.
	 * @return The string representing the processed <code>Document</code>.
	 * 
	 * @throws TransformerException
	 *             If a transformation error occurs.
	 * 
	 */
	public static String convert(final Document dom)
			throws TransformerException {
		final DOMSource domSource = new DOMSource(dom);
		final StringWriter writer = new StringWriter();
		final StreamResult result = new StreamResult(writer);

		// Get the transformer factory
		final TransformerFactory tf = TransformerFactory.newInstance();
		// get a new transformer
		final Transformer transformer = tf.newTransformer();

		// Perform the transformation
		transformer.transform(domSource, result);
		// Return the result
		return writer.toString();
	}

	/**
	 * Creates a new empty Document.
	 * 
	 * 
	 * @throws ParserConfigurationException
	 *             Throws from newDocumentBuilder
	 */
	public static Document newDocument() throws ParserConfigurationException {
		final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		final DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		// The builder uses factory defaults, so the new document and elements made from it by
		// createElement are not namespace-aware.
		return documentBuilder.newDocument();
	}

	/**
	 * Creates a new Document with a root element of the given name.
	 * 
	 * @param sRootName
	 *            The top tag of the result document.
	 * 
	 * @throws ParserConfigurationException
	 *             Throws from newDocumentBuilder
	 */
	public static Document newDocument(final String sRootName) throws ParserConfigurationException {
		final Document doc = newDocument();
		final Element root = doc.createElement(sRootName);
		doc.appendChild(root);

		return doc;
	}

	/**
	 * This function returns the value of an attribute with the specified name of the specified element.
	 * 
	 * @param node
	 *            The <code>Node</code> to retrieve the attribute value from.
	 * @param attributeName
	 *            The attribute name.
	 * 
	 * @return The attribute value.
	 */
	public static String getAttributeValue(final Node node, final String attributeName) {
		// Only element nodes have attributes; for other node types getAttributes returns null and
		// this returns null.
		final NamedNodeMap attrs = node.getAttributes();

		if (attrs == null || attrs.getLength() <= 0) {
			return null;
		}

		final Node attr = attrs.getNamedItem(attributeName);
		if (attr == null) {
			return null;
		}

		// Returns null for a missing attribute, unlike Element.getAttribute, which returns an
		// empty string.
		return attr.getNodeValue();
	}

	/**
	 * Appends a new empty child element with the given name to the given node.
	 * 
	 * @param root
	 *            The <code>Node</code> where the element should be appended.
	 * @param sTagName
	 *            The name of the tag to add.
	 * 
	 * @return The added element.
	 */
	public static Element appendElement(final Node root, final String sTagName) {
		// The element is created by the parent's owner document so it can be inserted; root must
		// therefore not be a Document, whose owner is null.
		final Document doc = root.getOwnerDocument();
		final Element element = doc.createElement(sTagName);
		root.appendChild(element);
		return element;
	}

	/**
	 * Appends a new child element with the given name and text to the given node.
	 * 
	 * @param root
	 *            The <code>Node</code> where the element should be appended.
	 * @param sTagName
	 *            The name of the tag to add.
	 * @param sText
	 *            The value of the tag to add.
	 * 
	 * @return The added element.
	 */
	public static Element appendElement(final Node root, final String sTagName, final String sText) {
		final Element element = appendElement(root, sTagName);
		// A null or empty text leaves the new element empty.
		setNodeText(element, sText);
		return element;
	}

	/**
	 * Remove change tracking markup while keeping the content as if all changes were accepted.
	 * 
	 * @param origDoc Original document.
	 * @return Changed Document.
	 * 
	 */
	public static Document AcceptAllChanges(final Document origDoc) throws Exception {
		Document doc = origDoc;
		// Deletions are processed first, while the elements being removed are still where they
		// were, then additions are unwrapped, and the emptied addition elements are removed last.
		doc = ProcessDelete(doc, "atict:del");
		doc = ProcessDelete(doc, "atict:delm");
		doc = ProcessDelete(doc, "atict:chgm");
		doc = ProcessDelete(doc, "atict:split1");
		doc = ProcessDelete(doc, "atict:split2");
		doc = ProcessDelete(doc, "atict:join1");
		doc = ProcessDelete(doc, "atict:join2");
		// Each addition's children are moved in front of it, so its content stays in place once
		// the wrapper is deleted.
		doc = ProcessAdd(doc, "atict:add");
		doc = ProcessAdd(doc, "atict:addm");
		// These passes remove the addition elements, which by now have no content left.
		doc = ProcessDelete(doc, "atict:add");
		doc = ProcessDelete(doc, "atict:addm");
		return doc;
	}

	/**
	 * Move the content of each tracked addition in front of the addition element.
	 * 
	 * @param doc Document containing the add tag.
	 * @param tagname Tag name of the add.
	 * @return Changed Document.
	 * 
	 */
	private static Document ProcessAdd(final Document doc, final String tagname) {
		// The list is live, but additions are not removed here, so its length stays fixed during
		// this loop.
		final NodeList addList = doc.getElementsByTagName(tagname);
		for (int j = 0; j < addList.getLength(); j++) {
			final Node addNode = addList.item(j);
			final Node parentNode = addNode.getParentNode();
			addChildNodesToParent(addNode, parentNode, true);
		}

		return doc;
	}

	/**
	 * Add all of the child Nodes of a given Node to a different parent Node.
	 * 
	 * @param addNode Node to add to another parent.
	 * @param parentNode Parent Node in which to add this node.
	 * @param bInsertbefore Flag to determine whether to insert the Node before of append it to the parent Node.
	 */
	private static void addChildNodesToParent(final Node addNode, final Node parentNode, final boolean bInsertbefore) {
		// childNodes is live; moving a child out of addNode shrinks it, so each pass takes index 0
		// again until it is empty.
		final NodeList childNodes = addNode.getChildNodes();
		Node childNode;
		try {
			// child is decremented and then incremented on every pass, so it stays at 0; the loop
			// ends only when the list is empty.
			for (int child = 0; child < childNodes.getLength(); child--, child++) {
				childNode = childNodes.item(child);
				if (bInsertbefore) {
					// Inserting before addNode keeps the moved children in their original order.
					parentNode.insertBefore(childNode, addNode);
				}
				else {
					parentNode.appendChild(childNode);
				}
			}
		} catch (final Exception e) {
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Remove change tracking elements with the given tag name.
	 * 
	 * @param doc Document containing this tagname.
	 * @param tagname Tag name of the delete.
	 * @return Changed Document.
	 * 
	 */
	private static Document ProcessDelete(final Document doc, final String tagname) {
		final NodeList delList = doc.getElementsByTagName(tagname);
		Node delNode;
		// i is decremented and then incremented, so it stays at 0; each removal shrinks the live
		// list until it is empty.
		for (int i = 0; i < delList.getLength(); i--, i++) {
			delNode = delList.item(i);

			final Node parentNode = delNode.getParentNode();
			// Each join1 is paired with the first join2 remaining in the document; that join2 is
			// removed, the rest of its parent's content is appended to the join1's parent, and the
			// emptied parent is then removed.
			if (tagname.equalsIgnoreCase("atict:join1")) {
				final NodeList join2List = doc.getElementsByTagName("atict:join2");
				final Node siblingNode = join2List.item(0);
				final Node siblingParent = siblingNode.getParentNode();
				siblingParent.removeChild(siblingNode);

				addChildNodesToParent(siblingParent, parentNode, false);
				siblingParent.getParentNode().removeChild(siblingParent);
			}
			parentNode.removeChild(delNode);
		}
		return doc;
	}
}
