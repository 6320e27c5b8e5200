/*
 * Checks that ZipUtil.zipFolder stores a folder's files under names relative to that folder, with
 * no entry for the folder itself. A subfolder gets its own "sub/" entry, and a file's bytes come
 * back unchanged.
 */
package com.eltetra.utils;

import static org.junit.Assert.assertEquals;

import com.eltetra.TestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void archiveHoldsTheFolderContentsUnderRelativeNames() throws Exception {
		File export = tmp.newFolder("export");
		TestSupport.write(new File(export, "a.xml"), "<a/>");
		// The nested file is what makes the archive need a directory entry and a slash-separated
		// name.
		TestSupport.write(new File(export, "sub/b.png"), "png");
		// The archive is written beside the export folder, not inside it, so it is not among the
		// files being zipped.
		File zip = new File(tmp.getRoot(), "archive.zip");

		ZipUtil.zipFolder(export, zip);

		List<String> names = new ArrayList<String>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(zipFile.entries())) {
				names.add(entry.getName());
			}
			// Reading "sub/b.png" back by name checks both the entry's path and its contents.
			assertEquals("png", new String(zipFile.getInputStream(zipFile.getEntry("sub/b.png")).readAllBytes()));
		}
		// The test does not depend on the order of entries in the archive, so the names are sorted
		// before they are compared.
		Collections.sort(names);
		assertEquals(List.of("a.xml", "sub/", "sub/b.png"), names);
	}
}
