package com.eltetra.repo;

import java.util.Properties;

/**
 * Base Interface for Repository. Connection to a content repository.
 *
 */
public interface IRepository {	

	/**
	 * Implementations in this package return immediately when already connected.
	 */
	public void connect() throws Exception;
	
	public void disconnect() throws Exception;

	/**
	 * Adds a parameter.
	 * @param name
	 * @param value
	 */
	public void addParameter(String name, String value);
	
	/**
	 * Adds all the given parameters.
	 * @param params
	 */
	public void addParameters(Properties params);
	
}
