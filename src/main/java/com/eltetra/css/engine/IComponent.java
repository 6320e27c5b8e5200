/*
 * Contract for configurable engine components: a parent link, a name, a mergeable parameter set,
 * and the lifecycle that the factory and the base class drive.
 */
package com.eltetra.css.engine;

import java.util.Collection;
import java.util.Properties;

import org.w3c.dom.Element;

public interface IComponent 
{
	void setParent(IComponent parent);
	
	IComponent getParent();
	
	public void setName(String name);
	
	public String getName();
	
	public void addParameters(Properties param) ;

	public Properties getParameters();
	
	@Deprecated
	public void configure() throws Exception;
	
	public void configure(Element configEle) throws Exception;
	
	public void initialize() throws Exception;
	
	public void execute() throws Exception;
	
	public void cleanup() throws Exception;
	
	/**
	 * Tag of the definition elements whose type attribute is matched against this component's
	 * configuration element.
	 */
	public String getComponentDefName();
	
	public Collection<String> getRequiredAttributes();
}
