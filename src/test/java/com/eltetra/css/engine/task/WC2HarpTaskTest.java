/*
 * Runs the GuidesToHarp task into the project GUIDES on the TD server, then reads files and
 * metadata back through a HarpSession. A second run, made with fullSync after the shell map is
 * removed from the index, shows the project folder is emptied and refilled.
 */
package com.eltetra.css.engine.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eltetra.TestSupport;
import com.eltetra.css.ProgramRun;
import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.google.api.client.http.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;

public class WC2HarpTaskTest {

	/**
	 * All files of the exported Guides folder sit under this path in the project.
	 */
	private static final String GUIDES = "/docs/Manuals/Guides/";

	@Rule
	public ProgramRun run = new ProgramRun();

	@Test
	public void exportsIntoTheHarpProjectWithMetadataAndAFullSyncDropsWhatLeftTheCollection() throws Exception {
		run.run("-taskname", "GuidesToHarp");

		// The anonymous subclass adds content(), which fetches a file's bytes through the
		// session's send with an encoded path. The finally block disconnects the response even
		// when reading fails.
		var harp = new HarpSession(run.td.url()) {
			byte[] content(String path) throws IOException {
				HttpResponse res = send("GET", "content/GUIDES" + encodePath(path), null);
				try {
					return res.getContent().readAllBytes();
				} finally {
					res.disconnect();
				}
			}
		};
		harp.login("admin", "secret");
		String intro = new String(harp.content(GUIDES + "Introduction-DOC-1001.xml"), StandardCharsets.UTF_8);
		assertTrue(intro, intro.contains("<!DOCTYPE topic PUBLIC \"-//OASIS//DTD DITA Topic//EN\" \"topic.dtd\">"));
		// The exported topic has its x-wc references rewritten to relative paths within the
		// project, and no x-wc reference remains.
		assertTrue(intro, intro.contains("<image href=\"Images/Logo-IMG-1001.png\"/>"));
		assertTrue(intro, intro.contains("<xref href=\"Installation-DOC-1002.xml#install\">"));
		assertFalse(intro, intro.contains("x-wc:"));
		assertTrue(new String(harp.content(GUIDES + "Installation-DOC-1002.xml"), StandardCharsets.UTF_8).contains("then run setup"));
		// Binary content is compared byte for byte with the sample file.
		assertArrayEquals(Files.readAllBytes(new File(run.data, "logo.png").toPath()), harp.content(GUIDES + "Images/Logo-IMG-1001.png"));

		assertEquals("[DOC-1001] [Introduction] [What the manual covers]", mapped(harp, GUIDES + "Introduction-DOC-1001.xml"));
		assertEquals("[DOC-1002] [Installation] [How to install and set up]", mapped(harp, GUIDES + "Installation-DOC-1002.xml"));
		assertEquals("[MAP-1001] [User Manual] [The manual's map]", mapped(harp, GUIDES + "User Manual-MAP-1001.ditamap"));
		// The logo has no description, so the TreeMap lookup gives null, which prints as "null".
		assertEquals("[IMG-1001] [Logo] null", mapped(harp, GUIDES + "Images/Logo-IMG-1001.png"));
		assertNotNull(harp.getFileRecord("GUIDES", GUIDES + "Shell Map-SHM-1001.xml"));

		// the shellmap leaves the collection; a full sync empties the project folder first
		File index = new File(run.data, "index.xml");
		// (?s) lets .*? cross line breaks; the match stops at the first "/>", which removes
		// exactly one document element.
		TestSupport.write(index, TestSupport.read(index).replaceAll("(?s)<document obid=\"OR:wt.epm.EPMDocument:1006\".*?/>", ""));
		run.patch("sync-config.xml", "<Param name=\"fullSync\" value=\"false\"/>", "<Param name=\"fullSync\" value=\"true\"/>");
		// Without the shell map in the index and with fullSync set, the second run must leave no
		// shell map behind.
		run.run("-taskname", "GuidesToHarp");

		assertNull(harp.getFileRecord("GUIDES", GUIDES + "Shell Map-SHM-1001.xml"));
		assertEquals("[DOC-1001] [Introduction] [What the manual covers]", mapped(harp, GUIDES + "Introduction-DOC-1001.xml"));
		assertNotNull(harp.getFileRecord("GUIDES", GUIDES + "Images/Logo-IMG-1001.png"));
	}

	/** The file's number, title and description values in the project. */
	private static String mapped(HarpSession harp, String path) throws Exception {
		// Each entry's value is a set, so a single value prints in brackets, for example
		// [DOC-1001].
		Map<String, Set<Object>> values = new TreeMap<String, Set<Object>>();
		for (HARPMetadataEntry entry : harp.getFileProperties(harp.getFileRecord("GUIDES", path).getIdentifier()).getMetadataEntries()) {
			values.put(entry.getName(), entry.getValue());
		}
		return values.get("number") + " " + values.get("title") + " " + values.get("description");
	}
}
