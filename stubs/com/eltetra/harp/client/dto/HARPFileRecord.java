// Stands in for the TD client library (com.eltetra.harp.client): a TD file or folder.
package com.eltetra.harp.client.dto;

public class HARPFileRecord {

	private final HARPFileIdentifier identifier;
	private final boolean folder;
	private final String projectPath;

	public HARPFileRecord(HARPFileIdentifier identifier, boolean folder, String projectPath) {
		this.identifier = identifier;
		this.folder = folder;
		this.projectPath = projectPath;
	}

	public HARPFileIdentifier getIdentifier() {
		return identifier;
	}

	public boolean isFolder() {
		return folder;
	}

	/** Folders end with "/". */
	public String getProjectPath() {
		return projectPath;
	}
}
