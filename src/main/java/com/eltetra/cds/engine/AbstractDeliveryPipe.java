/*
 * Base for delivery pipes: callers store named values in a shared parameter map through
 * addParameter, and subclasses read them back in run with the required, optional or defaulted
 * getters. The cache helpers key the filter cache by whatever the subclass returns from getKey.
 */
package com.eltetra.cds.engine;

import com.eltetra.cds.engine.cache.FilterCacheManager;

import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Convenience class for working with the delivery engine.
 * 
 */
public abstract class AbstractDeliveryPipe implements IDeliveryPipeline {

	protected Log logger = LogFactory.getLog(getClass());
	/**
	 * A Hashtable, so a null name or value passed to addParameter throws NullPointerException
	 * instead of being stored.
	 */
	protected Map<String, Object> parameters = new Hashtable<String, Object>();

	protected AbstractDeliveryPipe() {
		super();
	}

	public void addParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public abstract void run() throws Exception;

	protected boolean isParamValued(String paramName) {
		Object param = parameters.get(paramName);
		return (param != null);
	}

	protected Object getRequiredParam(String paramName) throws Exception {
		Object param = parameters.get(paramName);
		if (param == null) {
			throw new Exception("Param '" + paramName
					+ "' is required but not valued.");
		}
		return param;
	}

	protected Object getParam(String paramName) throws Exception {
		Object param = parameters.get(paramName);
		return param;
	}

	protected Object getParam(String paramName, Object defaultValue)
			throws Exception {
		if (isParamValued(paramName)) {
			return parameters.get(paramName);
		} else {
			return defaultValue;
		}
	}

	/**
	 * The stored value must be a String or the cast throws ClassCastException; "TRUE" gives true,
	 * "yes" gives false, and an absent name gives defaultValue.
	 */
	protected boolean getParam(String paramName, boolean defaultValue)
			throws Exception {
		boolean val = defaultValue;
		Object sval = parameters.get(paramName);
		if (sval != null) {
			val = Boolean.parseBoolean((String) sval);
		}
		return val;

	}

	protected abstract String getKey();

	protected boolean isCached() {
		return FilterCacheManager.isCached(getKey());
	}

	protected void putInCache(byte[] value) {
		FilterCacheManager.put(getKey(), value);
	}

	protected byte[] getFromCache() {
		return (byte[]) FilterCacheManager.get(getKey());
	}
}
