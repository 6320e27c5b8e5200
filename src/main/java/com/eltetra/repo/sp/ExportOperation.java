/*
 * An export request: the shared connection settings plus a target filename, tagged "export". The
 * filename stays null until setFilename is called.
 */
package com.eltetra.repo.sp;

public class ExportOperation extends BaseOperation {

	private String filename;

	public ExportOperation(String url, String site, String libraryName, String libraryTitle, String username,
			String password, String domain) {
		super(url, site, libraryName, libraryTitle, username, password, domain);
	}

	@Override
	public String getType() {
		return "export";
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

}
