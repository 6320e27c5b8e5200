package com.eltetra;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Shared helpers for the tests: free loopback ports, files, and child JVMs started the way the
 * README starts the programs.
 */
public class TestSupport {

	public static int freePort() throws IOException {
		// Port 0 lets the system choose; the socket closes on return, so the port is free at that
		// moment but not reserved.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static File write(File file, String content) throws IOException {
		// Creates any missing parent folders; an existing file is overwritten.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Runs a main class in a child JVM with the test class path, in the given folder; returns its
	 * console output.
	 */
	public static String runJava(File dir, String mainClass, String... args) throws Exception {
		// Surefire's property holds the test class path; outside Surefire the JVM's own class path
		// is used.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath, mainClass));
		// Index 1 puts the option after the java executable and before -cp and the main class,
		// where JVM options must go.
		command.add(1, "-Djava.library.path=" + new File("target/native").getAbsolutePath());
		command.addAll(Arrays.asList(args));
		// Standard error is merged into standard output, so the returned text interleaves both.
		ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
		// stubs/bin first on the PATH: the cmd stand-in for CommandLineHook
		builder.environment().put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		File out = File.createTempFile("child", ".log");
		// Output goes to a file rather than a pipe, so a child that writes a lot never blocks on
		// an unread pipe.
		builder.redirectOutput(out);
		Process process = builder.start();
		// A child still running after 10 minutes is killed, and the test fails with the output it
		// wrote so far.
		if (!process.waitFor(10, TimeUnit.MINUTES)) {
			process.destroyForcibly();
			throw new AssertionError("child JVM timed out: " + read(out));
		}
		String output = read(out);
		// The log file is deleted only on a normal return; after a timeout it stays.
		out.delete();
		return output;
	}
}
