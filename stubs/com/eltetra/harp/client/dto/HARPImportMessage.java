// Stands in for the TD client library (com.eltetra.harp.client): an error of an upload.
package com.eltetra.harp.client.dto;

public class HARPImportMessage {

	private final String message;

	public HARPImportMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
