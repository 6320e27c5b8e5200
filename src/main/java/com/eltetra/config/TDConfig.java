/*
 * Holds settings for the repository entry of the delivery type. Besides the inherited url,
 * username and password, it reads projectKey, projectFolder and any named param through getParam,
 * which ContentSyncMain uses for revisionId and iterationId.
 */
package com.eltetra.config;

import org.w3c.dom.Element;

public class TDConfig extends Config{

	public TDConfig(Element repoElement) throws Exception {
		super(repoElement);
	}

	public String getProjectKey() {
		return XMLConfig.getParamValue("projectKey", repoElement);
	}
	
	@Override
	public String getURL() {
		return XMLConfig.getParamValue("url", repoElement);
	}

	@Override
	public String getUsername() {
		return XMLConfig.getParamValue("username", repoElement);
	}

	@Override
	public String getPassword() {
		return XMLConfig.getParamValue("password", repoElement);
	}
	
	public String getProjectFolder() {
		return XMLConfig.getParamValue("projectFolder", repoElement);
	}

	public String getParam(String name) {
		return XMLConfig.getParamValue(name, repoElement);
	}
}
