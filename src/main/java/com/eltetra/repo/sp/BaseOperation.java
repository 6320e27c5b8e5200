/*
 * Holds the connection settings (URL, site, library name and title, credentials, domain) that
 * every operation type shares, and turns an operation into JSON. A subclass adds its own request
 * data and a fixed type tag through getType. serializeToJSON then emits both the shared and the
 * subclass properties.
 */
package com.eltetra.repo.sp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

public abstract class BaseOperation {

	private String url;
	private String libraryName;
	private String libraryTitle;
	private String site;
	private String username;
	private String password;
	private String domain;

	public BaseOperation(String url, String site, String libraryName, String libraryTitle, String username, String password,
			String domain) {
		super();
		this.url = url;
		this.site = site;
		this.libraryName = libraryName;
		this.libraryTitle = libraryTitle;
		this.username = username;
		this.password = password;
		this.domain = domain;
	}

	/**
	 * Each subclass returns a constant tag. Jackson picks it up through this getter as a "type"
	 * property, so the JSON names which operation it holds.
	 */
	public abstract String getType();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Jackson writes the public getters of the runtime class, so subclass properties such as query
	 * or filename appear next to the shared settings. Any serialization failure propagates as the
	 * thrown Exception.
	 */
	public String serializeToJSON() throws Exception {
		ObjectWriter ow = new ObjectMapper().writer();
		String json = ow.writeValueAsString(this);
		return json;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getLibraryName() {
		return libraryName;
	}

	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}

	public String getLibraryTitle() {
		return libraryTitle;
	}

	public void setLibraryTitle(String libraryTitle) {
		this.libraryTitle = libraryTitle;
	}

}
