/*
 * Checks that running ReportGenerator through TestSupport.runJava, in a temporary folder, prints
 * the path of an HTML report as its last output line, and that the report's name and opening fit
 * the expected pattern.
 */
package com.eltetra.reporting;

import static org.junit.Assert.assertTrue;

import com.eltetra.TestSupport;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReportGeneratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainWritesTheExampleReportAndPrintsItsPath() throws Exception {
		String[] lines = TestSupport.runJava(tmp.getRoot(), ReportGenerator.class.getName()).trim().split("\n");
		// Only the last line is read, so output printed before the path does not break the test.
		// The trim here also drops a carriage return that splitting on "\n" alone would leave
		// behind.
		File report = new File(lines[lines.length - 1].trim());

		// The name must be "example-" followed by digit groups of 4, 2, 2 and 6, then ".html". The
		// name is also the failure message, so a mismatch shows what was written.
		assertTrue(report.getName(), report.getName().matches("example-\\d{4}-\\d\\d-\\d\\d-\\d{6}\\.html"));
		assertTrue(TestSupport.read(report).startsWith("<!DOCTYPE html><html><body><h1>Task example executed at "));
	}
}
