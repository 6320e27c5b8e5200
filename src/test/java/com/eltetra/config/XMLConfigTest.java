/*
 * Checks XMLConfig.getParamValue through a SyncConfig task. A value attribute wins over the text,
 * text is trimmed, and a missing or nested Param gives null.
 */
package com.eltetra.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.eltetra.TestSupport;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void paramValuesComeFromTheAttributeOrTheTextOfADirectChild() throws Exception {
		File file = TestSupport.write(new File(tmp.getRoot(), "sync-config.xml"), "<SyncConfig>"
				+ "<Task name=\"t\" type=\"FolderSync\">"
				+ "<Param name=\"byValue\" value=\"v1\">ignored</Param>"
				+ "<Param name=\"byText\">\n  v2\n</Param>"
				+ "<TaskHook event=\"PreTask\" type=\"h\"><Param name=\"nested\" value=\"n\"/></TaskHook>"
				+ "</Task></SyncConfig>");
		// The task is declared as "t" but fetched as "T", so the lookup must ignore case.
		SyncConfigTask task = new SyncConfig(file).getTask("T");

		assertEquals("FolderSync", task.getType());
		assertEquals("v1", task.getParamValue("byValue"));
		assertEquals("v2", task.getParamValue("byText"));
		assertNull(task.getParamValue("absent"));
		// "nested" sits inside TaskHook rather than directly under Task, so it is not found.
		assertNull(task.getParamValue("nested"));
	}
}
