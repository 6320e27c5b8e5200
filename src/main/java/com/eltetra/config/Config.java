/*
 * Wraps one Repository XML element; each getter looks up its named Param through
 * XMLConfig.getParamValue at call time, and nothing is cached.
 */
package com.eltetra.config;

import org.w3c.dom.Element;

public class Config {
	Element repoElement;
	public Config(Element repoElement) throws Exception {
		this.repoElement = repoElement;
	}

	public String getURL() {
		return XMLConfig.getParamValue("url", repoElement);
	}

	public String getUsername() {
		return XMLConfig.getParamValue("username", repoElement);
	}

	public String getPassword() {
		return XMLConfig.getParamValue("password", repoElement);
	}
}
