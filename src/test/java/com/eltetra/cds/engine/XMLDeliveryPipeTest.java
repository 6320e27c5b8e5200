package com.eltetra.cds.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltetra.TestSupport;
import com.eltetra.cds.engine.cache.FilterCacheManager;
import com.eltetra.util.ConfigContainer;
import com.puck.saxfilter.filters.AbstractParser;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * The XML pipe as the delivery engine hands it out, with the parameters the sync tasks give it.
 * WCURLLocationParser needs the task classes, which need the Harp client; until it is in the build
 * the pipeline starts with CachedDocumentParser, which reads the document from the filter cache as
 * WCURLLocationParser does for a cached URL.
 */
public class XMLDeliveryPipeTest {

	public static class CachedDocumentParser extends AbstractParser {
		@Override
		protected InputSource getInputSource() {
			return new InputSource(new StringReader((String) FilterCacheManager.get((String) params.get("urlLocation"))));
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final DeliveryEngine engine = new DeliveryEngine();
	private final List<String> resolved = new ArrayList<String>();
	private File outputFile;

	@Before
	public void setUp() {
		engine.initialize();
		ConfigContainer.getInstance().elementsToNotResolve = "".split(",");
		outputFile = new File(tmp.getRoot(), "export/topics/a.xml");
		outputFile.getParentFile().mkdirs();
	}

	@After
	public void tearDown() {
		engine.cleanup();
	}

	private void run(String document) throws Exception {
		FilterCacheManager.put("http://wc/a.xml", document);
		IDeliveryPipeline pipe = engine.getXMLPipeline("filterchain:/CachedDocument2SerializerPipe.xml");
		pipe.addParameter("repository", "Windchill");
		pipe.addParameter("fileReferenceAttributes", "href".split(","));
		pipe.addParameter("elementsToNotResolve", "".split(","));
		pipe.addParameter("referenceResolver", (ReferenceResolver) (ref, fromPLM) -> {
			resolved.add(ref + " " + fromPLM);
			return new File(tmp.getRoot(), "export/img/b.xml").getPath();
		});
		pipe.addParameter("outputFile", outputFile.getPath());
		pipe.addParameter("urlLocation", "http://wc/a.xml");
		pipe.addParameter("baseFileName", outputFile.getPath());
		pipe.addParameter("standalone", "no");
		pipe.run();
	}

	@Test
	public void rewritesWcReferencesAndKeepsTheDoctype() throws Exception {
		run("<?xml version=\"1.0\"?>\n<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">\n"
				+ "<topic id=\"a\"><p><xref href=\"x-wc://file=b.xml#t1\"/><xref href=\"http://x\"/></p></topic>");

		String out = TestSupport.read(outputFile);
		assertTrue(out, out.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"));
		assertTrue(out, out.contains("<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">"));
		assertTrue(out, out.contains("<xref href=\"../img/b.xml#t1\"/><xref href=\"http://x\"/>"));
		assertEquals(List.of("x-wc://file=b.xml#t1 true"), resolved);
	}

	@Test
	public void malformedDocumentFailsWithTheParseError() throws Exception {
		try {
			run("<topic>\n<p></topic>");
			fail("no parse error");
		} catch (SAXParseException e) {
			assertEquals(2, e.getLineNumber());
		}
	}
}
