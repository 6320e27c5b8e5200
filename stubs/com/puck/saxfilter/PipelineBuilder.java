// Stands in for the SAX filter pipeline library; holds only what the project calls.
package com.puck.saxfilter;

import com.puck.saxfilter.filters.AbstractParser;
import com.puck.saxfilter.helpers.BaseFilterImpl;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;

/**
 * Runs a pipeline named "filterchain:/X.xml": the class-path resource /X.xml lists a parser and
 * the filters after it (<parser id=".." class=".."/><filter id=".." class=".."/>...). The stages
 * are created anew on every run, initialized in order with the shared parameter map, chained, and
 * the parsed document is serialised to the "outputFile" or "outputStream" parameter.
 */
public class PipelineBuilder {

	public void runPipeline(String pipelineName, Map<String, Object> params) throws Exception {
		String path = pipelineName.replaceFirst("^filterchain:", "");
		Document definition;
		try (InputStream in = PipelineBuilder.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new FilterInitializationException("Pipeline definition not found on the class path: " + path);
			}
			definition = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		Element parserDef = (Element) definition.getElementsByTagName("parser").item(0);
		if (parserDef == null) {
			throw new FilterInitializationException("Pipeline " + pipelineName + " names no parser");
		}
		AbstractParser parser = (AbstractParser) newStage(parserDef);
		parser.init(parserDef.getAttribute("id"), params);
		List<BaseFilterImpl> filters = new ArrayList<BaseFilterImpl>();
		NodeList filterDefs = definition.getElementsByTagName("filter");
		for (int i = 0; i < filterDefs.getLength(); i++) {
			Element filterDef = (Element) filterDefs.item(i);
			BaseFilterImpl filter = (BaseFilterImpl) newStage(filterDef);
			filter.init(filterDef.getAttribute("id"), params);
			filters.add(filter);
		}

		// The serialiser comes last: it reads what the other stages put in the map.
		TransformerHandler serialiser = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
		Transformer transformer = serialiser.getTransformer();
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		if (params.get("standalone") != null) {
			transformer.setOutputProperty(OutputKeys.STANDALONE, (String) params.get("standalone"));
		}
		OutputStream out;
		if (params.get("outputFile") != null) {
			out = new BufferedOutputStream(new FileOutputStream((String) params.get("outputFile")));
		} else if (params.get("outputStream") != null) {
			out = (OutputStream) params.get("outputStream");
		} else {
			throw new Exception("outputFile or outputStream must be specified.");
		}
		try {
			serialiser.setResult(new StreamResult(out));
			ContentHandler next = serialiser;
			for (int i = filters.size() - 1; i >= 0; i--) {
				filters.get(i).setContentHandler(next);
				next = filters.get(i);
			}
			parser.setContentHandler(next);
			parser.execute();
			out.flush();
		} finally {
			out.close();
		}
	}

	private Object newStage(Element stageDef) throws FilterInitializationException {
		String className = stageDef.getAttribute("class");
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new FilterInitializationException("Cannot create pipeline stage " + className, e);
		}
	}
}
