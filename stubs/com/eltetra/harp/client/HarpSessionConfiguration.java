// Stands in for the TD client library (com.eltetra.harp.client): the settings of the sessions a
// SyncManager opens.
package com.eltetra.harp.client;

public class HarpSessionConfiguration {

	private int requestTimeout;

	/** Milliseconds; 0 keeps the HTTP library's default. */
	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	public int getRequestTimeout() {
		return requestTimeout;
	}
}
