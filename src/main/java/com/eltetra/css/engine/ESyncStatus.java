/*
 * Each constant carries its own name as its text.
 */
package com.eltetra.css.engine;

/**
 * Enumeration of valid sync status values
 *
 */
public enum ESyncStatus {
	NOT_CACHED("NOT_CACHED"),
	PENDING_EVAL("PENDING_EVAL"),
	PENDING_UPDATE("PENDING_UPDATE"),
	PENDING_ADD("PENDING_ADD"),
	SYNC_COMPLETE("SYNC_COMPLETE");

	private String text;
	
	ESyncStatus(String text) {
        this.text = text;
    }
	public String getText() {
        return this.text;
    }
	
	/**
	 * Matches the text ignoring case, so "pending_add" gives PENDING_ADD. Null or unknown input
	 * returns null instead of throwing.
	 */
	public static ESyncStatus fromString(String text) 
	{
		if (text != null) {         
			for (ESyncStatus b : ESyncStatus.values()) {
				if (text.equalsIgnoreCase(b.text)) {
					return b;
				}
			}
		}
		return null;
	}
}
