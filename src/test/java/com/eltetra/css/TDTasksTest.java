/*
 * Tests the WC2TDSync task, which syncs the sample data into the TD project guides, and its
 * incremental reruns. It also covers updateDuplicates, which updates other TD copies, and
 * TDMetadataUpdate, which pushes edited metadata.json values. Two further tests call TitaniaBridge
 * and ShellMap directly. Every test runs through the ProgramRun rule and checks results through a
 * TDApi session logged on to the TD server that the rule started.
 */
package com.eltetra.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eltetra.TDApi;
import com.eltetra.TestSupport;
import com.eltetra.TitaniaObject;
import com.eltetra.css.drivers.TitaniaBridge;
import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.utils.ShellMap;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;

public class TDTasksTest {

	@Rule
	public ProgramRun run = new ProgramRun();

	/**
	 * Each test logs this on first; search() relies on that session.
	 */
	private TDApi api = new TDApi();

	@Test
	public void wc2tdSyncsChangedFilesWithMetadataAndDitavalThenTDMetadataUpdatesTheItems() throws Exception {
		run.run("-taskname", "WC2TDSync");

		api.logon(run.td.url(), "admin", "secret");
		List<TitaniaObject> project = search("(projectKey:guides)");
		// The indexes used below follow this order: 1 is the installation, 3 the .ditaval, 4 the
		// shell map and 5 the map.
		assertEquals("[/Guides/Images/Logo-IMG-1001.png, /Guides/Installation-DOC-1002.xml, /Guides/Introduction-DOC-1001.xml, "
				+ "/Guides/Shell Map-SHM-1001.ditaval, /Guides/Shell Map-SHM-1001.xml, /Guides/User Manual-MAP-1001.ditamap]",
				project.stream().map(o -> o.getPropertyVal("path")).collect(Collectors.toList()).toString());
		// The installation's latest revision in the sample data is B, iteration 1.
		assertEquals("DOC-1002 Installation How to install and set up B 1", metadata(project.get(1)));
		// the hook's .ditaval is referenced by the shellmap (its only context)
		TitaniaBridge.INSTANCE.setConnection(run.td.url(), "admin", "secret", "guides");
		assertEquals(project.get(4).getItemKey(), TitaniaBridge.INSTANCE.getContexts("guides", project.get(3).getItemKey())
				.getJSONObject(0).getJSONObject("key").getJSONObject("parentKey").getString("itemKey"));

		// A second run with no changes in the sample data uploads nothing.
		assertTrue(run.run("-taskname", "WC2TDSync").contains("Nothing to sync."));

		// a new iteration of the introduction; the map that references it is reprocessed
		File data = run.data;
		TestSupport.write(new File(data, "intro-2.xml"), TestSupport.read(new File(data, "intro.xml")).replace("shows how", "shows you how"));
		// A new row for the same master, iteration 2, is appended before the closing tag and
		// points at the new content file.
		TestSupport.write(new File(data, "index.xml"), TestSupport.read(new File(data, "index.xml")).replace("</windchill>",
				"<document obid=\"OR:wt.epm.EPMDocument:1101\" class=\"wt.epm.EPMDocument\" containerReference=\"OR:wt.inf.library.WTLibrary:10\""
				+ " masterReference=\"OR:wt.epm.EPMDocumentMaster:2001\" folder=\"/Default/Guides\" name=\"Introduction\" number=\"DOC-1001\""
				+ " revision=\"A\" iteration=\"2\" state.state=\"RELEASED\" CADName=\"intro.xml\" description=\"What the manual covers\""
				+ " thePersistInfo.updateStamp=\"2024-05-01 10:00:00 GMT\" file=\"intro-2.xml\"/></windchill>"));
		String out = run.run("-taskname", "WC2TDSync");
		// Only the changed introduction is uploaded; the other files are already up to date.
		assertTrue(out, out.contains("Will upload:\n    -> /Guides/Introduction-DOC-1001.xml\n\n"));
		// The map at index 5 references the introduction, so it is reprocessed after the upload.
		assertTrue(out, out.contains("Attempting to reprocess object(projectKey:guides - itemKey:" + project.get(5).getItemKey() + ")"));
		assertEquals("DOC-1001 Introduction What the manual covers A 2", metadata(search("(number_md:DOC-1001)").get(0)));

		run.run("-taskname", "GuidesFolderSync", "-pull");
		File json = run.file("export/GuidesFolderSync/HARP-META/metadata.json");
		// Only the description is edited in the pulled metadata.json, so TDMetadataUpdate changes
		// that value and leaves the revision and iteration as they were.
		TestSupport.write(json, TestSupport.read(json).replace("What the manual covers", "What this manual covers"));
		run.run("-taskname", "TDMetadataUpdate");
		assertEquals("DOC-1001 Introduction What this manual covers A 2", metadata(search("(number_md:DOC-1001)").get(0)));
	}

	@Test
	public void wc2tdWithUpdateDuplicatesUploadsTheFileAndItsMetadataToTheOtherTDCopies() throws Exception {
		// updateDuplicates makes the sync also write to other TD items that share a file's number.
		run.patch("repo-config.xml", "\"updateDuplicates\" value=\"false\"", "\"updateDuplicates\" value=\"true\"");
		// the sync folder is kept; without the hook no .ditaval shares the shellmap's number
		run.patch("sync-config.xml", "\"titaniaRepository\" value=\"TitaniaDeliveryProject\"/>",
				"\"titaniaRepository\" value=\"TitaniaDeliveryProject\"/><Param name=\"exportToFolderPath\" value=\"export/WC2TDSync\"/>");
		run.patch("sync-config.xml", "<TaskHook event=\"PostTask\" type=\"JavaHook\">\n\t\t\t<Param name=\"class\" value=\"com.eltetra.css.engine.hook.custom.DITAValUpdater\"/>\n\t\t</TaskHook>", "");
		api.logon(run.td.url(), "admin", "secret");
		// A copy in another project and at another path, linked to the introduction only by its
		// number metadata.
		api.putFile("P1", "/old/intro.xml", null, TestSupport.write(run.file("old.xml"), "<topic/>"),
				Arrays.asList(new HARPMetadataEntry("number", new HashSet<Object>(Arrays.asList("DOC-1001")))));

		run.run("-taskname", "WC2TDSync");
		// The P1 copy now holds the exported file, while its path stays /old/intro.xml.
		assertTrue(api.versionExistsInTitania("P1", "/old/intro.xml", run.file("export/WC2TDSync/Guides/Introduction-DOC-1001.xml")));
		assertEquals("DOC-1001 Introduction What the manual covers A 1", metadata(search("(projectKey:P1)").get(0)));
	}

	@Test
	public void aSearchTDRefusesFindsNothing() throws Exception {
		// With the wrong password TD refuses, and existsInTitania answers null instead of
		// throwing.
		TitaniaBridge.INSTANCE.setConnection(run.td.url(), "admin", "changed", "guides");
		assertNull(TitaniaBridge.INSTANCE.existsInTitania("(number_md:DOC-1001)", 0));
	}

	@Test
	public void theDitavalHookPassesOverAPathThatIsNotAFolder() {
		// The test passes as long as handing findShellMaps a plain file raises no exception.
		ShellMap.findShellMaps(run.file("resources/sync-config.xml"));
	}

	private List<TitaniaObject> search(String term) {
		return TDApi.getTitaniaObjects(api.executeSearch(term, "20", "0"));
	}

	/** number, title, description, revision and iteration. */
	private static String metadata(TitaniaObject item) throws Exception {
		String values = "";
		for (String name : new String[] { "number", "title", "description", "revision", "iteration" }) {
			// Joins the values with single spaces, for example "DOC-1001 Introduction What the
			// manual covers A 2".
			values += (values.isEmpty() ? "" : " ") + item.getMetadataString(name);
		}
		return values;
	}
}
