/*
 * Sends mail to a GreenMail SMTP server that each test starts on a free port and stops afterwards.
 * One test runs ContentSyncBatchReporter in a child JVM against a handwritten repo-config.xml
 * pointing at that port. The other has ReportGenerator write a report in this JVM and then calls
 * NotificationService.sendMail directly.
 */
package com.eltetra.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eltetra.TestSupport;
import com.eltetra.css.ContentSyncBatchReporter;
import com.eltetra.reporting.ReportGenerator;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NotificationServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private GreenMail greenMail;
	private int port;

	@Before
	public void startSmtp() throws Exception {
		port = TestSupport.freePort();
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
	}

	@After
	public void stopSmtp() {
		greenMail.stop();
	}

	@Test
	public void batchReporterMailsEveryReportOfTheWorkingFolder() throws Exception {
		File dir = tmp.getRoot();
		// A minimal configuration with one MailService repository; its host and port lead to the
		// GreenMail server.
		TestSupport.write(new File(dir, "resources/repo-config.xml"), "<RepositoryConfig>"
				+ "<Repository name=\"Mailer\" type=\"MailService\">"
				+ "<Param name=\"host\" value=\"127.0.0.1\"/><Param name=\"port\" value=\"" + port + "\"/>"
				+ "<Param name=\"sender\" value=\"sync@localhost\"/><Param name=\"senderName\" value=\"Sync\"/>"
				+ "<Param name=\"recipient\" value=\"admin@localhost\"/><Param name=\"subject\">Batch</Param>"
				+ "</Repository></RepositoryConfig>");
		TestSupport.write(new File(dir, "working/a-2026-01-01-100000.html"), "<html>report A</html>");
		TestSupport.write(new File(dir, "working/b-2026-01-01-110000.html"), "<html>report B</html>");
		// The .txt file sits beside the two reports and must not be mailed.
		TestSupport.write(new File(dir, "working/notes.txt"), "not a report");

		// The child JVM needs this logging setup to write working/logs/content-sync.log, which is
		// checked below.
		FileUtils.copyFile(new File("resources/log4j.properties"), new File(dir, "resources/log4j.properties"));

		String output = TestSupport.runJava(dir, ContentSyncBatchReporter.class.getName());
		assertTrue(output, output.contains("Sending Report via Email..."));
		assertTrue(TestSupport.read(new File(dir, "working/logs/content-sync.log")).contains("Done Sending Report."));

		MimeMessage[] messages = greenMail.getReceivedMessages();
		// Both reports travel in a single message.
		assertEquals(1, messages.length);
		assertEquals("Batch", messages[0].getSubject());
		Multipart multipart = (Multipart) messages[0].getContent();
		// Three parts: the reports are at indexes 1 and 2, in file name order, and part 0 is not
		// checked here.
		assertEquals(3, multipart.getCount());
		BodyPart first = multipart.getBodyPart(1);
		BodyPart second = multipart.getBodyPart(2);
		assertEquals("a-2026-01-01-100000.html", first.getFileName());
		assertTrue(GreenMailUtil.getBody(first).contains("report A"));
		assertEquals("b-2026-01-01-110000.html", second.getFileName());
		assertTrue(GreenMailUtil.getBody(second).contains("report B"));
	}

	@Test
	public void sendMailDeliversTheCurrentReport() throws Exception {
		ReportGenerator.INSTANCE.setReportFile(tmp.getRoot().getPath(), "mailtask");
		ReportGenerator.INSTANCE.writeInfoDiv("3 files were exported");
		// The report is ended before sending so that the mail carries the finished report.
		ReportGenerator.INSTANCE.endReportFile();

		// sendMail takes host, port, sender, sender name, recipient and subject in that order and
		// sends the current report as an HTML body.
		NotificationService.sendMail("", "", "127.0.0.1", String.valueOf(port), "sync@localhost", "Sync",
				"admin@localhost", "Run report");

		MimeMessage[] messages = greenMail.getReceivedMessages();
		assertEquals(1, messages.length);
		assertEquals("Run report", messages[0].getSubject());
		assertTrue(messages[0].getContentType().startsWith("text/html"));
		String body = GreenMailUtil.getBody(messages[0]);
		assertTrue(body, body.contains("Task mailtask executed at"));
		assertTrue(body, body.contains("3 files were exported"));
	}
}
