/*
 * Tests TDApi against a local TDServer, started on a free port with fixed credentials before each
 * test and stopped after it. One test checks the message of a refused logon. The other uploads a
 * file with metadata, finds it again by searching on that metadata, and checks that
 * versionExistsInTitania follows the file's bytes.
 */
package com.eltetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltetra.harp.client.dto.HARPMetadataEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.TDServer;

public class TDApiTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private TDServer td;

	@Before
	public void startTD() throws Exception {
		td = TDServer.start(TestSupport.freePort(), "admin", "secret");
	}

	@After
	public void stopTD() {
		td.stop();
	}

	@Test
	public void logonRefusesWrongCredentials() throws Exception {
		try {
			new TDApi().logon(td.url(), "admin", "wrong");
			fail("logged on with a wrong password");
		} catch (Exception e) {
			// Any exception type passes here; only its message text is checked.
			assertEquals("Unable to log in...", e.getMessage());
		}
	}

	@Test
	public void uploadedFileIsFoundByItsMetadataAndKnownByItsBytes() throws Exception {
		TDApi api = new TDApi();
		api.logon(td.url(), "admin", "secret");
		File file = TestSupport.write(new File(tmp.getRoot(), "a.xml"), "<topic/>");
		List<HARPMetadataEntry> metadata = new ArrayList<HARPMetadataEntry>();
		metadata.add(new HARPMetadataEntry("docno", new HashSet<Object>(Collections.singleton("D 100"))));

		assertTrue(api.putFile("P1", "/docs/a.xml", null, file, metadata));

		// The metadata key "docno" is searched as "docno_md" and matched against the value stored
		// above.
		JSONObject page = api.executeSearch("(docno_md:\"D 100\")", "20", "0");
		ArrayList<TitaniaObject> found = TDApi.getTitaniaObjects(page);
		assertEquals(1, found.size());
		assertEquals("/docs/a.xml", found.get(0).getPropertyVal("path"));
		assertEquals("D 100", found.get(0).getMetadataString("docno"));
		assertTrue(page.getBoolean("lastPage"));

		assertTrue(api.versionExistsInTitania("P1", "/docs/a.xml", file));
		// After the same file is rewritten with different content, the version check for the same
		// path must fail.
		TestSupport.write(file, "<topic>changed</topic>");
		assertFalse(api.versionExistsInTitania("P1", "/docs/a.xml", file));
	}
}
