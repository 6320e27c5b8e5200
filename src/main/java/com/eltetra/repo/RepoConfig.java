/*
 * Holds one repository's configuration, filled through setters and addParameters. addParameters
 * merges into a single Properties, so a later call overrides an earlier key of the same name.
 * getParameters returns that same object.
 */
package com.eltetra.repo;

import java.util.Properties;

/**
 * Holds one configured repository: its name, type, implementing class and parameters.
 */
public class RepoConfig {

	private String repoName;
	private String repoType;
	private String repoClass;
	private Properties parameters = new Properties();

	public void setRepoName(String repoName) {
		this.repoName = repoName;
	}

	public void setRepoType(String repoType) {
		this.repoType = repoType;
	}

	public void setRepoClass(String repoClass) {
		this.repoClass = repoClass;
	}

	public String getRepoClass() {
		return repoClass;
	}

	public void addParameters(Properties params) {
		this.parameters.putAll(params);
	}

	public Properties getParameters() {
		return parameters;
	}
}
