/*
 * Loads sync-config.xml through XMLConfig and finds Task or Collection elements by their name
 * attribute. The first case-insensitive match is wrapped in SyncConfigTask or
 * SyncConfigCollection. A lookup with no match returns null, so callers must check for it.
 */
package com.eltetra.config;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncConfig extends XMLConfig{
	
	public SyncConfig(String xmlFilePath) throws Exception {
		super(xmlFilePath);
	}
	
	public SyncConfig(File file) throws Exception {
		super(file);
	}
	
	public SyncConfigTask getTask(String name) throws Exception{
		NodeList taskNodes = getNodesByName("Task");
		for (int i=0;i<taskNodes.getLength();i++) {
			Node curNode = taskNodes.item(i);
			if (curNode.getNodeType() == Node.ELEMENT_NODE ){
				Element curElement = (Element) curNode;
				String curName = curElement.getAttribute("name");
				// Duplicate names are not detected, so a later element with the same name in any
				// letter case is never returned. A null name matches nothing.
				if (curName.equalsIgnoreCase(name)) {
					return new SyncConfigTask(curElement);
				}
			}
		}
		return null;
	}
	
	public SyncConfigCollection getCollection(String name) throws Exception{
		NodeList collectionNodes = getNodesByName("Collection");
		for (int i=0;i<collectionNodes.getLength();i++) {
			Node curNode = collectionNodes.item(i);
			if (curNode.getNodeType() == Node.ELEMENT_NODE ){
				Element curElement = (Element) curNode;
				String curName = curElement.getAttribute("name");
				if (curName.equalsIgnoreCase(name)) {
					return new SyncConfigCollection(curElement);
				}
			}
		}
		return null;
	}
}
