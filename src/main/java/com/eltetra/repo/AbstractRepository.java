package com.eltetra.repo;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Base implementation class for Repository. Connection to a content repository.
 * 
 *
 */
public abstract class AbstractRepository implements IRepository {

	/**
	 * List of query parameters.
	 */
	protected Properties parameters = new Properties();
	
	
	/******************************************************************
	 * IRepository implementation
	 ******************************************************************/
	
	/**
	 * Adds parameters
	 * @param params the parameters to be added
	 */
	@Override
	public void addParameters(Properties params) {
		// Later values replace earlier ones with the same key.
		parameters.putAll(params);
	}
		
	/**
	 * Adds parameter
	 * @param name the parameter name to be added
	 * @param value the parameter value to be added
	 */
	@Override
	public void addParameter(String name, String value) {
		// Properties is a Hashtable, so a null name or value throws NullPointerException.
		parameters.put(name, value);
	}	

	
	/********************************************************************
	 * Helper methods
	 ********************************************************************/
	
	protected boolean isParamValued(String paramName) {
		String param = parameters.getProperty(paramName);
		return !StringUtils.isEmpty(param);
	}
	
	
	/**
	 * Both a missing value and an empty string count as not valued.
	 */
	protected String getRequiredParam(String paramName) throws Exception {
		String param = parameters.getProperty(paramName);
		if(StringUtils.isEmpty(param)) {
			throw new Exception("Param '" + paramName + "' is required but not valued.");
		}
		return param;
	}
	
	protected String getParam(String paramName) throws Exception {
		return parameters.getProperty(paramName);
	}
	
	protected String getParam(String paramName, String defaultValue) throws Exception {
		return parameters.getProperty(paramName, defaultValue);
	}	
	
	/**
	 * An empty value falls back to the default; any other value that is not "true"
	 * (case-insensitive) gives false.
	 */
	protected boolean getParam(String paramName, boolean defaultValue) throws Exception {
		boolean val = defaultValue;		
		String sval = parameters.getProperty(paramName);
		if(!StringUtils.isEmpty(sval)) {
			val = Boolean.parseBoolean(sval);
		}
		return val;
	}		
}
