package com.eltetra.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltetra.TestSupport;
import com.eltetra.repo.sp.EFieldType;
import com.eltetra.repo.sp.SPField;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SharePointRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String QUERY = "<Where><Eq><FieldRef Name='FileRef' /><Value Type='Text'>Docs/Guides/a.xml</Value></Eq></Where>";

	@Test
	public void uploadReplacesQueryFindsAndDeleteRemovesThroughTheBridge() throws Exception {
		File docs = folder.newFolder("Docs");
		Properties params = new Properties();
		params.setProperty("url", folder.getRoot().toURI().toString());
		params.setProperty("username", "sp");
		params.setProperty("password", "secret");
		SharePointRepository repo = new SharePointRepository();
		repo.addParameters(params);
		repo.connect();

		SPField title = new SPField("Title", "Title", "Intro", EFieldType.Text);
		repo.upload(null, "Docs", "Documents", "a.xml", "Guides\\a.xml", "<a/>".getBytes(), Arrays.asList(title));
		repo.upload(null, "Docs", "Documents", "a.xml", "Guides\\a.xml", "<b/>".getBytes(), Arrays.asList(title));
		repo.upload(null, "Docs", "Documents", "b.xml", "b.xml", "<c/>".getBytes(), Arrays.asList(title));
		assertEquals(1, repo.query(null, "Docs", "Documents", QUERY).getCount());
		assertEquals("<b/>", TestSupport.read(new File(docs, "Guides/a.xml")));
		assertTrue(TestSupport.read(new File(docs, "Guides/a.xml.fields.json")).contains("\"value\": \"Intro\""));

		repo.delete(null, "Docs", "Documents", QUERY);
		assertEquals(0, repo.query(null, "Docs", "Documents", QUERY).getCount());
		assertTrue(new File(docs, "b.xml").isFile());
		repo.delete(null, "Docs", "Documents", "");
		assertEquals(0, docs.list().length);

		try {
			repo.query(null, "Missing", "Documents", QUERY);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("'Missing' does not exist"));
		}
	}
}
