/*
 * Sets up a SharePointRepository whose url is the file URI of an empty temporary folder. Querying
 * a library that is not there must raise an exception naming it.
 */
package com.eltetra.repo;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** What the WC2SPLibrary runs (WC2SPLibraryTaskTest) do not reach: the bridge's error reply. */
public class SharePointRepositoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void anUnknownLibraryIsReportedAsAnError() throws Exception {
		Properties params = new Properties();
		// The repository's url is the temporary folder's file URI; no library folder exists inside
		// it.
		params.setProperty("url", folder.getRoot().toURI().toString());
		params.setProperty("username", "sp");
		params.setProperty("password", "secret");
		SharePointRepository repo = new SharePointRepository();
		repo.addParameters(params);
		repo.connect();

		try {
			// The query names the library Missing; the reply must come back as an exception, not
			// as an empty result.
			repo.query(null, "Missing", "Documents", "<Where><Eq><FieldRef Name='FileRef' /><Value Type='Text'>Missing/a.xml</Value></Eq></Where>");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("'Missing' does not exist"));
		}
	}
}
