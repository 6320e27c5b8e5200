/*
 * Adds two static helpers to the Commons IO filename class: one drops unwanted characters from a
 * name, and one tests for XML-type extensions.
 */
package com.eltetra.util;

import java.util.Arrays;

public class FilenameUtils extends org.apache.commons.io.FilenameUtils {

    /**
     * Sorted once at class load because clean looks codes up by binary search.
     */
    final static int[] illegalChars = {34, 60, 62, 124, 58, 42, 63, 92, 47, 35, 91, 93, 123, 125, 34, 39, 36, 38, 58, 37};

    static {
        Arrays.sort(illegalChars);
    }

    public static String clean(String badFileName) {
        StringBuilder cleanName = new StringBuilder();
        for (int i = 0; i < badFileName.length(); i++) {
            int c = badFileName.charAt(i);
            if ((c >= 32) && (c <= 126) && (Arrays.binarySearch(illegalChars, c) < 0)) {
                cleanName.append((char) c);
            }
        }
        return cleanName.toString();
    }

    /**
     * Case-insensitive; text after the first "#" is ignored, so "Map.DITAMAP#t1" counts.
     */
    public static boolean isXML(String filename){
        // Strip fragment from filename (if present)
        String[] parts = filename.split("#");
        String fileReference = parts[0];
        return fileReference.toLowerCase().endsWith(".xml") || fileReference.toLowerCase().endsWith(".dita") || fileReference.toLowerCase().endsWith(".ditamap");
    }
}
