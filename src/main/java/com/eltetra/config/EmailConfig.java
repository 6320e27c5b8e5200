/*
 * Reads mail settings (credentials, host, port, sender, sender name, recipient and subject) from
 * one repository element, each fetched fresh through XMLConfig.getParamValue.
 * RepoConfig.getMailerRepository builds it, and ContentSyncMain hands the values to
 * NotificationService.sendMail.
 */
package com.eltetra.config;

import org.w3c.dom.Element;

public class EmailConfig extends Config{

	public EmailConfig(Element repoElement) throws Exception {
		super(repoElement);
	}

	@Override
	public String getUsername() {
		return XMLConfig.getParamValue("username", repoElement);
	}

	@Override
	public String getPassword() {
		return XMLConfig.getParamValue("password", repoElement);
	}

	public String getHost() {
		//<Param name="host">smtp.gmail.com</Param>
		return XMLConfig.getParamValue("host", repoElement);
	}

	public String getSender() {
		return XMLConfig.getParamValue("sender", repoElement);
	}
	
	public String getSenderName() {
		return XMLConfig.getParamValue("senderName", repoElement);
	}

	public String getRecipient() {
		return XMLConfig.getParamValue("recipient", repoElement);
	}
	
	public String getSubject() {
		return XMLConfig.getParamValue("subject", repoElement);
	}
	
	/**
	 * The port is returned as text, so any numeric parsing is left to the caller.
	 */
	public String getPort() {
		return XMLConfig.getParamValue("port", repoElement);
	}
}
