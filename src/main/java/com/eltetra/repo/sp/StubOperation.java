/*
 * An operation with nothing beyond the shared connection settings, tagged "stub" in its JSON form.
 */
package com.eltetra.repo.sp;

public class StubOperation extends BaseOperation {

	public StubOperation(String url, String site, String libraryName, String libraryTitle, String username,
			String password, String domain) {
		super(url, site, libraryName, libraryTitle, username, password, domain);
	}

	@Override
	public String getType() {
		return "stub";
	}

}
