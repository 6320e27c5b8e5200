// Stands in for the TD client library (com.eltetra.harp.client): the answer to an upload.
package com.eltetra.harp.client.dto;

import java.util.List;

public class HARPImportResult {

	private final List<?> items;
	private final List<HARPImportMessage> errors;

	public HARPImportResult(List<?> items, List<HARPImportMessage> errors) {
		this.items = items;
		this.errors = errors;
	}

	/** The uploaded files, as HARPFileRecord. */
	public List<?> getItems() {
		return items;
	}

	public List<HARPImportMessage> getErrors() {
		return errors;
	}
}
