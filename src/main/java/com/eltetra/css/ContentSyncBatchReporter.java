package com.eltetra.css;

import com.eltetra.config.EmailConfig;
import com.eltetra.config.RepoConfig;
import com.eltetra.css.engine.util.LoggerUtils;
import com.eltetra.mail.NotificationService;

import java.io.File;

import org.apache.commons.logging.Log;

public class ContentSyncBatchReporter {

	private static final String WORKING_FOLDER = "./working";
	private static final String RESOURCE_FOLDER = "./resources";
	protected static Log logger;
	
	/**
	 * 1. Load configuration for the mailer repository
	 * 2. Send the batch report from the working folder in an email
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			LoggerUtils.configureLogger(RESOURCE_FOLDER, WORKING_FOLDER);
			// The logger is assigned inside the try, before anything that can fail, because the catch
			// block writes to it; if this call itself fails, the catch would hit a null logger.
			logger = LoggerUtils.getLogger("ContentSyncBatchReporter", ContentSyncBatchReporter.class);
			
	    //Following lines are for loading configured mailer repositary..
			File emailrepoConfigFile = new File(RESOURCE_FOLDER, "repo-config.xml");
			RepoConfig emailrepoConfig = new RepoConfig(emailrepoConfigFile);
			EmailConfig mailConfig =  emailrepoConfig.getMailerRepository();
			// With no mailer repository configured, the report is skipped silently and nothing is
			// logged.
			if(mailConfig!=null) {
				logger.info("Sending Report via Email...");
				String username = mailConfig.getUsername();
				String password = mailConfig.getPassword();
				String host = mailConfig.getHost();
				String sender = mailConfig.getSender();
				String senderName = mailConfig.getSenderName();
				String send_to = mailConfig.getRecipient();
				String subject = mailConfig.getSubject();
				String port = mailConfig.getPort();
				// The report is built from the working folder, so this program must run from the
				// directory that holds both ./working and ./resources.
				NotificationService.sendBatchMail(username, password, host, port, sender, senderName, send_to, subject, WORKING_FOLDER);
				logger.info("Done Sending Report.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
      // Failures are only logged, so the process still ends normally and a caller cannot tell from
      // the exit whether the mail was sent.
      logger.warn("Unable to send report...");
      logger.warn(ex.getMessage());	      
		}
	}

}
