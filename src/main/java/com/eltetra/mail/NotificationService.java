/*
 * Builds and sends report mail over SMTP. Both public methods get a message from createMessage,
 * which sets up the session, sender, recipients and subject, then set the content and pass it to
 * Transport.send. sendMail uses the current report from ReportGenerator.INSTANCE as an HTML body.
 * sendBatchMail builds a multipart with a count line followed by one attachment for each .html
 * file in a folder.
 */
package com.eltetra.mail;

import com.eltetra.reporting.ReportGenerator;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends the run reports by SMTP with the Mailer repository's settings.
 */
public class NotificationService {

	private static Log log = LogFactory.getLog(NotificationService.class);

	/**
	 * Sends the current run's report as the HTML body of the message.
	 */
	public static void sendMail(String username, String password, String host, String port, String sender,
			String senderName, String recipient, String subject) throws Exception {
		MimeMessage message = createMessage(username, password, host, port, sender, senderName, recipient, subject);
		message.setContent(ReportGenerator.INSTANCE.getReportAsHTMLString(), "text/html; charset=UTF-8");
		Transport.send(message);
	}

	/**
	 * Sends one message carrying every report file (*.html) of the working folder as attachments.
	 */
	public static void sendBatchMail(String username, String password, String host, String port, String sender,
			String senderName, String recipient, String subject, String workingFolder) throws Exception {
		MimeMessage message = createMessage(username, password, host, port, sender, senderName, recipient, subject);
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart();
		// Only names ending in ".html" are picked up, so "a.html" is taken but "a.htm" is not;
		// sorting by path puts the attachments in name order.
		File[] reports = new File(workingFolder).listFiles((dir, name) -> name.endsWith(".html"));
		Arrays.sort(reports);
		// The plain-text part is added before any attachment; with three files it reads "3
		// report(s) attached.".
		text.setText(reports.length + " report(s) attached.", "UTF-8");
		multipart.addBodyPart(text);
		for (File report : reports) {
			log.info("Attaching report " + report.getName());
			MimeBodyPart attachment = new MimeBodyPart();
			attachment.attachFile(report, "text/html; charset=UTF-8", null);
			multipart.addBodyPart(attachment);
		}
		message.setContent(multipart);
		Transport.send(message);
	}

	private static MimeMessage createMessage(String username, String password, String host, String port, String sender,
			String senderName, String recipient, String subject) throws Exception {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		props.put("mail.smtp.port", port);
		// STARTTLS is requested on every session, whether or not credentials are given.
		props.put("mail.smtp.starttls.enable", "true");
		Authenticator authenticator = null;
		// Authentication is switched on only for a non-empty username; with null or "" the session
		// gets no Authenticator and mail.smtp.auth stays unset.
		if (username != null && !username.isEmpty()) {
			props.put("mail.smtp.auth", "true");
			authenticator = new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username, password);
				}
			};
		}
		Session session = Session.getInstance(props, authenticator);
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(sender, senderName));
		// InternetAddress.parse accepts a comma-separated list, so recipient may name several
		// addresses.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
		message.setSubject(subject);
		return message;
	}
}
