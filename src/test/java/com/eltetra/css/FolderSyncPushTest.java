/*
 * Tests the GuidesFolderSync task's push. Each test pulls into export/GuidesFolderSync and then
 * pushes back to TD. The results are checked in the TD server, the working folder's manifest and
 * HTML report, the mail received and the console output. The ProgramRun rule gives every test
 * fresh copies of resources/ and the sample data, so a patch to the configuration affects only the
 * test that makes it.
 */
package com.eltetra.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltetra.TDApi;
import com.eltetra.TestSupport;
import com.eltetra.TitaniaObject;
import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Rule;
import org.junit.Test;

public class FolderSyncPushTest {

	/**
	 * The rule starts the Windchill and TD servers and the SMTP server on free ports before each
	 * test and stops them afterwards.
	 */
	@Rule
	public ProgramRun run = new ProgramRun();

	@Test
	public void pushUpdatesEveryTDCopyOfAnExportedDocumentAndReportsTheMissedFiles() throws Exception {
		// patch replaces every occurrence of its text. Here metadataToDrop names legacy, which the
		// loop below expects to be empty on each copy while owner x survives. reprocessAllProjects
		// makes the push reprocess both projects, which the last two checks confirm.
		run.patch("sync-config.xml", "value=\"href\"/>", "value=\"href\"/><Param name=\"metadataToDrop\" value=\"legacy\"/>"
				+ "<Param name=\"reprocessAllProjects\" value=\"true\"/>");
		TDApi td = new TDApi();
		td.logon(run.td.url(), "admin", "secret");
		File old = TestSupport.write(run.file("old.xml"), "<topic/>");
		// The number DOC-1001 ties both copies to the exported introduction. The push replaces
		// revision 0 with the exported revision A.
		List<HARPMetadataEntry> md = Arrays.asList(entry("number", "DOC-1001"), entry("revision", "0"), entry("owner", "x"), entry("legacy", "y"));
		td.putFile("P1", "/Introduction-DOC-1001.xml", null, old, md);
		// The second copy has a different name, a different project and a path with a space, which
		// the push must write back unencoded.
		td.putFile("P2", "/old maps/intro.xml", null, old, md);
		// The top map carries topdocno metadata, so the P1 reprocess search at the end finds
		// exactly this one item.
		td.putFile("P1", "/top.ditamap", null, old, Arrays.asList(entry("topdocno", "T-1")));

		// The push uploads from the folder the pull filled, so the pull must run first.
		run.run("-taskname", "GuidesFolderSync", "-pull");
		String output = run.run("-taskname", "GuidesFolderSync", "-push");

		File export = run.file("export/GuidesFolderSync");
		List<TitaniaObject> copies = TDApi.getTitaniaObjects(td.executeSearch("(number_md:\"DOC-1001\")", "20", "0"));
		// Still two results: the push updates the existing copies in place and adds no third item
		// with this number.
		assertEquals(2, copies.size());
		for (TitaniaObject copy : copies) {
			// The project key plus the path serves as the assertion message and as the
			// percent-encoding probe.
			String at = copy.getProjectKey() + copy.getPropertyVal("path");
			assertFalse(at, at.contains("%"));
			assertTrue(at, td.versionExistsInTitania(copy.getProjectKey(), copy.getPropertyVal("path"), new File(export, "Introduction-DOC-1001.xml")));
			// The values join as revision, iteration, owner and legacy, so "A 1 x " means A, 1, x
			// and an empty legacy value after the last space.
			assertEquals(at, "A 1 x ", copy.getMetadataString("revision") + " " + copy.getMetadataString("iteration") + " "
					+ copy.getMetadataString("owner") + " " + copy.getMetadataString("legacy"));
		}
		// the topic's href targets go to each copy's project too
		assertTrue(td.versionExistsInTitania("P2", "/Logo-IMG-1001.png", new File(export, "Logo-IMG-1001.png")));
		String manifest = TestSupport.read(run.file("working/GuidesFolderSync-manifest.txt"));
		// The manifest lists one pushed file name per line, hence the trailing newline in the
		// check.
		assertTrue(manifest, manifest.contains("Introduction-DOC-1001.xml\n"));
		String report = run.report();
		assertTrue(report, report.contains("Attempted to update 6 files in Titania Delivery."));
		// Of the six attempted files, the map and the shell map have no TD copy, so they are
		// reported as Not Uploaded and counted as the 2 missed.
		assertTrue(report, report.contains("Not Uploaded:User Manual-MAP-1001.ditamap") && report.contains("Not Uploaded:Shell Map-SHM-1001.xml"));
		assertTrue(report, report.contains("2 files missed."));
		// reprocessAllProjects: both projects, then P1's top document
		assertTrue(report, report.contains("<div>2 were updated</div>") && !report.contains("Failed to"));
		// This console line shows the reprocess search ran with P1's key and matched the top map
		// put above.
		assertTrue(output, output.contains("1 results found in Titania for (projectKey:P1)AND(topdocno_md:[* TO *])"));
	}

	@Test
	public void aPushThatCannotStartEndsWithItsErrorInTheMailedReport() throws Exception {
		// With outputJSONMetadataFile false, the push stops before it logs on; the report still
		// carries the reason.
		run.patch("sync-config.xml", "\"outputJSONMetadataFile\" value=\"true\"", "\"outputJSONMetadataFile\" value=\"false\"");
		run.run("-taskname", "GuidesFolderSync", "-push");
		String report = run.report();
		assertTrue(report, report.contains("outputJSONMetadataFile in the sync task must be set to true."));

		// The JSON setting is restored so the second run gets past that check. Changing every
		// value="admin" then makes the logon fail instead.
		run.patch("sync-config.xml", "\"outputJSONMetadataFile\" value=\"false\"", "\"outputJSONMetadataFile\" value=\"true\"");
		run.patch("repo-config.xml", "value=\"admin\"", "value=\"nobody\"");
		run.run("-taskname", "GuidesFolderSync", "-push");
		report = run.report();
		// The closing html tag shows the report is finished even though the push failed.
		assertTrue(report, report.contains("Error on Push to Titania:Unable to log in...") && report.contains("</html>"));
		MimeMessage[] mails = run.mail.getReceivedMessages();
		// One mail per run, so the first failed run was mailed too; mails[1] belongs to the second
		// run.
		assertEquals(2, mails.length);
		assertTrue(GreenMailUtil.getBody(mails[1]).contains("Error on Push to Titania:Unable to log in..."));
	}

	@Test
	public void aNewPublicationGetsItsOwnProjectWithEveryFileItsMapReaches() throws Exception {
		// the installation's number DOC-100 begins DOC-1001, the introduction's, which references it
		File index = new File(run.data, "index.xml"), install = new File(run.data, "install-B.xml");
		TestSupport.write(index, TestSupport.read(index).replace("\"DOC-1002\"", "\"DOC-100\""));
		// The added image reference must travel with the installation into the new project as
		// Banner-IMG-1002.png.
		TestSupport.write(install, TestSupport.read(install).replace("</p>", "</p><image href=\"x-wc://file=banner.png\"/>"));
		run.patch("repo-config.xml", "value=\"number\"/>", "value=\"number\"/><Param name=\"organizationKey\" value=\"ORG\"/>");
		run.patch("sync-config.xml", "value=\"href\"/>", "value=\"href\"/><Param name=\"titleXPath\" value=\"/map/@title\"/>");
		TDApi td = new TDApi();
		td.logon(run.td.url(), "admin", "secret");
		// The existing project's name begins with MAP-1001 but has the number MAP-10010. The check
		// below shows it stays empty, and the new project gets the next key, ORG-2.
		assertEquals("ORG-1", td.createOrgProject("MAP-10010 Other Book", "ORG"));

		run.run("-taskname", "GuidesFolderSync", "-pull");
		String output = run.run("-taskname", "GuidesFolderSync", "-push");

		// the map MAP-1001 is not in TD: a project of its own, not the other book's, gets it and its files
		File export = run.file("export/GuidesFolderSync");
		assertEquals(0, TDApi.getTitaniaObjects(td.executeSearch("(projectKey:ORG-1)", "20", "0")).size());
		assertTrue(td.versionExistsInTitania("ORG-2", "/User Manual-MAP-1001.ditamap", new File(export, "User Manual-MAP-1001.ditamap")));
		assertTrue(td.versionExistsInTitania("ORG-2", "/Banner-IMG-1002.png", new File(export, "Banner-IMG-1002.png")));
		// The shortened DOC-100 must not make the push report a circular reference between the two
		// topics.
		assertFalse(output, output.contains("A circular reference"));
	}

	/**
	 * Builds a single-valued metadata entry; HARPMetadataEntry holds its values as a set.
	 */
	private static HARPMetadataEntry entry(String name, String value) {
		return new HARPMetadataEntry(name, new HashSet<Object>(Arrays.asList(value)));
	}
}
