/*
 * A delete request: the shared connection settings plus a query string, tagged "delete". The query
 * stays null until setQuery is called.
 */
package com.eltetra.repo.sp;

public class DeleteOperation extends BaseOperation {

	private String query;

	public DeleteOperation(String url, String site, String libraryName, String libraryTitle, String username,
			String password, String domain) {
		super(url, site, libraryName, libraryTitle, username, password, domain);
	}

	@Override
	public String getType() {
		return "delete";
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}



}
