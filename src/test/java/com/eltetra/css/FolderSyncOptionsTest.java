package com.eltetra.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltetra.TestSupport;
import com.eltetra.css.engine.ETaskStatus;
import com.eltetra.css.engine.SyncEngine;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;

/** The FolderSync options, run as the README runs them. */
public class FolderSyncOptionsTest {

	@Rule
	public ProgramRun run = new ProgramRun();

	@Test
	public void incrementalRunsExportWhatChangedDeleteWhatWentAndFullSyncExportsAll() throws Exception {
		// No -pull: an incremental run, exporting under export/<task name>/ and keeping the
		// repository's folder.
		run.run("-taskname", "GuidesIncremental");
		File guides = run.file("export/GuidesIncremental/Guides");
		// syncSubfolders: the document of Guides/Images that nothing references
		assertTrue(new File(guides, "Images/Banner-IMG-1002.png").exists());
		// the PreTask hook ran through the cmd stand-in, its output in the task log
		assertTrue(run.file("working/pre-task.txt").exists());
		String taskLog = TestSupport.read(run.file("working/logs/GuidesIncremental-sync.log"));
		assertTrue(taskLog, taskLog.contains("pre-task hook: wrote working/pre-task.txt"));

		File intro = new File(guides, "Introduction-DOC-1001.xml"), install = new File(guides, "Installation-DOC-1002.xml");
		TestSupport.write(intro, "kept");
		TestSupport.write(install, "kept");
		run.run("-taskname", "GuidesIncremental");
		// Nothing changed in the repository, so nothing is exported again.
		assertEquals("kept", TestSupport.read(intro));

		// a new iteration of the introduction, a new document that references it; the shell map removed
		File index = new File(run.data, "index.xml"), introData = new File(run.data, "intro.xml");
		// String.replace changes every occurrence, so every document stamped 2024-03-01 10:00:00
		// gets the new stamp, not only the introduction.
		TestSupport.write(index, TestSupport.read(index).replaceAll("<document[^>]*SHM-1001[^>]*/>", "")
				.replace("iteration=\"1\" state.state=\"RELEASED\" CADName=\"intro.xml\"", "iteration=\"2\" state.state=\"RELEASED\" CADName=\"intro.xml\"")
				.replace("2024-03-01 10:00:00", "2024-05-01 10:00:00")
				.replace("</windchill>", "<document obid=\"OR:wt.epm.EPMDocument:1008\" class=\"wt.epm.EPMDocument\" "
						+ "containerReference=\"OR:wt.inf.library.WTLibrary:10\" masterReference=\"OR:wt.epm.EPMDocumentMaster:2008\" "
						+ "folder=\"/Default/Guides\" name=\"Troubleshooting\" number=\"DOC-1003\" revision=\"A\" iteration=\"1\" "
						+ "state.state=\"RELEASED\" CADName=\"trouble.xml\" thePersistInfo.updateStamp=\"2024-05-01 11:00:00 GMT\" "
						+ "file=\"trouble.xml\"/></windchill>"));
		TestSupport.write(introData, TestSupport.read(introData).replace("the product", "the product, version 2"));
		TestSupport.write(new File(run.data, "trouble.xml"), "<topic id=\"trouble\"><title>Troubleshooting</title>"
				+ "<body><p>Read <xref href=\"x-wc://file=intro.xml\">the introduction</xref>.</p></body></topic>");
		run.run("-taskname", "GuidesIncremental");
		assertTrue(TestSupport.read(intro).contains("version 2"));
		String trouble = TestSupport.read(new File(guides, "Troubleshooting-DOC-1003.xml"));
		// The new document's reference points at the introduction's exported name.
		assertTrue(trouble, trouble.contains("href=\"Introduction-DOC-1001.xml\""));
		// The installation's iteration did not change, so its local text stays.
		assertEquals("kept", TestSupport.read(install));
		// A document gone from the repository is deleted locally.
		assertFalse(new File(guides, "Shell Map-SHM-1001.xml").exists());

		// fullSync, with a hook command that fails: logged, and the task still runs
		run.patch("sync-config.xml", "\"fullSync\" value=\"false\"", "\"fullSync\" value=\"true\"");
		// log4j.properties cannot run as a command, so the hook fails.
		run.patch("sync-config.xml", "value=\"hooks/pre-task.sh\"", "value=\"log4j.properties\"");
		TestSupport.write(new File(guides, "stray.txt"), "");
		String output = run.run("-taskname", "GuidesIncremental");
		assertTrue(output, output.contains("An unknown error occurred in command"));
		// fullSync removes files the repository does not hold and exports everything again.
		assertFalse(new File(guides, "stray.txt").exists());
		assertTrue(TestSupport.read(install).contains("then run setup"));
		// last: this JVM then holds the cache open
		assertEquals(ETaskStatus.COMPLETE, status("GuidesIncremental"));
	}

	@Test
	public void aReferenceOutsideTheCollectionIsTrackedANoisyHookEndsAFailedCacheInsertIsReported() throws Exception {
		// Guides/Images left out: the image is exported as the introduction's reference
		run.patch("sync-config.xml", "\"syncSubfolders\" value=\"true\"", "\"syncSubfolders\" value=\"false\"");
		// the hook writes more to standard error than a pipe holds
		File hook = run.file("resources/hooks/pre-task.sh");
		TestSupport.write(hook, TestSupport.read(hook) + "head -c 200000 /dev/zero >&2\n");
		// The run must still finish while the hook writes this much.
		run.run("-taskname", "GuidesIncremental");
		File logo = run.file("export/GuidesIncremental/Guides/Images/Logo-IMG-1001.png");
		// The image is exported under Images even though the subfolder is not synced, because the
		// introduction references it.
		assertTrue(logo.exists());

		// a new iteration of the image is exported again
		File index = new File(run.data, "index.xml");
		// The match includes the newline and tabs of index.xml's layout; if they differ, replace
		// changes nothing and the check below fails.
		TestSupport.write(index, TestSupport.read(index).replace("iteration=\"1\" state.state=\"RELEASED\" CADName=\"logo.png\"\n\t\tthePersistInfo.updateStamp=\"2024-03-01",
				"iteration=\"2\" state.state=\"RELEASED\" CADName=\"logo.png\"\n\t\tthePersistInfo.updateStamp=\"2024-06-01"));
		TestSupport.write(new File(run.data, "logo.png"), "logo 2");
		run.run("-taskname", "GuidesIncremental");
		assertEquals("logo 2", TestSupport.read(logo));

		// a new document whose number is longer than the cache's column
		TestSupport.write(index, TestSupport.read(index).replace("2006\" folder=\"/Default/Guides\" name=\"Shell Map\" number=\"SHM-1001",
				"2009\" folder=\"/Default/Guides\" name=\"Shell Map\" number=\"SHM-1001" + "-1001".repeat(10)));
		run.run("-taskname", "GuidesIncremental");
		// The failed cache insert ends up in the report, not as an exception out of the run.
		assertTrue(run.report().contains("Error Executing Filter:"));
	}

	@Test
	public void stateFiltersSelectTheDocumentsInTheirStates() throws Exception {
		run.run("-taskname", "GuidesInWorkSync");
		// the criteria leave out the shell map; includeMetadata adds the description to the .properties
		assertEquals("[Installation-DOC-1002.properties, Installation-DOC-1002.xml]", names(run.file("export/GuidesInWorkSync")));
		assertTrue(TestSupport.read(run.file("export/GuidesInWorkSync/Installation-DOC-1002.xml")).contains("then run setup"));
		assertTrue(TestSupport.read(run.file("export/GuidesInWorkSync/Installation-DOC-1002.properties")).contains("How to install and set up"));

		// released, the installation replaced by its later revision in work, and the shell map in work
		run.run("-taskname", "ReleasedGuidesSync");
		assertEquals("[Installation-DOC-1002.xml, Introduction-DOC-1001.xml, Shell Map-SHM-1001.xml, User Manual-MAP-1001.ditamap]",
				names(run.file("export/ReleasedGuidesSync")));
		assertTrue(TestSupport.read(run.file("export/ReleasedGuidesSync/Installation-DOC-1002.xml")).contains("then run setup"));
	}

	@Test
	public void subfoldersAreWalkedWithoutAFolderAndPastAFolderWithNoLinkedResults() throws Exception {
		// the state filter with no folder: the whole library, then each folder from /Default down
		run.patch("sync-config.xml", "<Param name=\"folder\" value=\"/Guides\"/>\n\t\t\t<Param name=\"state\" value=\"INWORK\"/>\n\t\t\t<Param name=\"criteria\"",
				"<Param name=\"syncSubfolders\" value=\"true\"/>\n\t\t\t<Param name=\"state\" value=\"INWORK\"/>\n\t\t\t<Param name=\"criteria\"");
		run.run("-taskname", "GuidesInWorkSync");
		assertEquals("[Installation-DOC-1002.properties, Installation-DOC-1002.xml]", names(run.file("export/GuidesInWorkSync")));

		// linked metadata, and only the image selected: /Guides finds nothing, its subfolder Images the image
		String links = "<MetadataMappings type=\"WC2TD\"><Param name=\"sourceLinkType\" value=\"t\"/><Param name=\"sourceLinkDir\" value=\"d\"/></MetadataMappings>";
		run.patch("sync-config.xml", "<TaskHook event=\"PreTask\"", links + "<TaskHook event=\"PreTask\"");
		// -where keeps only the image, so /Guides itself yields nothing and only its Images
		// subfolder is written.
		run.run("-taskname", "GuidesIncremental", "-where", "number='IMG-1001'");
		assertEquals("[Images]", names(run.file("export/GuidesIncremental/Guides")));
		run.patch("sync-config.xml", "<Param name=\"outputMetadataFile\" value=\"true\"/>", links);
		// Switches the state to RELEASED and adds the folder /Guides.
		run.patch("sync-config.xml", "value=\"INWORK\"/>\n\t\t\t<Param name=\"criteria\"", "value=\"RELEASED\"/><Param name=\"folder\" value=\"/Guides\"/>\n\t\t\t<Param name=\"criteria\"");
		run.run("-taskname", "GuidesInWorkSync", "-where", "number='IMG-1001'");
		// Here the image is written at the top of the export folder, with no Images folder.
		assertTrue(run.file("export/GuidesInWorkSync/Logo-IMG-1001.png").exists());
	}

	@Test
	public void whereNarrowsThePullAndTheNextPullArchivesThenEmptiesTheFolder() throws Exception {
		// -where keeps only DOC-1002, along with its HARP-META folder.
		run.run("-taskname", "GuidesArchivedPull", "-pull", "-where", "number='DOC-1002'");
		File export = run.file("export/GuidesArchivedPull");
		assertEquals("[HARP-META, Installation-DOC-1002.xml]", names(export));

		TestSupport.write(new File(export, "stray.txt"), "");
		// Without -where, the folder is first archived, then emptied and exported in full.
		run.run("-taskname", "GuidesArchivedPull", "-pull");
		assertEquals("[HARP-META, Installation-DOC-1002.xml, Introduction-DOC-1001.xml, Logo-IMG-1001.png, Shell Map-SHM-1001.xml, "
				+ "User Manual-MAP-1001.ditamap]", names(export));
		Set<String> archived = new TreeSet<String>();
		// The entries of every archive are collected into one sorted set.
		for (File zip : run.file("export/archive").listFiles()) {
			try (ZipFile entries = new ZipFile(zip)) {
				entries.stream().forEach(entry -> archived.add(entry.getName()));
			}
		}
		// Entry names are relative to the export folder, and the folder entry ends with a slash;
		// stray.txt is archived before it is removed.
		assertEquals("[HARP-META/, HARP-META/metadata.json, Installation-DOC-1002.xml, stray.txt]", archived.toString());
	}

	private static String names(File dir) {
		String[] names = dir.list();
		// list gives no fixed order, so the names are sorted before comparing.
		Arrays.sort(names);
		return Arrays.toString(names);
	}

	/** SyncEngine.getTaskSyncStatus on the run's folders, in this JVM. */
	private ETaskStatus status(String task) throws Exception {
		return new SyncEngine(task, run.file("working").getPath(), run.file("resources").getPath()).getTaskSyncStatus();
	}
}
