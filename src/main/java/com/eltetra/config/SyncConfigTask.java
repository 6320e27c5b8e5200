/*
 * Wraps one Task element and exposes its type attribute, its named params, the collection it uses,
 * and its source-to-target mappings. getMappings builds a fresh map from all Mapping descendants
 * on each call.
 */
package com.eltetra.config;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncConfigTask {
	
	private static Log log = LogFactory.getLog(SyncConfigTask.class);
    
	private Element syncElement;

	public SyncConfigTask(Element syncElement) throws Exception {
		this.syncElement = syncElement;
	}
	
	public String getType() {
		return syncElement.getAttribute("type");
	}
	
	public String getParamValue(String paramName) {
		return XMLConfig.getParamValue(paramName, syncElement);
	}
	
	public HashMap<String,String> getMappings() {
		NodeList mappingNodes = syncElement.getElementsByTagName("Mapping");
		HashMap<String,String> mappings = new HashMap<String,String>();
		for (int i=0;i<mappingNodes.getLength();i++) {
			Node curNode = mappingNodes.item(i);
			if (curNode.getNodeType() == Node.ELEMENT_NODE ){
				Element curElement = (Element) curNode;
				// Both attributes must be present, but an empty value still counts. When two
				// mappings share a source, the later one wins, because put replaces the earlier
				// value.
				if (curElement.hasAttribute("source") && curElement.hasAttribute("target")){
					mappings.put(curElement.getAttribute("source"), curElement.getAttribute("target"));
				}
				else {
					// The skipped mapping is logged with whichever attribute exists; a missing
					// attribute shows as empty text.
					log.warn("No source and target attributes forund for mapping(" + curElement.getAttribute("source") + "-" + curElement.getAttribute("target") +")");
				}
			}
		}
		return mappings;
	}
	
	public String getCollectionName(){
		return XMLConfig.getParamValue("collection", this.syncElement);
	}
}
