// Stands in for the TD client library (com.eltetra.harp.client): a file's entry in a project digest.
package com.eltetra.harp.client.dto;

public class ContentDigestDTO {

	public final String md5;

	public ContentDigestDTO(String md5) {
		this.md5 = md5;
	}
}
