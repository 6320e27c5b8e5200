/*
 * Holds the folder and state values that SyncConfigCollection reads from a collection's first
 * Filter element.
 */
package com.eltetra.config;

public class CollectionFilter {
	private String folder;
	private String state;
	
	public CollectionFilter(String folder, String state) {
		this.folder = folder;
		this.state = state;
	}

	public String getFolder() {
		return folder;
	}

	public String getState() {
		return state;
	}
}
