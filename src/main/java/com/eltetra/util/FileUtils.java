package com.eltetra.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Helper methods for working with files.
 * 
 */
public class FileUtils extends org.apache.commons.io.FileUtils {
	/**
	 * Get the relative path of a file.
	 * 
	 * @param base
	 *            The file to compare to.
	 * @param name
	 *            The file to compare from.
	 * 
	 * @return The relative path to the the file compared to.
	 * 
	 * @throws Exception
	 *             You know your typical JVM exceptions (NullPointerException,
	 *             FileNotFoundException, etc.).
	 */
	public static String getRelativePath(final File base, final File name) throws Exception {
		String path;

		final File parent = base.getParentFile();
		if (parent == null) {
			throw new Exception("No common directory");
		}

		final String bpath = base.getCanonicalPath();
		final String fpath = name.getCanonicalPath();

		path = "";
		// The name is inside the base only when the base path is followed by a separator, so
		// /a/bc is not inside /a/b and gives ../bc.
		if (fpath.equals(bpath) || fpath.startsWith(bpath + File.separator)) {
			if (fpath.length() > bpath.length()) {
				// The separator after the base path is skipped; for base /a/b and name
				// /a/b/c/d.xml the result is c/d.xml.
				path = fpath.substring(bpath.length() + 1);
			}
		}
		else {
			// Each step up adds ".."; for base /a/b/x and name /a/b/y.xml the result is ../y.xml,
			// because the recursion compares against the parent /a/b.
			path = ".." + File.separator + FileUtils.getRelativePath(parent, name);
		}

		return path;
	}

	/**
	 * Check to see if a file is completely written to disk.
	 * 
	 * @param file
	 *            The file to check.
	 * 
	 * @return <code>true</code> if file written completely, else
	 *         <code>false</code>
	 */
	public static boolean isCompletelyWritten(final File file) {
		boolean completelyWritten = false;
		RandomAccessFile stream = null;

		try {
			// A missing file is not written yet, and is not opened: "rw" would create it. Opening
			// with "rw" fails while the file cannot be opened for writing, and that is reported as
			// not completely written. An empty file that opens counts as written (a document may
			// be empty, and the caller waits until this returns true).
			if (file.exists()) {
				stream = new RandomAccessFile(file, "rw");
				completelyWritten = true;
			}
		} catch (final Exception e) {
			System.out.println("Skipping file " + file.getName() + " for this iteration due it's not completely written");
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (final IOException e) {
					System.out.println("Exception during closing file " + file.getName());
				}
			}
		}

		return completelyWritten;
	}

	/**
	 * Get the current directory.
	 * 
	 * @return The current directory.
	 */
	public static String getCurrentDir() {
		try {
			final File currentDirectory = new File(new File(".").getAbsolutePath());
			return currentDirectory.getCanonicalPath();
		} catch (final Exception e) {
			// An empty string means the current directory could not be resolved.
			return "";
		}
	}
}
