/*
 * Wraps an XML response text. The constructor parses it through DOMUtils.convert and caches the
 * z:row elements, which the row and attribute accessors then read by index.
 */
package com.eltetra.repo.sp;

import com.eltetra.util.DOMUtils;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OperationResponse {

	private String response;
	private Document responseDoc;
	private NodeList rows;

	public OperationResponse(String response) throws Exception {
		this.response = response;

		try {
			Document doc = DOMUtils.convert(response);
			responseDoc = doc;
			rows = responseDoc.getElementsByTagName("z:row");
		} catch (Exception ex) {
			// The new exception carries the raw response text as its message and no cause, so the
			// caller sees the text that failed to parse.
			throw new Exception(response);
		}

	}

	@Override
	public String toString() {
		return response;
	}

	public Document getResponseDocument() {
		return this.responseDoc;
	}

	public int getCount() {
		Element root = responseDoc.getDocumentElement();
		// attribute ItemCount="3"
		String sCnt = root.getAttribute("ItemCount");
		// A root without an ItemCount attribute makes parseInt throw NumberFormatException.
		return Integer.parseInt(sCnt);
	}

	public Element getRow(int i) {
		// Returns null when i is out of range, as NodeList.item does.
		return (Element) rows.item(i);
	}

	public String getAttrValue(String name, Element row) {
		return row.getAttribute(name);
	}

	public String[] getAttrNames() throws Exception {
		// Names come from the first row only. With no rows, item(0) is null and the next line
		// throws NullPointerException.
		Element rowNode = (Element) rows.item(0);
		NamedNodeMap attrNodes = rowNode.getAttributes();
		ArrayList<String> attrNameList = new ArrayList<String>();
		for (int i = 0; i < attrNodes.getLength(); i++) {
			Node attrNode = attrNodes.item(i);
			String attrName = attrNode.getNodeName();
			attrNameList.add(attrName);
		}
		return attrNameList.toArray(new String[attrNameList.size()]);
	}

}
