// Stands in for the SAX filter pipeline library; holds only what the project calls.
package com.puck.saxfilter.helpers;

import com.puck.saxfilter.FilterInitializationException;

import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A pipeline filter that passes every content and lexical event on to the next stage unchanged;
 * subclasses override the events they change.
 */
public class BaseFilterImpl extends XMLFilterImpl implements LexicalHandler {

	protected String id;
	protected Map<String, Object> params;
	private LexicalHandler lexicalHandler;

	public void init(String id, Map<String, Object> params) throws FilterInitializationException {
		this.id = id;
		this.params = params;
	}

	/**
	 * Links the next stage; it also receives the lexical events when it takes them.
	 */
	@Override
	public void setContentHandler(ContentHandler handler) {
		super.setContentHandler(handler);
		lexicalHandler = handler instanceof LexicalHandler ? (LexicalHandler) handler : null;
	}

	@Override
	public void startDTD(String name, String publicId, String systemId) throws SAXException {
		if (lexicalHandler != null) {
			lexicalHandler.startDTD(name, publicId, systemId);
		}
	}

	@Override
	public void endDTD() throws SAXException {
		if (lexicalHandler != null) {
			lexicalHandler.endDTD();
		}
	}

	@Override
	public void startEntity(String name) throws SAXException {
		if (lexicalHandler != null) {
			lexicalHandler.startEntity(name);
		}
	}

	@Override
	public void endEntity(String name) throws SAXException {
		if (lexicalHandler != null) {
			lexicalHandler.endEntity(name);
		}
	}

	@Override
	public void startCDATA() throws SAXException {
		if (lexicalHandler != null) {
			lexicalHandler.startCDATA();
		}
	}

	@Override
	public void endCDATA() throws SAXException {
		if (lexicalHandler != null) {
			lexicalHandler.endCDATA();
		}
	}

	@Override
	public void comment(char[] ch, int start, int length) throws SAXException {
		if (lexicalHandler != null) {
			lexicalHandler.comment(ch, start, length);
		}
	}
}
