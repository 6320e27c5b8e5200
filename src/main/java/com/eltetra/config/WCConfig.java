/*
 * Repository entry returned by getWCRepository; it inherits Config's url, username and password
 * unchanged.
 */
package com.eltetra.config;

import org.w3c.dom.Element;

public class WCConfig extends Config{

	public WCConfig(Element repoElement) throws Exception {
		super(repoElement);
	}

}
