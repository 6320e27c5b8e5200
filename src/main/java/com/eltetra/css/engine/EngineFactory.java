/*
 * Builds engine components by class name. Each method asks Configuration for the class and merged
 * parameters of a named element, creates the instance by reflection, sets its name, parent and
 * parameters, then calls configure. Parameter precedence depends on call order, because setParent
 * copies the parent's parameters and later addParameters calls overwrite them. Initialization
 * failures are logged as fatal and rethrown. Class lookup and instantiation happen before the try,
 * so their errors propagate without that log entry.
 */
package com.eltetra.css.engine;

import com.eltetra.css.engine.collect.ICollection;
import com.eltetra.css.engine.filter.IFilter;
import com.eltetra.css.engine.hook.ITaskHook;
import com.eltetra.css.engine.meta.AbstractMetadataMapping;
import com.eltetra.css.engine.meta.IMetadataMapping;
import com.eltetra.css.engine.task.ITask;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

public class EngineFactory 
{
	private static Log logger = LogFactory.getLog(EngineFactory.class);
	
	
	
	/**
	 * Returns null when the task has no MetadataMappings element. The mapping inherits the task's
	 * parameters through setParent, then configure(Element) puts its own and its definition's
	 * parameters over them.
	 */
	public static IMetadataMapping getTaskMetadataMapping(ITask task) throws Exception 
	{
		String taskName = task.getName();
		if (!Configuration.hasTaskMetadataMapping(taskName)) {
			return null;
		}
		Element configEle = Configuration.getTaskMetadataMapping(taskName);
		String className = Configuration.getComponentClassName(configEle, AbstractMetadataMapping.CONFIGURATION_DEF_NAME);
		IMetadataMapping component = (IMetadataMapping) EngineFactory.getInstance(className);
		component.setParent(task);
		component.configure(configEle);
		return component;
	}
	
	public static ITask getTask(String taskName) throws Exception 
	{
		logger.debug("Getting instance of task " + taskName);
		String taskClassName = Configuration.getTaskClass(taskName);
		Properties params = Configuration.getTaskParams(taskName);
        // configure() runs after the parameters are set, so the loggers exist, but initialize has
        // not been called yet.
        ITask task = (ITask) EngineFactory.getInstance(taskClassName);
    	try {
	        task.setName(taskName);
	        task.addParameters(params);
	        task.configure();
    	}
		catch(Exception e) {
			logger.fatal("Error attempting to initialize task '" + taskName + "'");
			throw e;
		}        
        return task;
	}

	public static ITaskHook getTaskHook(ITask task, String eventName) throws Exception
	{
		String taskName = task.getName();
		String taskHookClassName = Configuration.getTaskHookClass(taskName, eventName);
		Properties taskHookParams = Configuration.getTaskHookParams(taskName, eventName);
		ITaskHook taskHook = (ITaskHook) EngineFactory.getInstance(taskHookClassName);
		try {
			taskHook.setName(eventName);
			// Calling setParent before addParameters lets hook-level values win over the task's: a
			// task with timeout=30 and a hook with timeout=10 leave 10.
			taskHook.setParent(task);
			taskHook.addParameters(taskHookParams);
			taskHook.configure();
    	}
		catch(Exception e) {
			logger.fatal("Error attempting to initialize task/task hook '" + taskName + "/" + eventName + "'");
			throw e;
		}
        return taskHook;
		
	}
	
	public static ICollection getCollection(String collectionName, IComponent parent) throws Exception 
	{
		logger.debug("Getting instance of collection " + collectionName);
		String className = Configuration.getCollectionClass(collectionName);
		Properties params = Configuration.getCollectionParams(collectionName);
		ICollection col = (ICollection) EngineFactory.getInstance(className);
		try {
			// Uses the same order, so the collection's configured parameters override those
			// inherited from parent.
			col.setParent(parent);
			col.setName(collectionName);
			col.addParameters(params);
			col.configure();
    	}
		catch(Exception e) {
			logger.fatal("Error attempting to initialize collection '" + collectionName + "'");
			throw e;
		}
        return col;
	}
	

	public static IFilter getFilter(String filterName, IComponent parentCollection) throws Exception 
	{
		// The parent's name is used as the collection name for the Filter lookup, so
		// parentCollection must be the collection the filter is configured under.
		String collectionName = parentCollection.getName();
		logger.debug("Getting instance of filter " + collectionName + "/" + filterName);
		String className = Configuration.getFilterClass(collectionName, filterName);
		Properties params = Configuration.getFilterParams(collectionName, filterName);
		IFilter filter = (IFilter) EngineFactory.getInstance(className);
		try {
			filter.setParent(parentCollection);
			filter.setName(filterName);
			filter.addParameters(params);
			filter.configure();
    	}
		catch(Exception e) {
			logger.fatal("Error attempting to initialize filter '" + filterName + "' in collection '" + collectionName + "'");
			throw e;
		}
        return filter;
	}

	
	
	/**
	 * The class needs a public no-argument constructor. A class that does not implement IComponent
	 * fails at the cast with ClassCastException.
	 */
	protected static IComponent getInstance(String className) throws Exception
	{
        Class<?> compClass = Class.forName(className);
        return (IComponent) compClass.newInstance();
	}
	

}
