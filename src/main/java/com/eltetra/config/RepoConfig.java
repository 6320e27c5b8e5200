/*
 * Loads repo-config.xml through XMLConfig and finds Repository elements by their name and type
 * attributes, wrapping the match in WCConfig, TDConfig or EmailConfig. Each lookup scans the
 * Repository elements in document order and returns the first match, or null when none matches.
 */
package com.eltetra.config;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RepoConfig extends XMLConfig{
	
	public RepoConfig(String xmlFilePath) throws Exception {
		super(xmlFilePath);
	}
	
	public RepoConfig(File file) throws Exception {
		super(file);
	}
	
	public WCConfig getWCRepository(String name) throws Exception{
		NodeList repoNodes = getNodesByName("Repository");
		for (int i=0;i<repoNodes.getLength();i++) {
			Node curNode = repoNodes.item(i);
			if (curNode.getNodeType() == Node.ELEMENT_NODE ){
				Element curElement = (Element) curNode;
				String curName = curElement.getAttribute("name");
				// The name is matched ignoring case, but the type attribute must match exactly,
				// case included. An element without a type attribute gives an empty string from
				// getAttribute and never matches.
				if (curName.equalsIgnoreCase(name) && curElement.getAttribute("type").equals("windchill")) {
					return new WCConfig(curElement);
				}
			}
		}
		return null;
	}
	
	public TDConfig getTDRepository(String name) throws Exception{
		NodeList repoNodes = getNodesByName("Repository");
		for (int i=0;i<repoNodes.getLength();i++) {
			Node curNode = repoNodes.item(i);
			if (curNode.getNodeType() == Node.ELEMENT_NODE ){
				Element curElement = (Element) curNode;
				String curName = curElement.getAttribute("name");
				if (curName.equalsIgnoreCase(name) && curElement.getAttribute("type").equals("titania-delivery")) {
					return new TDConfig(curElement);
				}
			}
		}
		return null;
	}
	
	public EmailConfig getMailerRepository() throws Exception{
		NodeList repoNodes = getNodesByName("Repository");
		for (int i=0;i<repoNodes.getLength();i++) {
			Node curNode = repoNodes.item(i);
			if (curNode.getNodeType() == Node.ELEMENT_NODE ){
				Element curElement = (Element) curNode;
				String curName = curElement.getAttribute("name");
				// The mailer entry is found by the fixed name Mailer, in any letter case, so this
				// lookup takes no name parameter.
				if (curName.equalsIgnoreCase("Mailer") && curElement.getAttribute("type").equals("MailService")) {
					return new EmailConfig(curElement);
				}
			}
		}
		return null;
	}
}
