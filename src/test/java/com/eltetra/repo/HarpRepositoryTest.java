/*
 * Tests HarpRepository against a TD server started fresh for each test. The first test adds files
 * with and without metadata, then deletes them by name and by folder. The second test replaces the
 * session so that processing never finishes and checks that the add fails once its status checks
 * run out.
 */
package com.eltetra.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltetra.TDApi;
import com.eltetra.TestSupport;
import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.dto.HARPFileIdentifier;
import com.eltetra.harp.client.dto.HARPFileProcessingInfo;

import java.io.ByteArrayInputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.TDServer;

public class HarpRepositoryTest {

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
	public void filesAreAddedWithMetadataAndDeletedByNameOrByFolder() throws Exception {
		HarpRepository repo = new HarpRepository();
		repo.addParameter("url", td.url());
		repo.addParameter("username", "admin");
		repo.addParameter("password", "secret");
		repo.addParameter("projectKey", "P1");
		repo.connect();
		Properties metadata = new Properties();
		metadata.setProperty("title", "Guide");
		// The backslash path is stored as /docs/a.xml, as the search below shows. The 4 is the
		// length of "<a/>" in bytes.
		repo.addFile("docs\\a.xml", new ByteArrayInputStream("<a/>".getBytes()), 4, metadata, "text/xml");
		// Null metadata is accepted; the file is added without any.
		repo.addFile("docs\\sub\\b.xml", new ByteArrayInputStream("<b/>".getBytes()), 4, null, "text/xml");

		TDApi api = new TDApi();
		api.logon(td.url(), "admin", "secret");
		assertEquals("/docs/a.xml", TDApi.getTitaniaObjects(api.executeSearch("title_md:Guide", "20", "0")).get(0).getPropertyVal("path"));
		assertTrue(repo.fileExists("docs\\sub\\b.xml"));

		// Only the files of docs\sub go; the file one level up stays.
		repo.deleteAllFolderFiles("docs\\sub");
		assertFalse(repo.fileExists("docs\\sub\\b.xml"));
		assertTrue(repo.fileExists("docs\\a.xml"));
		repo.deleteFile("docs\\a.xml");
		assertFalse(repo.fileExists("docs\\a.xml"));
	}

	/**
	 * The timeout stops the test if the status polling never gives up.
	 */
	@Test(timeout = 30000)
	public void aFileWhoseProcessingNeverCompletesFailsTheAdd() throws Exception {
		HarpRepository repo = new HarpRepository();
		// Only two status checks are allowed before the add fails.
		repo.addParameter("processingMaxStatusCheckAttempts", "2");
		// The fields are set directly instead of calling connect, so that the session with the
		// overridden status check is used.
		repo.projectKey = "P1";
		repo.sess = new HarpSession(td.url()) {
			@Override
			public HARPFileProcessingInfo getFileProcessingInfo(HARPFileIdentifier id) {
				return new HARPFileProcessingInfo("PROCESSING");
			}
		};
		repo.sess.login("admin", "secret");
		try {
			repo.addFile("docs\\a.xml", new ByteArrayInputStream("<a/>".getBytes()), 4, null, "text/xml");
			fail();
		} catch (Exception e) {
			// The message names the path in its slash form and the last status seen.
			assertEquals("Processing of /docs/a.xml did not complete: PROCESSING", e.getMessage());
		}
	}
}
