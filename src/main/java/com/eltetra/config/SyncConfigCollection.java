/*
 * Wraps one Collection element and reads its object type, its container name and type params, and
 * its filter. The filter is parsed once and kept in a field, so later calls return the same
 * CollectionFilter without rereading the element.
 */
package com.eltetra.config;

import java.util.logging.Logger;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncConfigCollection {
	private Element collectionElement;
	private CollectionFilter filter = null;
	

	public SyncConfigCollection(Element collectionElement) {
		this.collectionElement = collectionElement;
	}

	public String getObjectType() {
		return XMLConfig.getParamValue("objectType", collectionElement);
	}
	
	public CollectionFilter getFilter(Logger logger) throws Exception {
		if (filter != null) {
			return filter;
		}
		// getElementsByTagName searches all descendants, so a Filter nested below a direct child
		// is counted as well.
		NodeList filters = collectionElement.getElementsByTagName("Filter");
		if (filters.getLength() == 0) {
			logger.warning("No filters found.");
			// A null result is not cached, so this warning repeats on every call.
			return null;
		}
		else if (filters.getLength() > 1){
			logger.warning("Multiple filters found, only the first filter will be used.");
		}

		Node filterNode = filters.item(0);
		if (filterNode.getNodeType() == Node.ELEMENT_NODE ){
			Element filterElement = (Element) filterNode;
			String folder = XMLConfig.getParamValue("folder", filterElement);
			String state = XMLConfig.getParamValue("state", filterElement);
			filter = new CollectionFilter(folder, state);
			return filter;				
		}		
		return null;
	}
	
	public String getLibrary() {
		return XMLConfig.getParamValue("containerName", collectionElement);
	}
	
	public String getLibraryType() {
		return XMLConfig.getParamValue("containerType", collectionElement);
	}
}
