// Stands in for the SAX filter pipeline library; holds only what the project calls.
package com.puck.saxfilter.filters;

import com.puck.saxfilter.FilterInitializationException;

import java.io.IOException;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;

/**
 * The first stage of a pipeline: parses the document that getInputSource gives and sends its
 * events to the next stage. It resolves the document's external entities itself.
 */
public abstract class AbstractParser implements EntityResolver {

	protected String id;
	protected Map<String, Object> params;
	private ContentHandler contentHandler;

	public void init(String id, Map<String, Object> params) throws FilterInitializationException {
		this.id = id;
		this.params = params;
	}

	public void setContentHandler(ContentHandler handler) {
		this.contentHandler = handler;
	}

	/**
	 * Null lets the XML parser resolve the entity itself.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		return null;
	}

	protected abstract InputSource getInputSource() throws IOException, SAXException;

	/**
	 * Parses the document; the external DTD is not loaded, so the DOCTYPE passes through and no
	 * DTD has to be on disk. A parse error comes out as it is.
	 */
	public void execute() throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setEntityResolver(this);
			reader.setContentHandler(contentHandler);
			if (contentHandler instanceof LexicalHandler) {
				reader.setProperty("http://xml.org/sax/properties/lexical-handler", contentHandler);
			}
			reader.parse(getInputSource());
		} catch (IOException | ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}
}
