/*
 * Converts between backslash local paths and slash-separated references prefixed by a library
 * segment.
 */
package com.eltetra.repo.sp;

import org.apache.commons.lang.StringUtils;

public class SPUtils {

	public static String convertLocalFilePathToFileRef(String libraryName, String localFilePath) {
		// For example, library "Docs" and path "sub\a.txt" give "Docs/sub/a.txt".
		String path = StringUtils.replace(localFilePath, "\\", "/");
		String fileRef = libraryName + "/" + path;
		return fileRef;
	}

	public static String convertFileRefToLocalFilePath(String fileRef) {
		// drop the leading library segment
		int iPos = fileRef.indexOf("/");
		// "Docs/sub/a.txt" gives "sub\a.txt". With no slash, indexOf is -1 and the whole string is
		// kept.
		String localFilePath = fileRef.substring(iPos + 1);
		String path = StringUtils.replace(localFilePath, "/", "\\");
		return path;
	}

}
