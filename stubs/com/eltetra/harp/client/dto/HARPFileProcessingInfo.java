// Stands in for the TD client library (com.eltetra.harp.client): the processing state of a TD item.
package com.eltetra.harp.client.dto;

public class HARPFileProcessingInfo {

	private final String phase;

	public HARPFileProcessingInfo(String phase) {
		this.phase = phase;
	}

	/** "COMPLETE" once processing is done. */
	public String getPhase() {
		return phase;
	}
}
