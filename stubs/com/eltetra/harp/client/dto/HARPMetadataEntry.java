// Stands in for the TD client library (com.eltetra.harp.client): one metadata field of a TD item.
package com.eltetra.harp.client.dto;

import java.util.HashSet;
import java.util.Set;

public class HARPMetadataEntry {

	private String name;
	private Set<Object> value = new HashSet<Object>();
	private boolean cascades;
	private boolean calculated;

	public HARPMetadataEntry() {
	}

	public HARPMetadataEntry(String name, Set<Object> value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Set<Object> getValue() {
		return value;
	}

	public void setValue(Set<Object> value) {
		this.value = value;
	}

	public boolean isCascades() {
		return cascades;
	}

	public void setCascades(boolean cascades) {
		this.cascades = cascades;
	}

	public void setCalculated(boolean calculated) {
		this.calculated = calculated;
	}
}
