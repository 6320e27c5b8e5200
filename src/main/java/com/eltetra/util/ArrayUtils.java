/*
 * Adds delimiter joining to the commons-lang3 array helpers.
 */
package com.eltetra.util;

public class ArrayUtils extends org.apache.commons.lang3.ArrayUtils {

    public static String arrayToString(String[] arr, String delim) {

        // Empty before the first element, so {"a","b"} with "," gives "a,b", and an empty array
        // gives "".
        String dyDelim = "";
        StringBuffer sb = new StringBuffer();
        for (String str : arr) {
            sb.append(dyDelim);
            sb.append(str);
            dyDelim = delim;
        }

        return sb.toString();

    }
}
