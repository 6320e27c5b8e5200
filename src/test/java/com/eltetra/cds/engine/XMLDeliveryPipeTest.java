/*
 * Tests the XML delivery pipe that DeliveryEngine hands out by name, plus two helpers the pipe
 * relies on. run stores the document in FilterCacheManager under a fixed URL and gives the pipe
 * the same parameters each time. Among them is a resolver that records each call and points every
 * reference at target under the temporary folder. run then runs the pipe into outputFile, and each
 * test reads that file or the resolver's record.
 */
package com.eltetra.cds.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltetra.TestSupport;
import com.eltetra.cds.engine.cache.FilterCacheManager;
import com.eltetra.cds.engine.filters.MissingReferencesTransformer;
import com.eltetra.cds.engine.filters.WCURLParseException;
import com.eltetra.css.engine.task.FolderSyncTask;
import com.eltetra.util.ConfigContainer;
import com.eltetra.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The default XML pipe as the delivery engine hands it out, with the parameters FolderSyncTask
 * gives it; the document comes from the filter cache, as WCURLLocationParser reads a cached URL.
 */
public class XMLDeliveryPipeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final DeliveryEngine engine = new DeliveryEngine();
	private final List<String> resolved = new ArrayList<String>();
	private File outputFile;
	/**
	 * A test may replace target before calling run; the resolver reads the field when it is
	 * called, so the new value takes effect.
	 */
	private String target = "export/img/b.xml";

	@Before
	public void setUp() {
		engine.initialize();
		// Splitting the empty string gives a one-element array holding "", so no real element name
		// is excluded from resolving.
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
		FolderSyncTask task = new FolderSyncTask();
		task.urlLocation = "http://wc/a.xml";
		IDeliveryPipeline pipe = engine.getXMLPipeline("filterchain:/WCURLLocation2SerializerPipe.xml");
		pipe.addParameter("repository", "Windchill");
		pipe.addParameter("fileReferenceAttributes", "href".split(","));
		pipe.addParameter("elementsToNotResolve", "".split(","));
		pipe.addParameter("referenceResolver", (ReferenceResolver) (ref, fromPLM) -> {
			resolved.add(ref + " " + fromPLM);
			return new File(tmp.getRoot(), target).getPath();
		});
		pipe.addParameter("outputFile", outputFile.getPath());
		pipe.addParameter("urlLocation", task);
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
		// With the output at export/topics/a.xml and the target at export/img/b.xml, the href
		// becomes the relative "../img/b.xml" and keeps its "#t1" fragment. The http link passes
		// through unchanged and never reaches the resolver.
		assertTrue(out, out.contains("<xref href=\"../img/b.xml#t1\"/><xref href=\"http://x\"/>"));
		assertEquals(List.of("x-wc://file=b.xml#t1 true"), resolved);
	}

	@Test
	public void referenceIntoASiblingFolderWhoseNameBeginsWithTheTopicsFolderNameStepsUp() throws Exception {
		// The sibling folder "topics2" begins with the output folder's name "topics", yet the href
		// must still step up one level to "../topics2/b.xml".
		target = "export/topics2/b.xml";
		run("<topic id=\"a\"><xref href=\"x-wc://file=b.xml\"/></topic>");
		String out = TestSupport.read(outputFile);
		assertTrue(out, out.contains("<xref href=\"../topics2/b.xml\"/>"));
	}

	@Test
	public void aFileNotWrittenYetIsNotCompleteAndIsNotCreated() {
		File missing = new File(tmp.getRoot(), "export/topics/b.xml");
		assertFalse(FileUtils.isCompletelyWritten(missing));
		assertFalse(missing.exists());
	}

	@Test
	public void eachMissingReferenceIsListedOnce() throws Exception {
		ArrayList<String> unresolved = new ArrayList<String>();
		MissingReferencesTransformer filter = new MissingReferencesTransformer();
		// The resolver returns "" for any reference containing "gone", and that counts as
		// unresolved. The third element has no href attribute, so it must add nothing.
		filter.init("missing", Map.of("referenceResolver", (ReferenceResolver) (ref, fromPLM) -> ref.contains("gone") ? "" : "b.xml",
				"fileReferenceAttributes", new String[] { "href" }, "unresolvedReferences", unresolved));
		for (String href : new String[] { "x-wc://file=gone.xml", "x-wc://file=b.xml", null }) {
			AttributesImpl atts = new AttributesImpl();
			if (href != null) {
				atts.addAttribute("", "href", "href", "CDATA", href);
			}
			filter.startElement("", "xref", "xref", atts);
		}
		assertEquals(List.of("x-wc://file=gone.xml"), unresolved);
	}

	@Test
	public void malformedDocumentFailsWithItsUrlAndContent() throws Exception {
		try {
			// The <p> is never closed, so parsing fails, and the exception must carry the cached
			// URL and the raw text unchanged.
			run("<topic>\n<p></topic>");
			fail("no parse error");
		} catch (WCURLParseException e) {
			assertEquals("http://wc/a.xml", e.getUrl());
			assertEquals("<topic>\n<p></topic>", e.getContent());
		}
	}
}
