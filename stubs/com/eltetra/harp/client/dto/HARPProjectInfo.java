// Stands in for the TD client library (com.eltetra.harp.client): a new project's settings.
package com.eltetra.harp.client.dto;

import org.json.JSONObject;

public class HARPProjectInfo {

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public String toJSON() {
		return new JSONObject().put("name", name).toString();
	}
}
