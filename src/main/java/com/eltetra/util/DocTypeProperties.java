/*
 * Holds a document type's system and public identifiers as entries of this Properties map, under
 * the transformer output keys doctype-system and doctype-public. That lets an instance serve
 * directly as output properties for a transformation, as DOMUtils.write does, while the doctype
 * name is kept in a separate field.
 */
package com.eltetra.util;

import java.util.Properties;

public class DocTypeProperties extends Properties {
	private static final long serialVersionUID = 1L;
	private static String PROPERTY_SYSTEM_ID = "doctype-system";
	private static String PROPERTY_PUBLIC_ID = "doctype-public";

	/**
	 * Kept outside the map, so the name never reaches setOutputProperties.
	 */
	private String docTypeName = null;

	public String getName() {
		return this.docTypeName;
	}

	public void setName(final String nameValue) {
		this.docTypeName = nameValue;
	}

	public String getSystemIdentifier() {
		return this.getProperty(PROPERTY_SYSTEM_ID);
	}

	public void setSystemIdentifier(final String systemId) {
		this.setProperty(PROPERTY_SYSTEM_ID, systemId);
	}

	public String getPublicIdentifier() {
		return this.getProperty(PROPERTY_PUBLIC_ID);
	}

	public void setPublicIdentifier(final String publicId) {
		this.setProperty(PROPERTY_PUBLIC_ID, publicId);
	}

	public void clearSystemIdentifier() {
		this.remove(PROPERTY_SYSTEM_ID);
	}

	public void clearPublicIdentifier() {
		this.remove(PROPERTY_PUBLIC_ID);
	}
}
