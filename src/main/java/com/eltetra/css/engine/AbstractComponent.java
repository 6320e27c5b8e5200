/*
 * Base implementation shared by engine components. It keeps a name, a parent link and a Properties
 * bag of parameters, and offers typed lookups over that bag. Parameters build up through putAll,
 * so whichever source is added last wins a key clash. configure must run before initialize,
 * because configure creates the loggers that initialize writes to.
 */
package com.eltetra.css.engine;

import com.eltetra.css.engine.util.LoggerUtils;
import com.eltetra.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.w3c.dom.Element;

public abstract class AbstractComponent implements IComponent 
{
	protected Log logger; 
	protected Log taskLogger;
	protected String name;
	protected Properties parameters = new Properties();
	protected IComponent parent;
	
	public void setName(String componentName)
	{
		this.name = componentName;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void addParameters(Properties params)
	{
		this.parameters.putAll(params);
	}
	
	public Properties getParameters()
	{
		return this.parameters;
	}
	
	
	/**
	 * Both loggers are keyed by getTaskName, so a subclass must already be able to answer it when
	 * configure runs.
	 */
	public void configure() throws Exception
	{
		this.logger = LoggerUtils.getLogger(this.getTaskName(), this.getClass());
		this.taskLogger = LoggerUtils.getTaskLogger(this.getTaskName(), this.getClass());	
	}
	
	/**
	 * Logs the description, then each parameter as a tab-indented "name: value" line in no
	 * particular key order, then a blank line. taskLogger stays null until configure has run.
	 */
	public void initialize() throws Exception
	{
		this.taskLogger.info(this.getComponentDescription());
		Enumeration<Object> keysEnum = parameters.keys();
		while(keysEnum.hasMoreElements()) {
			String paramName = (String) keysEnum.nextElement();
			String value = parameters.getProperty(paramName);
			this.taskLogger.info("\t" + paramName + ": " + StringUtils.singleQuote(value));
		}
		this.taskLogger.info("");
	}

	
	public void cleanup() throws Exception
	{	
		
	}
	
	/**
	 * The stored value is null when the key is absent; the result is the negation of
	 * StringUtils.isEmpty on that value.
	 */
	protected boolean isParamValued(String paramName)
	{
		String param = this.parameters.getProperty(paramName);
		return !StringUtils.isEmpty(param);
	}
	
	protected String getRequiredParam(String paramName) throws Exception
	{
		String param = this.parameters.getProperty(paramName); 
		if (StringUtils.isEmpty(param)) {
			throw new Exception("Param '" +  paramName + "' is required but not valued.");
		}
		else {
			return param;
		}
	}
	
	protected String getParam(String paramName) throws Exception
	{
		return this.parameters.getProperty(paramName);
	}
	
	protected String getParam(String paramName, String defaultValue) throws Exception
	{
		return this.parameters.getProperty(paramName, defaultValue);
	}
	
	/**
	 * A missing or empty value yields the default; otherwise Boolean.parseBoolean applies, so
	 * "TRUE" gives true and "yes" gives false.
	 */
	protected boolean getParam(String paramName, boolean defaultValue) throws Exception
	{
		boolean val = defaultValue;
		String sval = this.parameters.getProperty(paramName); 
		if (!StringUtils.isEmpty(sval)) {
			val = Boolean.parseBoolean(sval);
		}
		return val;
	}
	
	public IComponent getParent()
	{
		return parent;
	}

	/**
	 * Copies the parent's current parameters into this component, so parameters added afterwards
	 * override inherited ones. parent must not be null, since its parameters are read here.
	 */
	public void setParent(IComponent parent)
	{
		this.parent = parent;
		this.addParameters(parent.getParameters());
	}
	
	abstract public String getTaskName();
	
	abstract public String getComponentDescription();
	
	abstract public String getComponentDefName();
	
	/**
	 * Creates the loggers first, then adds the merged definition and element parameters on top of
	 * whatever this component already holds.
	 */
	public void configure(Element configEle) throws Exception
	{
		this.configure();
		Properties params = Configuration.getParameters(configEle, this.getComponentDefName());
		this.addParameters(params);
	}
	
	public Collection<String> getRequiredAttributes()
	{
		return new ArrayList<String>();
	}
	
	
}
