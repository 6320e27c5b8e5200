/*
 * Scans a directory tree for XML files whose root element is shellmap, and turns each one's
 * "shellmap.profile" composer parameter into a ditaval filter file beside it. findShellMaps parses
 * each file into a ShellMap, which holds the parsed DOM. getProfilingInfo reads and rewrites the
 * parameter, and createProfilingFile writes the ditaval. Then insertDitavalReference adds a data
 * element pointing to that file, and saveAndClose writes the DOM back over the source; the map is
 * rewritten only when the ditaval file was written.
 */
package com.eltetra.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ShellMap {

	private static Log log = LogFactory.getLog(ShellMap.class);

	/**
	 * The parsed document; getProfilingInfo and insertDitavalReference change it in place, and
	 * saveAndClose serializes those changes.
	 */
	private Document doc;

	public ShellMap(File file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating( false );
	    
		// DTD grammars and external entities are not loaded, so parsing needs no DTD on disk; if
		// the parser does not support one of these features, setFeature throws and the constructor
		// fails.
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setEntityResolver(entityResolver);
		doc = db.parse(file);
	}

	private EntityResolver entityResolver = new EntityResolver()
			{
		// For system ids containing "foo.dtd" an empty source is returned, so that reference
		// resolves to nothing; returning null leaves resolution to the parser's default.
		public InputSource resolveEntity(String publicId,String systemId)throws SAXException,
		java.io.IOException
		{
			if(systemId.contains("foo.dtd"))
				return new InputSource(new StringReader(""));
			else
				return null;
		}
			};

			/**
			 * True only when the root element's tag is exactly "shellmap"; any exception while
			 * reading it gives false.
			 */
			public boolean isShellMap(){
				try {
					String tagName = doc.getDocumentElement().getTagName();
					return tagName.equals("shellmap");
				}
				catch (Exception e){
					return false;
				}
			}

			public static void findShellMaps(File directory) {
				File[] xmlFiles = directory.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						// The suffix match is case-sensitive, so files ending in ".XML" are
						// skipped.
						if (name.endsWith(".xml")) return true;
						return false;
					}
				});			
				// listFiles returns null for a path that is not a readable directory: nothing to do.
				if (xmlFiles == null) {
					return;
				}
				// A failure on one file is logged and the loop moves on, so one bad file does not
				// stop the scan.
				for (File xmlFile : xmlFiles){
					try {
						ShellMap sm = new ShellMap(xmlFile);
						if (sm.isShellMap()) {
							log.info("Shellmap Found - " + xmlFile.getAbsolutePath());
							HashMap<String, String[]> profilingInfo = sm.getProfilingInfo();						

							String ditavalFilename = createProfilingFile(xmlFile, profilingInfo, log);

							log.info("Creating Shellmap Profiling Information File...");
							// An empty name means the ditaval write failed, and the map is then
							// left untouched on disk.
							if (!ditavalFilename.isEmpty()) {
								log.info("Attempting to insert ditaval reference");
								sm.insertDitavalReference(ditavalFilename);
								sm.saveAndClose(xmlFile);
							}
						}
					}
					catch (Exception ex) {
						log.warn("Error processing shellmap" + xmlFile.getAbsolutePath());
						log.warn(ex.getMessage());
						ex.printStackTrace();
					}
				}


				// Subdirectories are walked after this directory's files, depth first.
				for (File dir : directory.listFiles()) {
					if (dir.isDirectory()) {
						findShellMaps(dir);
					}
				}
			}

			private void saveAndClose(File xmlFile) throws Exception {
				try {
					Transformer transformer = TransformerFactory.newInstance().newTransformer();
					transformer.setOutputProperty(OutputKeys.INDENT, "yes");
					transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
					transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
					transformer.setOutputProperty(OutputKeys.METHOD, "xml");

					DOMImplementation domImpl = this.doc.getImplementation();
					// The doctype is always written with these fixed public and system ids,
					// whatever the parsed file declared; the DocumentType object only carries them
					// to the transformer.
					DocumentType doctype = domImpl.createDocumentType("shellmap", "-//Oberon//DTD DITA ShellMap//EN", "shellmap.dtd");
					transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, doctype.getPublicId());
					transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, doctype.getSystemId());

					// The map is written in memory first, so a failed transform leaves the file as it
					// was, and the failure goes to the caller, which logs it.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					Result output = new StreamResult(bytes);
					Source input = new DOMSource(this.doc);
					transformer.transform(input, output);
					xmlFile.delete();
					Files.write(xmlFile.toPath(), bytes.toByteArray());
				}
				catch (Exception ex) {
					throw ex;
				}
			}


			private void insertDitavalReference(String ditavalFilename) {
				NodeList shellmapMeta = doc.getElementsByTagName("shellmapmeta");
				// With zero or several shellmapmeta elements nothing is inserted, yet the caller
				// still saves the map; otherwise the new element goes after that element's
				// existing children.
				if (shellmapMeta.getLength() == 1) {
					Element ditavalRef = doc.createElement("data");
					ditavalRef.setAttribute("format", "ditaval");
					ditavalRef.setAttribute("href", ditavalFilename);
					ditavalRef.setAttribute("name", "ditavalref");
					ditavalRef.setAttribute("scope", "local");
					shellmapMeta.item(0).appendChild(ditavalRef);
				}
			}

			private static String createProfilingFile(File shellmap,
					HashMap<String, String[]> profilingInfo, Log log) {
				try {
					// Every ".xml" in the name is swapped, so "a.xml.xml" becomes
					// "a.ditaval.ditaval".
					File outputFile = new File(shellmap.getParentFile().getAbsolutePath(), shellmap.getName().replace(".xml", ".ditaval"));
					log.info("Atttempting to ceate ditaval file - " + outputFile.getAbsolutePath());
					String profileXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<val>";
					// Each key gets one exclude rule followed by one include rule per value;
					// audience mapped to {admin, user} yields an exclude for audience and includes
					// for admin and user. Keys come in HashMap order, so their order in the file
					// can vary.
					Iterator it = profilingInfo.entrySet().iterator();
					while (it.hasNext()) {

						Map.Entry pair = (Map.Entry)it.next();
						String key = escapeXml((String) pair.getKey());
						String[] values = (String[]) pair.getValue();
						profileXML += "<prop action=\"exclude\" att=\"" + key + "\"/>\n";						
						for (String val : values) {
							profileXML += "<prop action=\"include\" att=\"" + key + "\" val=\"" + escapeXml(val) + "\"/>\n";
						}
					}  

					profileXML += "</val>";

					PrintWriter out = new PrintWriter(outputFile.getAbsolutePath() );
					out.println(profileXML);
					out.close();
					// Only the bare name is returned, so the href added to the map is relative to
					// the map's own folder.
					return outputFile.getName();
				}
				catch (Exception ex) {
					log.warn("Failed to ceate ditaval file...");
					log.warn(ex.getMessage());
					ex.printStackTrace();
					return "";
				}

			}

			// Escapes text for use inside a double-quoted XML attribute value
			private static String escapeXml(String text) {
				// The ampersand is replaced first so the entities added afterwards are not escaped
				// again; "a&<b" becomes "a&amp;&lt;b".
				return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
			}

			private HashMap<String, String[]> getProfilingInfo() {
				HashMap<String, String[]> cpValueMap = new HashMap();
				// The profile value alternates keys and values separated by '^';
				// each value may list several entries separated by ';'
				NodeList cParams = doc.getElementsByTagName("composer-param");
				for (int i=0; i < cParams.getLength(); i++) {
					Element composerParam = (Element) cParams.item(i);
					if (composerParam.getAttribute("name").equals("shellmap.profile")){
						String composerParamValue = composerParam.getAttribute("value");
						// PDF output values become HTML; the rewritten value is also stored back
						// on the element below, so it reaches the file only if the map is saved.
						composerParamValue = composerParamValue.replace("output^PDF", "output^HTML").replace("output^pdf", "output^HTML");
						String[] cpSections = composerParamValue.split("\\^");
						// An odd trailing section has no value and is dropped, and split discards
						// trailing empty strings, so "a^" gives no pair. Example:
						// "audience^admin;user^output^pdf" becomes "...output^HTML", splits into
						// four sections, and yields audience→{admin,user} and output→{HTML}.
						int pairCount = cpSections.length / 2;
						for (int pair=0; pair<pairCount; pair++){
							int curIndex = pair * 2;
							String key = cpSections[curIndex];
							String value = cpSections[curIndex +1];
							String[] values = value.split(";");
							// A repeated key, in this or another shellmap.profile parameter,
							// replaces the earlier values.
							cpValueMap.put(key, values);

						}
						composerParam.setAttribute("value", composerParamValue);
					}
				}
				return cpValueMap;
			}			
}
