// Stands in for the TD client library (com.eltetra.harp.client): the keys of a TD item.
package com.eltetra.harp.client.dto;

public class HARPFileIdentifier {

	private final String projectKey;
	private final String itemKey;

	public HARPFileIdentifier(String projectKey, String itemKey) {
		this.projectKey = projectKey;
		this.itemKey = itemKey;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public String getItemKey() {
		return itemKey;
	}
}
