/*
 * Resolves component settings from one XML document, sync-config.xml in the resource folder, kept
 * in static state shared by every caller. Each configured element (Task, TaskHook, Repository,
 * Collection, Filter) names a type, and the definition element with that type (TaskDef,
 * TaskHookDef and so on) supplies the Java class name and default Param values. Parameter lookups
 * take the definition's Params first and put the instance element's Params on top, so instance
 * values override defaults. load must run before any lookup, because every search starts from the
 * parsed document's root.
 */
package com.eltetra.css.engine;

import com.eltetra.util.DOMUtils;
import com.eltetra.util.StringUtils;
import com.eltetra.util.XPathUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Configuration 
{
		
	/**
	 * Null until load succeeds, then parsed once and reused.
	 */
	private static Document configDoc;
	private static String workingFolder;
	private static String resourceFolder;
	
	
	/**
	 * The folder fields are set before the file check, so a call that throws for a missing file
	 * still changes them. The document is parsed only while configDoc is null, so later calls
	 * reuse the first parsed document even when resourceFolder differs.
	 */
	public static void load(String workingFolder, String resourceFolder) throws Exception {
		Configuration.workingFolder = workingFolder;
		Configuration.resourceFolder = resourceFolder;
		
		String configFilePath = FilenameUtils.concat(resourceFolder, "sync-config.xml");
		File configFile = new File(configFilePath);
		if (!configFile.exists()) {
			throw new Exception("Configuration file not found: " + configFilePath);
		}
		
		if (Configuration.configDoc == null) {
			Configuration.configDoc = DOMUtils.convert(configFile);
		}
	}
	
	
	

	/**
	 * getElementsByTagName matches TaskHook elements at any depth under the Task, in document
	 * order. A hook with no event attribute adds an empty string, because DOM getAttribute returns
	 * "" for absent attributes.
	 */
	public static Collection<String> getTaskHookEventNames(String taskName) throws Exception
	{
		Element taskEle = getTaskforTaskName(taskName);
		NodeList taskHooksList = taskEle.getElementsByTagName("TaskHook");
		ArrayList<String> eventNames = new ArrayList<String>();
		for(int i=0; i<taskHooksList.getLength(); i++) {
			Element taskHookEle = (Element) taskHooksList.item(i);
			String eventName = taskHookEle.getAttribute("event");
			eventNames.add(eventName);
		}
		return eventNames;
	}
	
	
	public static String getTaskHookClass(String taskName, String eventName) throws Exception
	{
		Element taskHookDef = getDefinitionForTaskHook(taskName, eventName);
		String className = taskHookDef.getAttribute("class");
		return className;
	}
	

	/**
	 * Example: TaskHookDef Params a=1 and b=2, plus TaskHook Param b=5, give a=1 and b=5.
	 */
	public static Properties getTaskHookParams(String taskName, String eventName) throws Exception
	{
		// Overrides defined at the TaskHook level
		Element taskHookEle = getTaskHook(taskName, eventName);
		Properties taskHookParams = getParameters(taskHookEle);
		
		// Defaults defined at the TaskHookDef level
		Element taskHookDefEle = getDefinitionForTaskHook(taskName, eventName);
		Properties params = getParameters(taskHookDefEle);
		params.putAll(taskHookParams);
		return params;
		
	}
	
	
	public static String getTaskClass(String taskName) throws Exception
	{
		Element taskDef = getDefinitionForTaskName(taskName);
		String taskClass = taskDef.getAttribute("class");
		return taskClass;
	}
	
	
	/**
	 * Uses the same merge as for hooks. The TaskDef matching the Task's type gives the defaults,
	 * and the Task's own Params override them.
	 */
	public static Properties getTaskParams(String taskName) throws Exception
	{
		Element taskEle = getTaskforTaskName(taskName);
		Properties taskParams = getParameters(taskEle);
		Element taskDefEle = getDefinitionForTask(taskEle);
		Properties params = getParameters(taskDefEle);
		params.putAll(taskParams);
		return params;
	}

	public static String getRepoClass(String repoName) throws Exception
	{
		Element def = getDefinitionForRepoName(repoName);
		String className = def.getAttribute("class");
		return className;
	}
	
	public static Properties getRepoParams(String repoName) throws Exception
	{
		Element repoEle = getRepoForRepoName(repoName);
		Properties repoParams = getParameters(repoEle);
		Element repoDefEle = getDefinitionForRepo(repoEle);
		Properties params = getParameters(repoDefEle);
		params.putAll(repoParams);
		return params;
		
	}
	
	/**
	 * The names follow document order and include Filter elements nested at any depth under the
	 * Collection.
	 */
	public static Collection<String> getCollectionFilterNames(String collectionName) throws Exception
	{
		ArrayList<String> filterNames = new ArrayList<String>();
		Element colEle = getCollectionForCollectionName(collectionName);
		NodeList filterList = colEle.getElementsByTagName("Filter");
		for(int i=0; i<filterList.getLength(); i++) {
			Element filterEle = (Element) filterList.item(i);
			String filterName = filterEle.getAttribute("name");
			filterNames.add(filterName);
		}
		return filterNames;
	}
	
	public static String getFilterClass(String collectionName, String filterName) throws Exception
	{
		Element def = getDefinitionForFilterName(collectionName, filterName);
		String className = def.getAttribute("class");
		return className;
	}

	public static Properties getFilterParams(String collectionName, String filterName) throws Exception
	{
		Element filterEle = getFilterForFilterName(collectionName, filterName);
		Properties filterParams = getParameters(filterEle);
		Element filterDefEle = getDefinitionForFilter(filterEle);
		Properties params = getParameters(filterDefEle);
		params.putAll(filterParams);
		return params;
		
	}
	
	
	public static String getCollectionClass(String collectionName ) throws Exception
	{
		Element def = getDefinitionForCollectionName(collectionName);
		String className = def.getAttribute("class");
		return className;
	}

	public static Properties getCollectionParams(String collectionName) throws Exception
	{
		Element colEle = getCollectionForCollectionName(collectionName);
		Properties colParams = getParameters(colEle);
		Element colDefEle = getDefinitionForCollection(colEle);
		Properties params = getParameters(colDefEle);
		params.putAll(colParams);
		return params;
		
	}
	
	
	/**
	 * The relative path Param selects only the direct Param children of parentNode. When a name
	 * repeats, the last value is kept, and absent attributes become empty strings. Returns an
	 * empty Properties when there are no Param children.
	 */
	private static Properties getParameters(Element parentNode) throws Exception
	{
		Properties params = new Properties();
	    String xPath = "Param";
	    NodeList paramsList = XPathUtils.selectNodes(xPath, parentNode);
	    for(int i=0; i<paramsList.getLength(); i++) {
	    	Element paramEle = (Element) paramsList.item(i);
	        String paramName = paramEle.getAttribute("name");
	        String value = paramEle.getAttribute("value");
	        params.setProperty(paramName, value);
	    }
		return params;
	}

	
	

	
	private static Element getDefinitionForTask(Element taskEle) throws Exception 
	{
		String taskType = taskEle.getAttribute("type");
		Element taskDef = getDefinitionForTaskType(taskType);
		return taskDef;
	}
	
	
	/**
	 * Gives the same result as getDefinitionForTask once the Task element has been found by name.
	 */
	private static Element getDefinitionForTaskName(String taskName) throws Exception
	{
		Element taskEle = getTaskforTaskName(taskName);
		String taskType = taskEle.getAttribute("type");
		Element taskDef = getDefinitionForTaskType(taskType);
		return taskDef;
	}
	
	/**
	 * Searches only the direct TaskHook children of the Task, unlike getTaskHookEventNames. The
	 * event value goes through StringUtils.singleQuote to form the predicate literal.
	 */
	private static Element getTaskHook(String taskName, String event) throws Exception
	{
		Element taskEle = getTaskforTaskName(taskName);
		String xPath = "TaskHook[@event=" + StringUtils.singleQuote(event) + "]";
		Element taskHookNode = (Element) XPathUtils.selectSingleNode(xPath, taskEle);
		if (taskHookNode == null) {
			throw new Exception("Unable to find configuration for Task Hook " + taskName + "/" + event);
		}
		else {
			return taskHookNode;
		}
	}
	
	private static Element getDefinitionForTaskHook(String taskName, String event ) throws Exception
	{
		Element taskHookEle = getTaskHook(taskName, event);
		String taskHookType = taskHookEle.getAttribute("type");
		Element taskHookDef = getDefinitionForTaskHookType(taskHookType);
		return taskHookDef;
	}
	
	
	/**
	 * The // path searches the whole document, so a Task may sit anywhere below the root. A
	 * missing Task throws instead of returning null.
	 */
	private static Element getTaskforTaskName(String taskName) throws Exception 
	{
		Node root = configDoc.getDocumentElement();
		String xPath = "//Task[@name='" + taskName + "']";
		Node taskNode = XPathUtils.selectSingleNode(xPath,  root);
		if (taskNode == null) {
			throw new Exception("Unable to find configuration for Task " + taskName);
		}
		else {
			return (Element) taskNode;
		}
	}
	
	
	/**
	 * Finds definitions by type anywhere in the document. A missing definition throws with the
	 * type in the message, which also happens when the Task has no type attribute and the type is
	 * therefore "".
	 */
	private static Element getDefinitionForTaskType(String taskType) throws Exception 
	{
		Node root = configDoc.getDocumentElement();
		String xPath = "//TaskDef[@type='" + taskType + "']";
		Node taskNode = XPathUtils.selectSingleNode(xPath,  root);
		if (taskNode == null) {
			throw new Exception("Unable to find configuration for TaskDef " + taskType);
		}
		else {
			return (Element) taskNode;
		}
	}
	
	private static Element getDefinitionForTaskHookType(String taskHookType) throws Exception
	{
		Node root = configDoc.getDocumentElement();
		String xPath = "//TaskHookDef[@type='" + taskHookType + "']";
		Node taskHookDefNode = XPathUtils.selectSingleNode(xPath,  root);
		if (taskHookDefNode == null) {
			throw new Exception("Unable to find configuration for TaskHookDef " + taskHookType);
		}
		else {
			return (Element) taskHookDefNode;
		}
	}

	
	private static Element getDefinitionForRepo(Element repoEle) throws Exception 
	{
		String type = repoEle.getAttribute("type");
		Element typeDef = getDefinitionForRepoType(type);
		return typeDef;
	}
	
	
	private static Element getDefinitionForRepoName(String name) throws Exception
	{
		Element repoEle = getRepoForRepoName(name);
		String type = repoEle.getAttribute("type");
		Element typeDef = getDefinitionForRepoType(type);
		return typeDef;
	}
	
	
	/**
	 * Follows the same pattern as the Task lookup: a whole-document search by name attribute,
	 * throwing when nothing matches.
	 */
	private static Element getRepoForRepoName(String name) throws Exception 
	{
		Node root = configDoc.getDocumentElement();
		String xPath = "//Repository[@name='" + name + "']";
		Node repoNode = XPathUtils.selectSingleNode(xPath,  root);
		if (repoNode == null) {
			throw new Exception("Unable to find configuration for Repository" + name);
		}
		else {
			return (Element) repoNode;
		}
	}
	
	private static Element getDefinitionForRepoType(String type) throws Exception 
	{
		Node root = configDoc.getDocumentElement();
		String xPath = "//RepositoryDef[@type='" + type + "']";
		Node repoDefNode = XPathUtils.selectSingleNode(xPath,  root);
		if (repoDefNode == null) {
			throw new Exception("Unable to find configuration for RepositoryDef " + type);
		}
		else {
			return (Element) repoDefNode;
		}
	}
	
	
	
	private static Element getDefinitionForCollection(Element colEle) throws Exception 
	{
		String type = colEle.getAttribute("type");
		Element typeDef = getDefinitionForCollectionType(type);
		return typeDef;
	}
	
	
	private static Element getDefinitionForCollectionName(String name) throws Exception
	{
		Element colEle = getCollectionForCollectionName(name);
		String type = colEle.getAttribute("type");
		Element typeDef = getDefinitionForCollectionType(type);
		return typeDef;
	}
	
	
	private static Element getDefinitionForFilterName(String collectionName, String filterName) throws Exception
	{
		Element filterEle = getFilterForFilterName(collectionName, filterName);
		String type = filterEle.getAttribute("type");
		Element typeDef = getDefinitionForFilterType(type);
		return typeDef;
	}
	
	
	private static Element getCollectionForCollectionName(String name) throws Exception 
	{
		Node root = configDoc.getDocumentElement();
		String xPath = "//Collection[@name='" + name + "']";
		Node colNode = XPathUtils.selectSingleNode(xPath,  root);
		if (colNode == null) {
			throw new Exception("Unable to find configuration for Collection " + name);
		}
		else {
			return (Element) colNode;
		}
	}
	
	private static Element getDefinitionForCollectionType(String type) throws Exception 
	{
		Node root = configDoc.getDocumentElement();
		String xPath = "//CollectionDef[@type='" + type + "']";
		Node colDefNode = XPathUtils.selectSingleNode(xPath,  root);
		if (colDefNode == null) {
			throw new Exception("Unable to find configuration for CollectionDef " + type);
		}
		else {
			return (Element) colDefNode;
		}
	}
	
	
	
	private static Element getDefinitionForFilter(Element filterEle) throws Exception 
	{
		String type = filterEle.getAttribute("type");
		Element typeDef = getDefinitionForFilterType(type);
		return typeDef;
	}
	
	
	private static Element getFilterForFilterName(String collectionName, String filterName) throws Exception 
	{
		Node root = configDoc.getDocumentElement();
		// The Filter must be a direct child of the named Collection. A Filter with the same name
		// under a different Collection is not matched.
		String xPath = "//Collection[@name='" + collectionName + "']/Filter[@name='" + filterName + "']";
		Node filterNode = XPathUtils.selectSingleNode(xPath,  root);
		if (filterNode == null) {
			throw new Exception("Unable to find configuration for Filter " + filterName + " in Collection " + collectionName);
		}
		else {
			return (Element) filterNode;
		}
	}
	
	private static Element getDefinitionForFilterType(String type) throws Exception 
	{
		Node root = configDoc.getDocumentElement();
		String xPath = "//FilterDef[@type='" + type + "']";
		Node filterDefNode = XPathUtils.selectSingleNode(xPath,  root);
		if (filterDefNode == null) {
			throw new Exception("Unable to find configuration for FilterDef " + type);
		}
		else {
			return (Element) filterDefNode;
		}
	}
	

	/**
	 * Null until load is called.
	 */
	public static String getWorkingFolder() {
		return workingFolder;
	}
	
	public static String getResourceFolder() {
		return resourceFolder;
	}

	public static void setResourceFolder(String resourceFolder) {
		Configuration.resourceFolder = resourceFolder;
	}
	
	/**
	 * Returns null, rather than throwing, when the Task has no MetadataMappings child element; a
	 * missing Task still throws.
	 */
	public static Element getTaskMetadataMapping(String taskName) throws Exception 
	{
		Element taskEle = getTaskforTaskName(taskName);	
		Element mappingNode = DOMUtils.getFirstChildElementByTagName(taskEle, "MetadataMappings");
		return mappingNode;
	}
	
	public static boolean hasTaskMetadataMapping(String taskName) throws Exception 
	{
		Element mappingNode = getTaskMetadataMapping(taskName);
		return (mappingNode != null);
	}

	/**
	 * defName is the tag of the definition element, such as the value a component returns from
	 * getComponentDefName. The class comes from the definition whose type equals the element's
	 * type attribute.
	 */
	public static String getComponentClassName(Element configEle, String defName) throws Exception 
	{
		String typeName = configEle.getAttribute("type");
		Element defEle = getDefinition(defName, typeName);
		String className = defEle.getAttribute("class");
		return className;
	}

	/**
	 * General form of the per-kind merges for any definition tag: the definition's Params come
	 * first and the element's own Params override them.
	 */
	public static Properties getParameters(Element configEle, String defName) throws Exception 
	{
		Properties taskParams = Configuration.getParameters(configEle);
		String typeName = configEle.getAttribute("type");
		Element defEle = getDefinition(defName, typeName);
		Properties params = getParameters(defEle);
		params.putAll(taskParams);
		return params;
	}
	
	private static Element getDefinition(String defName, String type) throws Exception 
	{
		Node root = configDoc.getDocumentElement();
		String xPath = "//" + defName + "[@type='" + type + "']";
		Node defNode = XPathUtils.selectSingleNode(xPath,  root);
		if (defNode == null) {
			throw new Exception("Unable to find configuration for " + defName + " with type " + type);
		}
		else {
			return (Element) defNode;
		}
	}
	
}
