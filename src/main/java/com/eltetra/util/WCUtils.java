package com.eltetra.util;

/**
 * Utility functions for interacting with obids and other tasks specific to WC.
 *
 */
public class WCUtils {

	public static String getObjectIdentifier(String obid) {
		String[] parts = obid.split(":");
		// Ids not starting with "OR" are returned unchanged.
		if (!parts[0].equals("OR")) {
			return obid;
		}
		
		// For "OR:x:y:z" the result is "x:y"; an "OR" id with fewer than three parts throws
		// ArrayIndexOutOfBoundsException.
		return parts[1] + ":" + parts[2];
	}
	
}
