/*
 * Writes a folder tree into a zip. zipFolder opens the stream, and addFolder recurses with a
 * growing path prefix, so a file at a/b.txt under the source becomes the entry "a/b.txt" and the
 * source folder's own name is left out.
 */
package com.eltetra.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Archives a folder's contents into a zip file, with entry names relative to the folder.
 */
public class ZipUtil {

	public static void zipFolder(File srcFolder, File zipFile) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			addFolder(srcFolder, "", zos);
		}
	}

	private static void addFolder(File folder, String prefix, ZipOutputStream zos) throws IOException {
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			String name = prefix + child.getName();
			if (child.isDirectory()) {
				// Each directory gets an explicit entry ending in "/", so empty directories are
				// kept.
				zos.putNextEntry(new ZipEntry(name + "/"));
				zos.closeEntry();
				addFolder(child, name + "/", zos);
			}
			else {
				zos.putNextEntry(new ZipEntry(name));
				Files.copy(child.toPath(), zos);
				zos.closeEntry();
			}
		}
	}
}
