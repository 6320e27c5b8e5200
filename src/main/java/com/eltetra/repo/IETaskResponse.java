/*
 * Wraps an XML response, indexes its wc:INSTANCE elements and reads attribute values from them,
 * either as elements named after the attribute or as wc:Attribute elements carrying a NAME. The
 * response comes in as a parsed Document or as raw text to parse. ensureValidResponse turns an
 * "exception" element into a thrown Exception, and getCollection copies one named top-level child
 * into a response of its own.
 */
package com.eltetra.repo;

import com.eltetra.util.DOMUtils;
import com.eltetra.util.XPathUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IETaskResponse {
		
	private Log logger = LogFactory.getLog(this.getClass());
	
	private String url;
	/**
	 * Document
	 */
	private Document responseDoc;

	/**
	 * Instance list.
	 */
	private NodeList instanceList;
	
	public IETaskResponse(String url, Document response){
		this.url = url;
		this.responseDoc = response;
		// getElementsByTagName matches the qualified name "wc:INSTANCE" at any depth, so nested
		// instances are counted and indexed too.
		this.instanceList = responseDoc.getElementsByTagName("wc:INSTANCE");
	}
	
	public IETaskResponse(String url, String response) throws Exception{
		try {
			Document doc = DOMUtils.convert(response);
			this.url = url;
			this.responseDoc = doc;
			this.instanceList = responseDoc.getElementsByTagName("wc:INSTANCE");
		} catch (Exception e) {
			logger.error("Error Loading Response:" + e.getMessage());
			// rethrow with the raw response as the message
			throw new Exception(response);
		}
	}

	@Override
	public String toString() {
		try{
			String str = DOMUtils.convert(this.responseDoc);
			return str;
		}
		catch(Exception e){
			return e.getMessage();
		}
	}
	

	/**
	 * The pager treats a page whose count is below its page size as the last page.
	 */
	public int getCount(){
		return this.instanceList.getLength();
	}
	
	/**
	 * Reads from the first instance; with no instances, getInstanceNode(0) yields null and that
	 * null is passed on.
	 */
	public String getAttrValue(String attrName) throws Exception{
		Element instanceNode = getInstanceNode(0);
		return getAttrValue(attrName, instanceNode);
	}
	
	
	public int getAttrCount(String attrName, Element instanceNode){
		return instanceNode.getElementsByTagName(attrName).getLength();
	}
		
	/**
	 * Only non-empty texts are joined, so "a", "" and "b" give "a|||b", and no values give "". The
	 * identity check works because attrVal keeps the literal "" until the first non-empty text
	 * replaces it.
	 */
	public String getDelimitedAttrValue(String attrName, Element instanceNode){
		
		NodeList nodes = instanceNode.getElementsByTagName(attrName);
		String attrVal = "";
		Element attrEle = null;
		
		// join all non-empty attribute values with "|||"
		for(int i = 0; i < nodes.getLength(); i++){
			attrEle = (Element) nodes.item(i);
			if(attrEle != null){
				String nodeText = DOMUtils.getNodeText(attrEle);
				if(!StringUtils.isEmpty(nodeText)){
					if (attrVal == ""){
						attrVal = nodeText;
					} else {
						attrVal = attrVal + "|||" + nodeText;
					}
	
				}
			}
		}
		return attrVal;
	}
	
	
	
	
	/**
	 * Descendant elements with the attribute's tag name come first, and the first non-empty text
	 * wins. If all are empty or absent, a wc:Attribute child whose NAME matches is tried, and any
	 * XPath failure yields "".
	 */
	public String getAttrValue(String attrName, Element instanceNode) throws Exception{
		
		NodeList nodes = instanceNode.getElementsByTagName(attrName);
		String attrVal = "";
		Element attrEle = null;
		
		// return the first non-empty attribute value
		for(int i = 0; i < nodes.getLength(); i++){
			attrEle = (Element) nodes.item(i);
			if(attrEle != null){
				attrVal = DOMUtils.getNodeText(attrEle);
				if(!StringUtils.isEmpty(attrVal)){
					return attrVal;
				}
			}
		}
		
		//are we looking at a response file?
		try{
			// The name is quoted as an XPath literal so quotes in it cannot end the expression
			// early.
			attrEle = (Element) XPathUtils.selectSingleNode("wc:Attribute[@NAME=" + xpathLiteral(attrName) + "]", instanceNode);		
			
			if(attrEle == null){
				return "";
			} else {
				attrVal = DOMUtils.getNodeText(attrEle);
				return attrVal;
			}
		}catch(Exception e){
			return "";
		}		
	}
	
	/**
	 * Quotes a value as an XPath string literal.
	 * @param value The value.
	 * @return
	 */
	private static String xpathLiteral(String value) {
		if (!value.contains("'")) {
			return "'" + value + "'";
		}
		if (!value.contains("\"")) {
			return "\"" + value + "\"";
		}
		// With both quote kinds present, each single quote becomes its own double-quoted piece:
		// O'Brien "x" becomes concat('O',"'",'Brien "x"').
		return "concat('" + value.replace("'", "',\"'\",'") + "')";
	}
	
	public String[] getAttrNames() throws Exception {
		
		// Names come only from the direct element children of the first instance; text nodes are
		// skipped.
		NodeList list = responseDoc.getElementsByTagName("wc:INSTANCE");
		Element instanceNode = (Element) list.item(0);
		
		if (instanceNode == null){
			logger.warn("No wc:INSTANCE was returned.");	
			return new String[0];
		} else if (!instanceNode.hasChildNodes()) {
			logger.warn("No attributes were returned for this instance.");
			return new String[0];
		} 
		else {
			NodeList attrNodes = instanceNode.getChildNodes();
			ArrayList<String> attrNameList = new ArrayList<String>();			
			for(int i = 0; i < attrNodes.getLength(); i++){				
				Node attrNode = attrNodes.item(i);
				if (attrNode.getNodeType() == Node.ELEMENT_NODE) {
					String attrName = attrNode.getNodeName();
					// A wc:Attribute child contributes its NAME, and any other element contributes
					// its tag name.
					if(attrName.equals("wc:Attribute")){					
						Element attrEle = (Element)attrNode;					
						attrName = attrEle.getAttribute("NAME");
					}
					attrNameList.add(attrName);
				}
			}
			return attrNameList.toArray(new String[attrNameList.size()]);
		}
	}
	
	/**
	 * Get the specified INSTANCE node.
	 * @param index The index.
	 * @return
	 */
	public Element getInstanceNode(int index){
		// NodeList.item returns null when the index is out of range.
		Element instanceNode = (Element) instanceList.item(index);		
		return instanceNode;
	}

	/**
	 * Checks for exception and throws an Exception if it exists.
	 * @param nvps 
	 */
	public void ensureValidResponse(List<NameValuePair> nvps) throws Exception {
	
		// Only the first "exception" element in the document is checked; the thrown message ends
		// with the text of its first wc:MESSAGE.
		Element exception = DOMUtils.getFirstElementByTagName(responseDoc, "exception");
		if(exception == null) return; 

		Node exceptionMsg = DOMUtils.getFirstElementByTagName(exception, "wc:MESSAGE");

		// show the posted variables	
		String msg = "Error returned from URL: " + url + "\n";
		// The pager passes the parameters it posted, paging values included, so each name=value
		// pair gets its own line before the server message.
		for(NameValuePair kvp : nvps) {
			msg += kvp.getName() + "=" + kvp.getValue() + "\n";
		}
		
		msg += DOMUtils.getNodeText(exceptionMsg);
		
		throw new Exception(msg);
	}

	/**
	 * Checks for exception and throws an Exception if it exists.
	 * @throws Exception
	 */
	public void ensureValidResponse() throws Exception{
	
		Element exception = DOMUtils.getFirstElementByTagName(responseDoc, "exception");
		if(exception == null) return; 

		Node exceptionMsg = DOMUtils.getFirstElementByTagName(exception, "wc:MESSAGE");

		String msg = "Error returned from URL: " + url + "\n";
		msg += DOMUtils.getNodeText(exceptionMsg);
		
		throw new Exception(msg);
	}
	
	public Document getDocument() {
		return this.responseDoc;
	}
	
	/**
	 * Returns a response document containing only the first "collection" with the specified name.
	 * @param name The collection name
	 * @return
	 * @throws Exception 
	 */
	public IETaskResponse getCollection(String name) throws Exception {
		// Only the root's direct element children are checked; getAttribute gives "" for a missing
		// NAME, so the name "" matches unnamed children.
		NodeList list = responseDoc.getDocumentElement().getChildNodes();
		for(int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element collection = (Element) list.item(i); 
				String colName = collection.getAttribute("NAME");
				if(colName.equals(name)) {
					// this is the collection we want

					// create a new document and add it under the root node
					Document colDoc = DOMUtils.newDocument();
					// A deep import copies the whole subtree, so the new response's instances are
					// only those within this collection.
					Node newColNode = colDoc.importNode(collection, true);
					colDoc.appendChild(newColNode);

					IETaskResponse response = new IETaskResponse(this.url, colDoc);
					return response;	
				}
			}
		}
		
		// null when no child has the name.
		return null;
	}
	
}
