/*
 * Runs the GuidesSPLibrary task into a library folder under working/sharepoint/Documents. Each
 * exported file lands under its folder with a .fields.json file beside it. The first test reruns
 * after an iteration change and a deleted file. The second shows fullSync removing content that is
 * not in the collection.
 */
package com.eltetra.css.engine.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eltetra.TestSupport;
import com.eltetra.css.ProgramRun;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;

/** The GuidesSPLibrary task of resources/ run by ContentSyncMain into the library folder of the bridge stand-in. */
public class WC2SPLibraryTaskTest {

	@Rule
	public ProgramRun run = new ProgramRun();

	@Test
	public void exportsEachFileUnderItsFolderWithItsFieldsAndReplacesItOnTheNextRun() throws Exception {
		// The library folder has to exist before the task runs.
		File library = run.file("working/sharepoint/Documents");
		library.mkdirs();
		run.run("-taskname", "GuidesSPLibrary");

		File intro = new File(library, "Guides/Introduction.xml");
		// Content is copied unchanged from the sample file.
		assertEquals(TestSupport.read(new File(run.data, "intro.xml")), TestSupport.read(intro));
		assertEquals("[DOC-1001, Introduction, What the manual covers]", values(intro));
		assertEquals("[DOC-1002, Installation, How to install and set up]", values(new File(library, "Guides/Installation.xml")));
		assertTrue(TestSupport.read(new File(library, "Guides/User Manual.ditamap.fields.json")).contains("\"fieldType\": \"Note\""));
		// Eight files in all, counting each file's .fields.json.
		assertEquals(8, FileUtils.listFiles(library, null, true).size());

		// a new iteration of the introduction; a file lost from the library is put back
		File index = new File(run.data, "index.xml");
		// Raises the iteration, changes the description and moves the update stamp later, so the
		// rerun counts the introduction as changed.
		TestSupport.write(index, TestSupport.read(index).replace("iteration=\"1\" state.state=\"RELEASED\" CADName=\"intro.xml\" description=\"What the manual covers\"",
				"iteration=\"2\" state.state=\"RELEASED\" CADName=\"intro.xml\" description=\"Changed\"").replace("2024-03-01 10:00:00", "2024-05-01 10:00:00"));
		// The deleted file has not changed in the sample data, yet the rerun must put it back.
		new File(library, "Guides/Installation.xml").delete();
		run.run("-taskname", "GuidesSPLibrary");

		assertEquals("[DOC-1001, Introduction, Changed]", values(intro));
		assertTrue(new File(library, "Guides/Installation.xml").isFile());
		// Still eight files: the rerun replaces files in place rather than adding more.
		assertEquals(8, FileUtils.listFiles(library, null, true).size());
	}

	@Test
	public void fullSyncEmptiesTheLibraryFirst() throws Exception {
		File library = run.file("working/sharepoint/Documents");
		TestSupport.write(new File(library, "Old/by-hand.txt"), "not from the collection");
		run.patch("sync-config.xml", "<Param name=\"spRepository\" value=\"SharePoint\"/>",
				"<Param name=\"spRepository\" value=\"SharePoint\"/><Param name=\"fullSync\" value=\"true\"/>");

		run.run("-taskname", "GuidesSPLibrary");

		// The hand-made folder is not part of the collection, so the full sync removes it before
		// exporting.
		assertFalse(new File(library, "Old").exists());
		assertEquals(8, FileUtils.listFiles(library, null, true).size());
	}

	/** The values of the fields beside a library file, in order. */
	private static String values(File file) throws Exception {
		// Reads the JSON array beside the file and joins each entry's "value" with ", ", for
		// example "[DOC-1001, Introduction, What the manual covers]".
		JSONArray fields = new JSONArray(TestSupport.read(new File(file.getPath() + ".fields.json")));
		StringBuilder values = new StringBuilder();
		for (int i = 0; i < fields.length(); i++) {
			values.append(i == 0 ? "" : ", ").append(fields.getJSONObject(i).getString("value"));
		}
		return "[" + values + "]";
	}
}
