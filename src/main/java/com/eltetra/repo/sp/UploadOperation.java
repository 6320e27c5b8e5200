/*
 * An upload request: the shared settings, a path and filename, and an ordered list of field
 * values, tagged "upload".
 */
package com.eltetra.repo.sp;

import java.util.ArrayList;
import java.util.Collection;

// filepath to upload
// fields
public class UploadOperation extends BaseOperation {

	private String path;
	private String filename;
	/**
	 * Initialized eagerly, so both add methods can append at once. The list keeps insertion order
	 * and duplicates.
	 */
	private ArrayList<SPField> fields = new ArrayList<SPField>();

	public UploadOperation(String url, String site, String libraryName, String libraryTitle, String username,
			String password, String domain) {
		super(url, site, libraryName, libraryTitle, username, password, domain);
	}

	@Override
	public String getType() {
		return "upload";
	}

	public void addFieldValue(String displayName, String userName, String value, EFieldType fieldType) {
		this.fields.add(new SPField(displayName, userName, value, fieldType));
	}

	public void addFields(Collection<SPField> fields) {
		// Passing a null collection throws NullPointerException from addAll.
		this.fields.addAll(fields);
	}

	public SPField[] getFields() {
		// Returns a new array, so changing it does not alter the stored list.
		return this.fields.toArray(new SPField[this.fields.size()]);
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

}
