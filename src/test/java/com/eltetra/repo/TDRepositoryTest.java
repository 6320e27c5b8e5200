package com.eltetra.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltetra.TDApi;
import com.eltetra.TestSupport;
import com.eltetra.TitaniaObject;
import com.eltetra.css.engine.Configuration;
import com.eltetra.css.engine.hook.CommandLineHook;
import com.eltetra.css.engine.meta.WC2TDMetadataMapping;

import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.InputSource;

import standin.TDServer;

public class TDRepositoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TDServer td;
	private TDApi api = new TDApi();

	@Before
	public void startTD() throws Exception {
		td = TDServer.start(TestSupport.freePort(), "admin", "secret");
		api.logon(td.url(), "admin", "secret");
	}

	@After
	public void stopTD() {
		td.stop();
	}

	@Test
	public void syncFolderUploadsNewAndChangedFilesWithTheMappedMetadata() throws Exception {
		WC2TDMetadataMapping mapping = configureMapping();
		TDRepository repo = new TDRepository();
		repo.addParameter("url", td.url());
		repo.addParameter("username", "admin");
		repo.addParameter("password", "secret");
		repo.addParameter("projectKey", "P1");
		repo.addParameter("projectFolder", "books");
		repo.connect();
		File dir = tmp.newFolder("export");
		TestSupport.write(new File(dir, "a.xml"), "<a/>");
		File props = TestSupport.write(new File(dir, "a.properties"), properties("D-1"));
		File b = TestSupport.write(new File(dir, "sub/b.xml"), "<b/>");

		repo.syncFolder(dir, false);

		assertEquals("/books/a.xml", search("(docno_md:\"D-1\")").get(0).getPropertyVal("path"));
		assertTrue(api.versionExistsInTitania("P1", "/books/sub/b.xml", b));
		assertEquals(0, search("(extension_md:properties)").size());

		// a.xml is unchanged, so its new metadata is not sent; b.xml changed and c.xml is new.
		TestSupport.write(props, properties("D-2"));
		TestSupport.write(b, "<b>changed</b>");
		File c = TestSupport.write(new File(dir, "c.xml"), "<c/>");
		repo.syncFolder(dir, false);

		assertEquals(1, search("(docno_md:\"D-1\")").size());
		assertEquals(0, search("(docno_md:\"D-2\")").size());
		assertTrue(api.versionExistsInTitania("P1", "/books/sub/b.xml", b));
		assertTrue(api.versionExistsInTitania("P1", "/books/c.xml", c));
		mapping.cleanup();
	}

	private List<TitaniaObject> search(String term) {
		return TDApi.getTitaniaObjects(api.executeSearch(term, "20", "0"));
	}

	private static String properties(String number) {
		return "<Properties><Property name=\"number\"><Value>" + number + "</Value></Property></Properties>";
	}

	/** Configured on this thread, as a WC2TD task configures its mapping before syncing. */
	private WC2TDMetadataMapping configureMapping() throws Exception {
		File resources = tmp.newFolder("resources");
		TestSupport.write(new File(resources, "sync-config.xml"), "<SyncConfig><MetadataMappingDef type=\"WC2TD\" class=\""
				+ WC2TDMetadataMapping.class.getName() + "\"/></SyncConfig>");
		// Configuration keeps the first document it loads; another test may have loaded one.
		Field configDoc = Configuration.class.getDeclaredField("configDoc");
		configDoc.setAccessible(true);
		configDoc.set(null, null);
		Configuration.load(resources.getPath(), resources.getPath());
		CommandLineHook task = new CommandLineHook();
		task.setName("WC2TD");
		WC2TDMetadataMapping mapping = new WC2TDMetadataMapping();
		mapping.setParent(task);
		mapping.configure(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<MetadataMapping type=\"WC2TD\"><Mapping source=\"number\" target=\"docno\"/></MetadataMapping>"))).getDocumentElement());
		return mapping;
	}
}
