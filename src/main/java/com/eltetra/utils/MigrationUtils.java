/*
 * Walks an export folder and pushes each file's content to server projects chosen by one metadata
 * key (updateKey), read from a JSON map keyed by paths relative to the root folder. Each key value
 * is searched on the server; for every matching object the file, and first the files its XML
 * attributes reference, are uploaded to that object's project. When nothing matches and the file
 * is a DITA map, topic or XML file, a project is found by display name or created from a title
 * XPath and name template, and the map with its references is uploaded there. UploadTracker is the
 * shared record consulted to skip a project and path it already reports. Most failures are logged
 * and skipped per file, value or object, not thrown.
 */
package com.eltetra.utils;

import com.eltetra.TDApi;
import com.eltetra.TitaniaObject;
import com.eltetra.UploadTracker;
import com.eltetra.config.SyncConfigTask;
import com.eltetra.config.TDConfig;
import com.eltetra.harp.client.dto.HARPMetadataEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MigrationUtils {
	private static Log log = LogFactory.getLog(MigrationUtils.class);

	/**
	 * Recurses depth first while rootFolder stays fixed, so every relative path is measured from
	 * the same root. listFiles gives null for a non-directory or an I/O error, and then nothing is
	 * done.
	 */
	public static void updateOtherCopies(File rootFolder, File exportFolder, TDConfig tdRepoConfig, JSONObject metadataJson, TDApi searchAPI,
			String updateKey, SyncConfigTask task, Date timeStamp) {
		File[] allContents = exportFolder.listFiles();
		if (allContents != null) {
			for (File curFile : allContents) {
				if (curFile.isDirectory()) {
					updateOtherCopies(rootFolder, curFile, tdRepoConfig, metadataJson, searchAPI, updateKey, task, timeStamp);
				} else {
					if (!curFile.getName().equals("metadata.json")) {
						// E.g. root /data/export and file /data/export/maps/a.ditamap give
						// "/maps/a.ditamap"; the leading slash stays, and the metadata lookups
						// retry without it.
						String relativeProjectRootPath = curFile.getAbsolutePath().replace(rootFolder.getAbsolutePath(), "").replace("\\", "/");
						log.info("Attempting to update file - " + relativeProjectRootPath);
						// The same TDApi is passed as both the search client and the upload
						// client.
						findAndUpdateFile(rootFolder, tdRepoConfig, metadataJson, curFile, relativeProjectRootPath, searchAPI, updateKey, task,
								searchAPI, timeStamp);
					}
				}
			}
		}
	}

	/**
	 * For each value of updateKey in the file's metadata, pages through server search results and
	 * updates every object found; a value with no match goes to the publication branch instead.
	 */
	private static void findAndUpdateFile(File rootFolder, TDConfig tdRepoConfig, JSONObject metadataJson, File fileToUpload, String relativeProjectRootPath,
			TDApi searchAPI, String updateKey, SyncConfigTask task, TDApi api, Date timeStamp) {
		try {
			JSONArray keyValues = getMetadataValuesByKeyForFile(metadataJson, relativeProjectRootPath, updateKey);
			if (keyValues != null) {
				Iterator<Object> it = keyValues.iterator();
				while (it.hasNext()) {
					// A value that is not a string throws here; the outer catch then ends work on
					// this file, including its remaining values.
					String val = (String) it.next();
					log.info(val + " found local for file " + relativeProjectRootPath);
					String query;
					// Values with spaces, parentheses or slashes query only the exact key field.
					// Otherwise the basename wildcard is added: updateKey "bookid" and value
					// "MAP-1001" give (bookid_md:"MAP-1001")OR(basename_md:*MAP-1001*).
					if (val.contains(" ") || val.contains("(") || val.contains(")") || val.contains("\\") || val.contains("/")) {
						query = "(" + updateKey + "_md:\"" + val + "\")";
					} else {
						query = "(" + updateKey + "_md:\"" + val + "\")OR(basename_md:*" + val + "*)";
					}
					boolean lastPage = false;
					int page = 0;
					int maxResults = 20;
					boolean existInTitania = false;
					// Pages start at 0 with 20 results each and stop when the response sets
					// lastPage; existInTitania turns true once any page yields an object.
					while (!lastPage) {
						JSONObject responsePage = searchAPI.executeSearch(query, Integer.toString(maxResults), Integer.toString(page));
						lastPage = responsePage.getBoolean("lastPage");
						ArrayList<TitaniaObject> titaniaObjectsPage = TDApi.getTitaniaObjects(responsePage);
						log.info(titaniaObjectsPage.size() + " results found in Titania for " + query);
						Iterator<TitaniaObject> tObIt = titaniaObjectsPage.iterator();
						while (tObIt.hasNext()) {
							existInTitania = true;
							TitaniaObject curObj = tObIt.next();
							log.info("Server object found for " + val);
							try {
								// Metadata and the parsed map are rebuilt for every object.
								// References are pushed to the object's project before the file
								// itself, and a failure here skips only this object.
								ArrayList<HARPMetadataEntry> tdMeta = getTDMetadataForFile(metadataJson, relativeProjectRootPath);
								String breadcrumbs = "";
								String[] fileReferenceAttributes = task.getParamValue("fileReferenceAttributes").split(",");
								Document doc = loadBookmap(fileToUpload);
								if (doc != null) {
									recurseAndUpload(breadcrumbs, updateKey, doc.getDocumentElement(), fileToUpload, rootFolder, metadataJson, api,
											curObj.getProjectKey(), fileReferenceAttributes);
								}
								// The object's project key and server path identify an upload; a
								// pair the tracker already reports is not sent again.
								if (UploadTracker.INSTANCE.hasReference(curObj.getProjectKey(), curObj.getPropertyVal("path"))) {
									log.trace("File Already Uploaded:" + curObj.getProjectKey() + "-" + curObj.getPropertyVal("path"));
								} else {
									api.updateFile(curObj.getProjectKey(), curObj.getPropertyVal("path"), fileToUpload, tdMeta);
								}
							} catch (Exception ex) {
								log.warn("Error processing object...");
								ex.printStackTrace();
							}
						}
						page++;
					}
					// Only a parseable map, topic or XML file can start a new project; any other
					// unmatched file is left alone.
					if (!existInTitania) {
						log.info(val + " does not exist in Titania. Checking if it is a publication");
						Document bookmap = loadBookmap(fileToUpload);
						if (bookmap != null) {
							// Is a publication
							String titleXPath = task.getParamValue("titleXPath");
							if ((titleXPath != null) && (!titleXPath.isEmpty())) {
								// Attempt to create project
								String bookTitle = getBookTitle(bookmap, titleXPath);
								if ((bookTitle != null) && (!bookTitle.isEmpty())) {
									log.info("Publication Title Found - " + bookTitle);
									String orgKey = tdRepoConfig.getParam("organizationKey");
									String titaniaProjectName = task.getParamValue("titaniaProjectNameString");
									String newBookTitle;
									// E.g. template "${bookid} - ${titleXPathValue}" with title
									// "Guide" first becomes "${bookid} - Guide". Splitting on "${"
									// gives the pieces "" and "bookid} - Guide", so "bookid" is
									// looked up and the name becomes "MAP-1001 - Guide". A
									// placeholder with no metadata value stays literal.
									if (titaniaProjectName != null) {
										newBookTitle = titaniaProjectName.replace("${titleXPathValue}", bookTitle);
										// For each variable in string replace with a real value.
										ArrayList<HARPMetadataEntry> tdMeta = getTDMetadataForFile(metadataJson, relativeProjectRootPath);
										String[] pieces = newBookTitle.split(Pattern.quote("${"));
										for (String piece : pieces) {
											if ((piece != null) && (!piece.isEmpty())) {
												if (piece.contains("}")) {
													String curPiece = piece.substring(0, piece.indexOf("}"));
													String metVal = getTDMetadataVal(tdMeta, curPiece);
													if (metVal != null) {
														newBookTitle = newBookTitle.replace("${" + curPiece + "}", metVal);
													}
												}
											}
										}
									} else {
										// Without a template the name is the key value, a space,
										// and the title, e.g. "MAP-1001 Guide".
										newBookTitle = val + " " + bookTitle;
									}
									createProjectAndUploadResources(updateKey, val, bookmap, fileToUpload, newBookTitle, keyValues, searchAPI, rootFolder,
											metadataJson, task, orgKey);
								}
							} else {
								log.warn("Unable to create project due to missing titleXPath.");
							}
						}
					} else {
						// Only the bare file name is added to the manifest, not its relative path.
						api.addFileToManifest(fileToUpload.getName());
					}
				}
			} else {
				log.warn("Skipping due to missing updateKey values for - " + relativeProjectRootPath);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Matches the field name case-insensitively and returns the first value the entry's iterator
	 * yields; null if no entry has that name or its value set is empty.
	 */
	private static String getTDMetadataVal(ArrayList<HARPMetadataEntry> tdMeta, String fieldName) {
		Iterator<HARPMetadataEntry> it = tdMeta.iterator();
		while (it.hasNext()) {
			HARPMetadataEntry curEntry = it.next();
			if (curEntry.getName().equalsIgnoreCase(fieldName)) {
				Iterator<Object> subIt = curEntry.getValue().iterator();
				if (subIt.hasNext()) {
					return subIt.next().toString();
				}
			}
		}
		return null;
	}

	/**
	 * Tries the path as given, then without its leading slash, and returns the value array of the
	 * first item whose name equals updateKey ignoring case. Null means no entry for the path, no
	 * such name, or a parse error.
	 */
	private static JSONArray getMetadataValuesByKeyForFile(JSONObject metadataJson, String relativePath, String updateKey) {
		try {
			if (!metadataJson.has(relativePath)) {
				if (relativePath.startsWith("/")) {
					if (metadataJson.has(relativePath.substring(1))) {
						relativePath = relativePath.substring(1);
					} else {
						log.warn("No metadata found for file-" + relativePath);
						return null;
					}
				} else {
					log.warn("No metadata found for file-" + relativePath);
					return null;
				}
			}
			JSONArray objMetadata = metadataJson.getJSONArray(relativePath);
			Iterator<Object> it = objMetadata.iterator();
			while (it.hasNext()) {
				log.info("Metadata found for " + relativePath);
				JSONObject metObj = (JSONObject) it.next();
				if (metObj.getString("name").equalsIgnoreCase(updateKey))
					return metObj.getJSONArray("value");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		log.warn("No metadata found for file-" + relativePath);
		return null;
	}

	/**
	 * Converts every metadata item of the file into an entry of name and value set, so duplicate
	 * values collapse. An item lacking a value array makes getJSONArray throw, and the whole
	 * method then returns null.
	 */
	private static ArrayList<HARPMetadataEntry> getTDMetadataForFile(JSONObject metadataJson, String relativePath) {
		try {
			ArrayList<HARPMetadataEntry> titaniaMetadata = new ArrayList<HARPMetadataEntry>();
			if (!metadataJson.has(relativePath)) {
				if (relativePath.startsWith("/")) {
					if (metadataJson.has(relativePath.substring(1))) {
						relativePath = relativePath.substring(1);
					} else {
						log.warn("No metadata found for file-" + relativePath);
						return null;
					}
				} else {
					log.warn("No metadata found for file-" + relativePath);
					return null;
				}
			}
			JSONArray objMetadata = metadataJson.getJSONArray(relativePath);
			Iterator<Object> it = objMetadata.iterator();
			log.info("Metadata found for " + relativePath);
			while (it.hasNext()) {
				JSONObject metObj = (JSONObject) it.next();
				JSONArray values = metObj.getJSONArray("value");
				if (values != null) {
					Iterator<Object> vit = values.iterator();
					String name = metObj.getString("name");
					Set<Object> tdValues = new HashSet<Object>();
					while (vit.hasNext()) {
						tdValues.add((String) vit.next());
					}
					HARPMetadataEntry harpMeta = new HARPMetadataEntry(name, tdValues);
					titaniaMetadata.add(harpMeta);
				}
			}
			return titaniaMetadata;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		log.warn("No metadata found for file-" + relativePath);
		return null;
	}

	/**
	 * Only .ditamap, .dita and .xml names are parsed; any other file, or one that fails to parse,
	 * yields null and is treated as not a publication.
	 */
	private static Document loadBookmap(File file) {
		try {
			if (file.getName().endsWith(".ditamap") || file.getName().endsWith(".dita") || file.getName().endsWith(".xml")) {
				return loadXMLDocument(file);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Validation is off and neither external DTDs nor external entities are loaded, so a file
	 * whose DOCTYPE names a DTD parses without fetching it.
	 */
	private static Document loadXMLDocument(File file) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setValidating(false);
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://xml.org/sax/features/namespaces", false);
		dbf.setFeature("http://xml.org/sax/features/validation", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// Do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(file);
	}

	private static void createProjectAndUploadResources(String updateKey, String updateVal, Document bookmap, File bmFile, String projectName,
			JSONArray keyValues, TDApi api, File rootFolder, JSONObject metadataJson, SyncConfigTask task, String orgKey) throws Exception {
		String pk = null;
		// A project whose display name contains the key value, not as part of a longer value, is
		// reused before a new one is created. The first match in the account's membership list
		// wins.
		String existingPK = getProjectByBookNumber(api, updateVal);
		if ((existingPK != null) && (!existingPK.isEmpty())) {
			pk = existingPK;
		} else {
			pk = createProject(bookmap, bmFile, keyValues, api, orgKey, projectName);
		}
		// A comma-separated list of attribute names, e.g. "href,conref", whose values are followed
		// as file references.
		String[] fileReferenceAttributes = task.getParamValue("fileReferenceAttributes").split(",");
		// Uploads happen only when a project key was found or created; createProject yields null
		// when the project name is null.
		if (pk != null && !pk.equals("")) {
			log.info("Project created:" + pk + " in org:" + orgKey + ". UploadingResources...");
			uploadResources(updateKey, bookmap, bmFile, keyValues, api, pk, rootFolder, metadataJson, fileReferenceAttributes);
		}
	}

	private static String getProjectByBookNumber(TDApi api, String updateVal) {
		JSONObject harpAccount = api.getAccountDetails();
		if (harpAccount != null) {
			// Memberships are checked in account order.
			JSONArray projectList = harpAccount.getJSONArray("projectMemberships");
			for (int i = 0; i < projectList.length(); i++) {
				JSONObject project = projectList.getJSONObject(i);
				String displayName = project.getString("displayName");
				// MAP-1001 stands alone in "MAP-1001 Guide", but not in "MAP-10010 Other Book".
				if (Pattern.compile("(?<![\\w.-])" + Pattern.quote(updateVal) + "(?![\\w.-])").matcher(displayName).find()) {
					return project.getString("identity");
				}
			}
		}
		return null;
	}

	/**
	 * Sends every file reachable through the reference attributes, then the map itself under its
	 * path relative to the root folder.
	 */
	private static void uploadResources(String updateKey, Document bookmap, File bmFile, JSONArray keyValues, TDApi api, String projectKey, File rootFolder,
			JSONObject metadataJson, String[] fileReferenceAttributes) throws Exception {
		Node cNode = bookmap.getDocumentElement();
		String breadcrumbs = "";
		recurseAndUpload(breadcrumbs, updateKey, cNode, bmFile, rootFolder, metadataJson, api, projectKey, fileReferenceAttributes);

		String titaniaRelativePath = bmFile.getAbsolutePath().replace(rootFolder.getAbsolutePath(), "").replace("\\", "/");
		log.info("Attempting to upload the resource(" + titaniaRelativePath + ") to project(" + projectKey + ")");
		ArrayList<HARPMetadataEntry> bookmapMetadata = getTDMetadataForFile(metadataJson, titaniaRelativePath);
		api.updateFile(projectKey, titaniaRelativePath, bmFile, bookmapMetadata);
	}

	/**
	 * Children are visited before the element's own attributes, so the deepest references are
	 * handled first. breadcrumb holds the pipe-separated key values of the maps on the current
	 * chain; an extension made here is seen by later attributes of this element and by its
	 * descent, not by siblings.
	 */
	private static void recurseAndUpload(String breadcrumb, String updateKey, Node cNode, File bookmap, File projectFolder, JSONObject metadataJson, TDApi api,
			String projectKey, String[] fileReferenceAttributes) {
		if (cNode.hasChildNodes()) {
			NodeList cNodes = cNode.getChildNodes();
			for (int i = 0; i < cNodes.getLength(); i++) {
				recurseAndUpload(breadcrumb, updateKey, cNodes.item(i), bookmap, projectFolder, metadataJson, api, projectKey, fileReferenceAttributes);
			}
		}
		if (cNode.getNodeType() == Node.ELEMENT_NODE) {
			Element curElem = (Element) cNode;
			for (String curRef : fileReferenceAttributes) {
				if (curElem.hasAttribute(curRef)) {
					String reference = curElem.getAttribute(curRef);
					// The fragment is dropped: "topics/a.dita#t1" becomes "topics/a.dita", and a
					// bare "#t1" becomes empty and is skipped.
					if (reference.contains("#")) {
						reference = reference.substring(0, reference.indexOf("#"));
					}
					if ((reference != null) && (!reference.isEmpty())) {
						// References resolve against the referencing file's folder; a target that
						// does not exist is skipped silently.
						File fileReference = new File(bookmap.getParentFile(), reference);
						if (fileReference.exists()) {
							try {
								String titaniaRelativePath = fileReference.getAbsolutePath().replace(projectFolder.getAbsolutePath(), "").replace("\\", "/");
								if (UploadTracker.INSTANCE.hasReference(projectKey, titaniaRelativePath)) {
									log.info("File Already Uploaded:" + projectKey + "-" + titaniaRelativePath);
								} else {
									JSONArray keyVals = getMetadataValuesByKeyForFile(metadataJson, titaniaRelativePath, updateKey);
									// A referenced file needs updateKey metadata to be uploaded;
									// its first value is the key used for the cycle check.
									if ((keyVals == null) || (keyVals.length() <= 0)) {
										log.warn("No metadata found for " + titaniaRelativePath);
									} else {
										String keyVal = keyVals.getString(0);
										ArrayList<HARPMetadataEntry> tdMet = getTDMetadataForFile(metadataJson, titaniaRelativePath);
										try {
											if (fileReference.getName().endsWith(".ditamap") || fileReference.getName().endsWith(".dita")
													|| fileReference.getName().endsWith(".xml")) {
												Document document = loadXMLDocument(fileReference);
												// E.g. breadcrumb "|A|B" with key "B" tests "|A|B|"
												// for "|B|", finds it, and stops descending; key "C"
												// extends it to "|A|B|C". The trailing pipe keeps
												// "B" from matching inside "BB".
												if (!(breadcrumb + "|").contains("|" + keyVal + "|")) {
													breadcrumb = breadcrumb + "|" + keyVal;
													recurseAndUpload(breadcrumb, updateKey, document.getDocumentElement(), fileReference, projectFolder,
															metadataJson, api, projectKey, fileReferenceAttributes);
												} else {
													log.info("A circular reference has been identified.(" + keyVal + ") found in (" + breadcrumb + ")");
												}
											}
										} catch (Exception ex) {
											ex.printStackTrace();
										}
										log.info("Attempting to upload(" + titaniaRelativePath + ") to project (" + projectKey + ")");
										// The file is uploaded after its own references even when
										// parsing it failed or a cycle stopped the descent.
										api.updateFile(projectKey, titaniaRelativePath, fileReference, tdMet);
									}
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	private static String createProject(Document bookmap, File bmFile, JSONArray keyValues, TDApi api, String orgKey, String projectName) throws Exception {
		if (projectName != null) {
			// Without an organization key no project can be created. The exception ends the work
			// on this file in findAndUpdateFile, so this and its remaining key values get no uploads.
			if ((orgKey != null) && (!orgKey.isEmpty())) {
				return api.createOrgProject(projectName, orgKey);
			} else {
				throw new Exception("No organization defined to create new projects in...");
			}
		} else {
			// With no name no project is made, and the caller uploads nothing.
			log.warn("No book title found for " + bmFile.getAbsolutePath());
		}
		return null;
	}

	/**
	 * Tries each comma-separated XPath in order against the root element and returns the first
	 * non-empty string result, e.g. "/bookmap/booktitle/mainbooktitle,/map/title". A compile or
	 * evaluation error ends the loop and returns null.
	 */
	private static String getBookTitle(Document bookmap, String xpathString) {
		try {
			String[] titleXPaths = xpathString.split(",");
			Element rootNode = bookmap.getDocumentElement();
			for (String titleXPath : titleXPaths) {
				log.trace("Attempting to get bookmap title from:" + titleXPath);
				XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xpath = xPathfactory.newXPath();
				XPathExpression expr = xpath.compile(titleXPath);
				String title = expr.evaluate(rootNode);
				if ((title != null) && (!title.isEmpty())) {
					return title;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}
