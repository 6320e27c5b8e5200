/*
 * A query request: the shared connection settings plus a query string, tagged "query". The query
 * stays null until setQuery is called.
 */
package com.eltetra.repo.sp;

public class QueryOperation extends BaseOperation {

	private String query;

	public QueryOperation(String url, String site, String libraryName, String libraryTitle, String username,
			String password, String domain) {
		super(url, site, libraryName, libraryTitle, username, password, domain);
	}

	@Override
	public String getType() {
		return "query";
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

}
