package com.eltetra;

import java.util.ArrayList;

/**
 * Tracks the project key and path of files that have been handled, so that
 * second copies of the same file can be recognised.
 * 
 */
public enum UploadTracker {

	/**
	 * Single shared instance; the reference list is not synchronized, so concurrent callers need
	 * outside coordination.
	 */
	INSTANCE;
	/**
	 * Public counter not touched by this enum; its meaning is set by whoever updates it.
	 */
	public int actuallyUpdated = 0;
	private ArrayList<String> references = new ArrayList<>();

	public int getUpdatedFilesCount() {
		// Counts distinct references, not actuallyUpdated.
		return references.size();
	}
	
	public void addReference(String projectKey, String path) {
		// References are keyed as "projectKey-path", so a hyphen inside either part can make two
		// different pairs collide. Lookups are linear in the list size.
		if (!references.contains(projectKey + "-" + path)) {
			references.add(projectKey + "-" + path);
		}
	}

	public boolean hasReference(String projectKey, String path) {
		if (references.contains(projectKey + "-" + path)) {
			return true;
		}
		return false;
	}

}
