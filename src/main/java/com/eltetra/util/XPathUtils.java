package com.eltetra.util;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPathUtils {
	/**
	 * Selects a nodelist for an xpath expression
	 *
	 * @param ctx
	 *            The context for the expression to run in
	 * @param xPath
	 *            The XPath expression
	 * @return The selected nodelist.
	 *
	 */
	public static NodeList selectNodes(String xPath, Node ctx) throws Exception {
		// A new factory on each call keeps these static methods independent of shared XPath state.
		XPath xpath = XPathFactory.newInstance().newXPath();
		return (NodeList) xpath.evaluate(xPath, ctx, XPathConstants.NODESET);
        }

	/**
	 * Selects a single node for an xpath expression
	 *
	 * @param ctx
	 *            The context for the expression to run in
	 * @param xPath
	 *            The XPath expression
	 * @return The selected node.
	 *
	 */
	public static Node selectSingleNode(String xPath, Node ctx) throws Exception {
		XPath xpath = XPathFactory.newInstance().newXPath();
		// Returns the first matching node in document order, or null when nothing matches.
		return (Node) xpath.evaluate(xPath, ctx, XPathConstants.NODE);
        }

	/**
	 * Determines if an xpath selection has any results
	 *
	 * @param ctx
	 *            The context for the expression to run in
	 * @param xPath
	 *            The XPath expression
	 * @return true if at least one node is selected.
	 *
	 */
	public static boolean nodesExist(String xPath, Node ctx) throws Exception {
		// Evaluates the full node set even though only non-emptiness is needed.
		NodeList results = selectNodes(xPath, ctx);
		if (results.getLength() > 0) {
			return true;
		} 
		return false;
	}
}
