// Stands in for the TD client library (com.eltetra.harp.client): what a SyncManager syncs, and
// where to.
package com.eltetra.harp.client.tdsync;

public class SyncConfig {

	/** What happens to server files that are no longer in the local folder. */
	public enum MissingFileBehavior {
		IGNORE, DELETE
	}

	private String baseUrl;
	private String username;
	private String password;
	private String projectKey;
	private String projectFolder;
	private String metadataLoaderClass;
	private MissingFileBehavior missingFileBehavior = MissingFileBehavior.IGNORE;

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	/** The folder of the project the local folder maps onto; null or empty for the project root. */
	public String getProjectFolder() {
		return projectFolder;
	}

	public void setProjectFolder(String projectFolder) {
		this.projectFolder = projectFolder;
	}

	/** A MetadataDriver class with a public no-argument constructor. */
	public String getMetadataLoaderClass() {
		return metadataLoaderClass;
	}

	public void setMetadataLoaderClass(String className) {
		this.metadataLoaderClass = className;
	}

	public MissingFileBehavior getMissingFileBehavior() {
		return missingFileBehavior;
	}

	public void setMissingFileBehavior(MissingFileBehavior missingFileBehavior) {
		this.missingFileBehavior = missingFileBehavior;
	}
}
