/*
 * End-to-end tests of the content sync program, run through the ProgramRun rule, which gives
 * access to the run folders, the repository's data files, the report and a mail inbox. Each test
 * may edit the data or patch a config file, then calls run.run with command-line options. It then
 * checks the export folder, HARP-META/metadata.json, the report, the log or the received mail.
 * values flattens one file's metadata entries for short comparisons.
 */
package com.eltetra.css;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltetra.TestSupport;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.File;
import java.nio.file.Files;

import javax.mail.internet.MimeMessage;

import org.apache.log4j.LogManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;

public class ContentSyncMainTest {

	@Rule
	public ProgramRun run = new ProgramRun();

	@Test
	public void folderSyncPullExportsTheFolderWithReferencesMetadataReportAndMail() throws Exception {
		run.run("-taskname", "GuidesFolderSync", "-pull");

		File export = run.file("export/GuidesFolderSync");
		String intro = TestSupport.read(new File(export, "Introduction-DOC-1001.xml"));
		assertTrue(intro, intro.contains("<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">"));
		assertTrue(intro, intro.contains("<image href=\"Logo-IMG-1001.png\"/>"));
		assertTrue(intro, intro.contains("<xref href=\"Installation-DOC-1002.xml#install\">"));
		// No "x-wc:" reference may survive; each is rewritten to an exported file name.
		assertFalse(intro, intro.contains("x-wc:"));
		// the latest revision (B) of the second topic
		String install = TestSupport.read(new File(export, "Installation-DOC-1002.xml"));
		assertTrue(install, install.contains("<!DOCTYPE topic PUBLIC") && install.contains("then run setup"));
		assertArrayEquals(Files.readAllBytes(new File(run.data, "logo.png").toPath()),
				Files.readAllBytes(new File(export, "Logo-IMG-1001.png").toPath()));

		JSONObject metadata = new JSONObject(TestSupport.read(new File(export, "HARP-META/metadata.json")));
		assertEquals("[DOC-1001, Introduction, What the manual covers, A, 1]", values(metadata, "/Introduction-DOC-1001.xml"));
		assertEquals("[DOC-1002, Installation, How to install and set up, B, 1]", values(metadata, "/Installation-DOC-1002.xml"));
		assertEquals("[IMG-1001, Logo, A, 1]", values(metadata, "/Logo-IMG-1001.png"));
		// Five paths in all, matching the "5 files were exported" line checked in the report
		// below.
		assertEquals(5, metadata.length());
		// Metadata is written only to HARP-META/metadata.json, with no per-file .json beside the
		// topic.
		assertFalse(new File(export, "Introduction-DOC-1001.json").exists());

		String report = run.report();
		assertTrue(report, report.contains("<div>5 files were exported from Windchill</div>"));
		assertTrue(TestSupport.read(run.file("working/logs/content-sync.log")).contains("Completed ContentSyncMain"));
		MimeMessage[] mails = run.mail.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("Content Sync Report", mails[0].getSubject());
		assertTrue(GreenMailUtil.getBody(mails[0]).contains("5 files were exported from Windchill"));

		// a second pull into the same folder: emptied first, the image keeps its metadata entry
		run.run("-taskname", "GuidesFolderSync", "-pull");
		assertEquals("[IMG-1001, Logo, A, 1]", values(new JSONObject(TestSupport.read(new File(export, "HARP-META/metadata.json"))), "/Logo-IMG-1001.png"));
	}

	@Test
	public void pullKeepsQuotedValuesAnExportedJsonDocumentAndTheDocxExtension() throws Exception {
		// a quote and a line break in a description; a .json document; a document with no extension
		// whose location carries the word-processing document type
		String wc = TestSupport.read(run.file("resources/repo-config.xml")).replaceAll("(?s).*\"(http://127.0.0.1:\\d+/Windchill)\".*", "$1");
		// Template arguments: 1 is the id suffix, reused by %1$s; 2 is the name; 3 the number; 4
		// the CADName, reused as file by %4$s; 5 holds extra attributes. With "11" the obid ends
		// in 1011 and the masterReference in 2011.
		String doc = "<document obid=\"OR:wt.epm.EPMDocument:10%s\" class=\"wt.epm.EPMDocument\" containerReference=\"OR:wt.inf.library.WTLibrary:10\" "
				+ "masterReference=\"OR:wt.epm.EPMDocumentMaster:20%1$s\" folder=\"/Default/Guides\" name=\"%s\" number=\"%s\" revision=\"A\" "
				+ "iteration=\"1\" state.state=\"RELEASED\" CADName=\"%s\" thePersistInfo.updateStamp=\"2024-03-01 10:00:00 GMT\" file=\"%4$s\" %s/>";
		File index = new File(run.data, "index.xml");
		// The escaped &quot; and &#10; must come out of metadata.json as a real quote and a real
		// newline.
		TestSupport.write(index, TestSupport.read(index).replace("What the manual covers", "What the &quot;manual&quot;&#10;covers")
				.replace("</windchill>", String.format(doc, "11", "Settings", "CFG-1001", "settings.json", "") + String.format(doc, "12", "Spec",
						"SPC-1001", "spec", "urlLocation=\"" + wc + "/content/1012/spec?mime=application/vnd.openxmlformats-officedocument."
								+ "wordprocessingml.document\"") + "</windchill>"));
		TestSupport.write(new File(run.data, "settings.json"), "{\"setting\": true}");
		TestSupport.write(new File(run.data, "spec"), "PK");

		run.run("-taskname", "GuidesFolderSync", "-pull");

		File export = run.file("export/GuidesFolderSync");
		JSONObject metadata = new JSONObject(TestSupport.read(new File(export, "HARP-META/metadata.json")));
		assertEquals("[DOC-1001, Introduction, What the \"manual\"\ncovers, A, 1]", values(metadata, "/Introduction-DOC-1001.xml"));
		assertEquals("[CFG-1001, Settings, A, 1]", values(metadata, "/Settings-CFG-1001.json"));
		assertEquals("{\"setting\": true}", TestSupport.read(new File(export, "Settings-CFG-1001.json")));
		// The document without an extension gets ".docx" from the media type carried in its
		// urlLocation.
		assertEquals("PK", TestSupport.read(new File(export, "Spec-SPC-1001.docx")));
	}

	@Test
	public void aFolderTheRepositoryDoesNotHoldEndsWithTheErrorInTheReport() throws Exception {
		// A folder missing from the repository makes the filter fail; the run still writes a
		// report with the error and a count of zero.
		run.patch("sync-config.xml", "value=\"/Guides\"", "value=\"/Missing\"");

		run.run("-taskname", "GuidesFolderSync", "-pull");

		String report = run.report();
		assertTrue(report, report.contains("Error Executing Filter:") && report.contains("Folder not found: /Default/Missing"));
		assertTrue(report, report.contains("<div>0 files were exported from Windchill</div>"));
		assertEquals(0, run.file("export/GuidesFolderSync").list().length);
	}

	@Test
	public void configureLoggingMovesTheFileAppenderUnderTheWorkingFolder() throws Exception {
		run.patch("log4j.properties", "File=logs/content-sync.log", "File=target/relocated.log");
		try {
			// The appender path from the patched file is expected under the working folder that is
			// passed in.
			ContentSyncUtils.configureLogging(run.file("working").getPath(), run.file("resources").getPath()).info("relocated");
			assertTrue(TestSupport.read(run.file("working/target/relocated.log")).contains("relocated"));
		} finally {
			// Resetting log4j keeps the relocated appender from reaching later tests in the same
			// JVM.
			LogManager.resetConfiguration();
		}
	}

	/** The values of a file's metadata entries, in order. */
	private static String values(JSONObject metadata, String path) {
		// Each entry's "value" is an array, and only its first string is taken; two entries give
		// "[DOC-1001, Introduction]".
		JSONArray entries = metadata.getJSONArray(path);
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < entries.length(); i++) {
			values.append(i == 0 ? "" : ", ").append(entries.getJSONObject(i).getJSONArray("value").getString(0));
		}
		return "[" + values + "]";
	}
}
