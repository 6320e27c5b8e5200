// Stands in for the TD client library (com.eltetra.harp.client): a metadata driver's failure.
package com.eltetra.harp.client.foldersync;

public class MetadataLoadingException extends Exception {

	private static final long serialVersionUID = 1L;

	public MetadataLoadingException(String message, Throwable cause) {
		super(message, cause);
	}
}
