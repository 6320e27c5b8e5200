// Stands in for the TD client library (com.eltetra.harp.client): edits the metadata list of a
// HARPFileProperties in place.
package com.eltetra.harp.client;

import com.eltetra.harp.client.dto.HARPFileProperties;
import com.eltetra.harp.client.dto.HARPMetadataEntry;

import java.util.HashSet;
import java.util.List;

public class MetadataHelper {

	private final List<HARPMetadataEntry> entries;

	public MetadataHelper(HARPFileProperties props) {
		this.entries = props.getMetadataEntries();
	}

	public void clear() {
		entries.clear();
	}

	public void addValue(String key, String val) {
		for (HARPMetadataEntry entry : entries) {
			if (entry.getName().equals(key)) {
				entry.getValue().add(val);
				return;
			}
		}
		HARPMetadataEntry entry = new HARPMetadataEntry(key, new HashSet<Object>());
		entry.getValue().add(val);
		entries.add(entry);
	}
}
