package com.eltetra.css;

import com.eltetra.TestSupport;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.rules.TemporaryFolder;

import standin.TDServer;
import standin.WindchillServer;

/**
 * A program run against the shipped configuration: a temporary folder holding a copy of the
 * repository's resources/ and of the Windchill sample data, the Windchill and TD stand-ins and
 * GreenMail on free ports, and repo-config.xml's ports (8085, 8090, 2525) rewritten to theirs.
 * Use as a JUnit rule; run() starts a program in a child JVM in that folder.
 */
public class ProgramRun extends TemporaryFolder {

	/**
	 * dir is the rule's temporary root. data is its copy of the sample data, which tests may edit
	 * before a run.
	 */
	public File dir, data;
	public WindchillServer wc;
	public TDServer td;
	public GreenMail mail;

	@Override
	protected void before() throws Throwable {
		super.before();
		dir = getRoot();
		data = new File(dir, "windchill-data");
		// Working on copies keeps patch() and the tests from touching the repository's own files.
		FileUtils.copyDirectory(new File("resources"), new File(dir, "resources"));
		FileUtils.copyDirectory(new File("stubs/standin/windchill-data"), data);
		int wcPort = TestSupport.freePort(), tdPort = TestSupport.freePort(), smtpPort = TestSupport.freePort();
		wc = WindchillServer.start(wcPort, data, "wcadmin", "secret");
		td = TDServer.start(tdPort, "admin", "secret");
		mail = new GreenMail(new ServerSetup(smtpPort, "localhost", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		// patch() throws when the text is missing, so the shipped repo-config.xml must keep these
		// exact literals.
		patch("repo-config.xml", "127.0.0.1:8085", "127.0.0.1:" + wcPort);
		patch("repo-config.xml", "127.0.0.1:8090", "127.0.0.1:" + tdPort);
		patch("repo-config.xml", "value=\"2525\"", "value=\"" + smtpPort + "\"");
	}

	@Override
	protected void after() {
		// Servers stop first; super.after() then deletes the folder.
		mail.stop();
		td.stop();
		wc.stop();
		super.after();
	}

	/** Replaces text in a file of the copied resources/ folder. */
	public void patch(String resource, String text, String replacement) throws Exception {
		File file = new File(dir, "resources/" + resource);
		String content = TestSupport.read(file);
		// Failing here stops a test from silently running against an unpatched config once the
		// shipped text changes.
		if (!content.contains(text)) {
			throw new AssertionError(text + " not in " + resource);
		}
		TestSupport.write(file, content.replace(text, replacement));
	}

	/** Runs ContentSyncMain with the given arguments; returns its console output. */
	public String run(String... args) throws Exception {
		// The child JVM runs in dir, so relative paths such as resources/ and working/ resolve
		// inside the temporary folder.
		return TestSupport.runJava(dir, ContentSyncMain.class.getName(), args);
	}

	public File file(String path) {
		return new File(dir, path);
	}

	/** The text of the (last) report in the working folder. */
	public String report() throws Exception {
		// Takes the last name in sort order as the latest report. With no working folder or no
		// .html file this throws instead of returning text.
		File[] reports = file("working").listFiles((d, name) -> name.endsWith(".html"));
		Arrays.sort(reports);
		return TestSupport.read(reports[reports.length - 1]);
	}
}
