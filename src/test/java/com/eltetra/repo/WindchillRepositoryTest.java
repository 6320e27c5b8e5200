/*
 * Tests WindchillRepository against a WindchillServer started before each test on a copy of the
 * sample data. The tests cover a folder search, reference lookup and content fetches, and requests
 * the server refuses. They also cover rewriting entities into XInclude elements, XML encoding
 * detection and the error for an unknown folder.
 */
package com.eltetra.repo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eltetra.TestSupport;
import com.eltetra.util.EncodingDetector;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.WindchillServer;

public class WindchillRepositoryTest {

	/**
	 * The shared sample data, which no test writes to.
	 */
	private static final File DATA = new File("stubs/standin/windchill-data");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File data;
	private WindchillServer server;
	private WindchillRepository repo;

	@Before
	public void start() throws Exception {
		int port = TestSupport.freePort();
		// Each test gets its own copy, so that edits such as the rewritten intro.xml stay within
		// that test.
		data = tmp.newFolder();
		FileUtils.copyDirectory(DATA, data);
		server = WindchillServer.start(port, data, "wcadmin", "secret");
		repo = new WindchillRepository();
		repo.addParameter("url", "http://127.0.0.1:" + port + "/Windchill");
		repo.addParameter("username", "wcadmin");
		repo.addParameter("password", "secret");
		repo.connect();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void folderSearchReferenceLookupAndContent() throws Exception {
		// the where clause QueryFilter builds for a container, a folder and a state
		String container = repo.getObjectId("Manuals", WindchillRepository.OBJ_TYPE_LIBRARY);
		String folder = repo.executeGetFolder("/Default/Guides", container);
		// The filter requires checked-in state, the folder's parent and the container, joined by &
		// to the state filter for RELEASED and INWORK.
		String where = "((checkoutInfo.state='c/i')&(folderingInfo.parentFolder='" + folder + "')&(containerReference='"
				+ container + "'))&" + WindchillRepository.getStateFilter("RELEASED,INWORK");
		IETaskResponse response = repo.executeBaseSearch("WCTYPE|wt.epm.EPMDocument", where, RepoObject.IETaskRequiredAttributes,
				null, null, null, null, 1);
		List<String> found = new ArrayList<String>();
		for (int i = 0; i < response.getCount(); i++) {
			RepoObject obj = RepoObject.getInstance(response, i, repo);
			// Each line reads CAD name, version, state and container, for example "intro.xml A.1
			// RELEASED Manuals". Both revisions of install.xml appear.
			found.add(obj.getCADName() + " " + obj.getVersion() + " " + obj.getAttrValue("state.state") + " " + obj.getContainerName());
		}
		assertEquals("[intro.xml A.1 RELEASED Manuals, install.xml A.1 RELEASED Manuals, manual.ditamap A.1 RELEASED Manuals, "
				+ "shellmap.xml A.1 INWORK Manuals, install.xml B.1 INWORK Manuals]", found.toString());
		// The doubled slash in the path still resolves to Guides, whose only subfolder is Images.
		assertArrayEquals(new String[] {"Images"}, repo.executeGetSubFolders("/Default//Guides", container));

		// an x-wc reference finds the latest revision; XML and binary content come by its urlLocation
		RepoObject install = repo.getRepoObjectForXMLURI("x-wc://file=install.xml#install");
		// Without a state argument, the lookup resolves to the latest revision, B, even though B
		// is INWORK.
		assertEquals("B", install.getRevision());
		assertTrue(repo.getXMLContent(install.getLocationURL()).contains("run setup"));
		RepoObject logo = repo.getRepoObjectForXMLURI("x-wc://file=logo.png", "RELEASED");
		assertArrayEquals(Files.readAllBytes(new File(DATA, "logo.png").toPath()), repo.getContentForLocationURL(logo.getLocationURL()));
	}

	@Test
	public void contentTheServerRefusesIsAnErrorNotContent() throws Exception {
		RepoObject logo = repo.getRepoObjectForXMLURI("x-wc://file=logo.png", "RELEASED");
		// the password goes to the configured server only, not to another host name that asks for it
		try {
			// The same URL under the name localhost must not get the credentials, so the server
			// answers Unauthorized.
			fail(repo.httpRequest.getBinaryContent(logo.getLocationURL().replace("127.0.0.1", "localhost")).length + " bytes");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unauthorized"));
		}
		repo.disconnect();
		repo.addParameter("password", "changed");
		// Reconnecting with the wrong password makes every following request fail.
		repo.connect();
		File target = new File(Files.createTempDirectory("wc").toFile(), "logo.png");
		try {
			repo.httpRequest.saveBinaryContent(logo.getLocationURL(), target);
			fail("saved " + target.length() + " bytes");
		} catch (Exception e) {
			// A failed save leaves no file behind at the target.
			assertFalse(target.exists());
		}
		try {
			// executeBaseGetContentItem is refused as well and reports the same Unauthorized
			// error.
			fail(repo.executeBaseGetContentItem(logo.getObjectId(), null, null).length + " bytes");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("Unauthorized"));
		}
	}

	@Test
	public void entitiesOfACommentedDoctypeBecomeIncludesInTheXIncludeNamespace() throws Exception {
		TestSupport.write(new File(data, "intro.xml"), "<?xml version=\"1.0\"?>\n"
				+ "<!-- <!DOCTYPE topic [<!ENTITY inst SYSTEM \"x-wc://file=install.xml\">]> -->\n<topic><p>&inst;</p></topic>\n");
		String xml = repo.getXMLContent(repo.getRepoObjectForXMLURI("x-wc://file=intro.xml").getLocationURL());
		assertTrue(xml, xml.contains("<topic xmlns:xi=\"http://www.w3.org/2001/XInclude\"><p><xi:include href=\"x-wc://file=install.xml\"/></p>"));
	}

	@Test
	public void xmlContentIsDecodedWithTheEncodingItsDeclarationNames() throws Exception {
		String xml = "<?xml version='1.0' encoding='ISO-8859-1' standalone=\"no\"?><p>Caf\u00e9</p>";
		// The é is a single ISO-8859-1 byte, so the text comes back equal only if the declared
		// encoding is used.
		assertEquals(xml, EncodingDetector.xmlToString(xml.getBytes(StandardCharsets.ISO_8859_1)));
	}

	@Test
	public void unknownFolderIsAnError() throws Exception {
		String container = repo.getObjectId("Manuals", WindchillRepository.OBJ_TYPE_LIBRARY);
		try {
			repo.executeGetFolder("/Default/Nowhere", container);
			fail();
		} catch (Exception e) {
			// The message names the path that was not found.
			assertTrue(e.getMessage(), e.getMessage().contains("Folder not found: /Default/Nowhere"));
		}
	}
}
