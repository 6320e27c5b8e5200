// Stands in for the TD client library (com.eltetra.harp.client): the metadata of a TD item.
package com.eltetra.harp.client.dto;

import java.util.List;

public class HARPFileProperties {

	private final List<HARPMetadataEntry> metadataEntries;

	public HARPFileProperties(List<HARPMetadataEntry> metadataEntries) {
		this.metadataEntries = metadataEntries;
	}

	/** The live list: changes to it are what HarpSession.setFileMetadata sends. */
	public List<HARPMetadataEntry> getMetadataEntries() {
		return metadataEntries;
	}
}
