/*
 * A lazily created singleton holding a public array of element names.
 */
package com.eltetra.util;

public class ConfigContainer {

	private static ConfigContainer single_instance = null;

	public String[] elementsToNotResolve;

	private ConfigContainer() {
	}

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized ConfigContainer getInstance() {
		if (single_instance == null) {
			single_instance = new ConfigContainer();
		}
		return single_instance;
	}
}
