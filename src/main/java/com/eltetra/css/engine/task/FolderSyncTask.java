/*
 * Exports each selected repository object into a local folder tree and can write metadata beside
 * it. export() runs the XML pipeline or the binary delivery engine to write the file at a path
 * from buildTargetFileName(), waits until the file is completely written, then writes an XML
 * properties file and/or a JSON metadata fragment. Each JSON fragment is recorded in
 * jsonMetadataFiles, and executeTaskPostHook() merges the recorded fragments into
 * HARP-META/metadata.json and deletes them. initialize() must run first so exportToFolderPath is
 * set.
 */
package com.eltetra.css.engine.task;

import com.eltetra.cds.engine.filters.WCURLParseException;
import com.eltetra.css.engine.meta.IMetadataMapping;
import com.eltetra.css.engine.meta.Mapping;
import com.eltetra.repo.RepoObject;
import com.eltetra.reporting.ReportGenerator;
import com.eltetra.util.DOMUtils;
import com.eltetra.util.FileUtils;
import com.eltetra.util.FilenameUtils;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.OutputKeys;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This task will export content from a Windchill repository and store it in a folder on the local filesystem.
 * 
 */
public class FolderSyncTask extends AbstractXMLSyncTask {
	
	/**
	 * Set by export() just before the XML pipeline runs; the pipeline receives the task object
	 * itself under this name, not the string.
	 */
	public String urlLocation; //Passed to the XML pipeline (via this task) as the "urlLocation" parameter
	
	/**
	 * The JSON metadata fragments this task has written, each once, which executeTaskPostHook() merges.
	 */
	private Collection<File> jsonMetadataFiles = new LinkedHashSet<File>();
	
	@Override
	protected boolean fileExists(String fileName) throws Exception {
		File f = new File(fileName);
		return f.exists();
	}

	/**
	 * Empties the whole export folder after the base preparation, so a full sync starts with no
	 * files.
	 */
	@Override
	protected void prepareFullSync() throws Exception { 
		super.prepareFullSync();
		// wipe out folder
		File f = new File(exportToFolderPath);
		FileUtils.cleanDirectory(f); 
	}
	
	/**
	 * Matches by substring, not equality: the class is excluded when it contains any
	 * comma-separated entry, so "WTDocument,WTPart" excludes "wt.doc.WTDocument"; an empty setting
	 * excludes nothing.
	 */
	private boolean isExcluded(String className){
		if (!exclusionClasses.isEmpty()){
			if (exclusionClasses.contains(",")){
				String[] exArray = exclusionClasses.split(",");
				for (String exClass : exArray){
					if (className.contains(exClass))
						return true;
				}
			} else {
				if (className.contains(exclusionClasses)) return true;
			}
		}
		return false;
	}
	
	@Override
	public void export(RepoObject repoObj, String outputFile) {
		logger.trace("Entering Export");
		super.export(repoObj, outputFile);
		logger.trace("Getting URL");
		String locationUrl = repoObj.getLocationURL();
		logger.trace("URL:"+locationUrl);
		File targetFile = new File(outputFile);
		// The parent folders must exist before the pipeline or engine writes to outputFile.
		targetFile.getParentFile().mkdirs();
		
		String wcClass = repoObj.getAttributes().get("class");
		logger.trace(outputFile+"|"+locationUrl+"|"+outputFile);
		// An excluded object is only logged: no file, metadata or JSON fragment is written for it.
		if (isExcluded(wcClass)){
			logger.info("Excluded");
		} else {
			try {
				if (repoObj.isXML()) {
					urlLocation = locationUrl;
					xmlPipe.addParameter("outputFile", outputFile);
					xmlPipe.addParameter("urlLocation", this);
					xmlPipe.addParameter("baseFileName", outputFile);
					xmlPipe.addParameter("standalone", "no"); 
					xmlPipe.run();
				} else {
					binaryDeliveryEngine.addParameter("outputFile", outputFile);
					binaryDeliveryEngine.addParameter("urlLocation", locationUrl);
					binaryDeliveryEngine.run();
				}
				logger.trace("Pipeline Done");
				
				//Wait for file to be written completely before continuing. 
				while (!FileUtils.isCompletelyWritten(targetFile)) {
					logger.debug("Sleeping for 50 milliseconds-" + targetFile.getAbsolutePath());
					Thread.sleep(50);
				}
				
				
				// Metadata is written only after the wait above, once the exported file is
				// complete.
				if (outputMetadataFile) {
					logger.debug("Writing meta-"+outputFile);
					writePropertiesFile(repoObj, outputFile);
				}
				
				if (outputJSONMetadataFile) {
					Map<String, String> repoObjAttrs = repoObj.getAttributes();
					logger.trace(repoObj.getNumber()+" has the following attrs...");
					for (Map.Entry<String, String> attrEntry : repoObjAttrs.entrySet()) {
						logger.trace("\t"+attrEntry.getKey()+" - "+attrEntry.getValue());
					}
					
					writeJSONPropertiesFile(repoObj, outputFile, metadataMapping);
				}

			} catch (Exception e) {
				// A parse failure also logs the URL and downloaded content; every failure adds an
				// error entry to the report and is not rethrown, so export() returns normally.
				if(e instanceof WCURLParseException){
					WCURLParseException ex = (WCURLParseException)e;
					logger.error(String.format("Error parsing content downloaded from \"%s\":\n%s", ex.getUrl(), ex.getContent()));
				}
				logger.error(e.getMessage(), e);
				// Process Report Generation Div
				ReportGenerator.INSTANCE.writeErrorDiv("Error Processing Document:" + outputFile);
			}
		}
	}
	
	/**
	 * Removes the exported file and, when XML metadata output is on, its properties file; JSON
	 * fragments are left alone.
	 */
	@Override
	protected void deleteTargetFile(String targetFileName) throws Exception {
		logger.debug("Deleted local file " + targetFileName);
		File f = new File(targetFileName);
		FileUtils.deleteQuietly(f);
		if (outputMetadataFile) {
			String propertiesFileName = buildLocalFilePropertiesName(targetFileName);
			f = new File(propertiesFileName);
			FileUtils.deleteQuietly(f);
		}
	}

	/**
	 * Builds one JSON member, not a whole object: "relativePath":[attr, ...]. Mapped values are
	 * split on "|||", so "A|||B" becomes "A","B". The path loses exportToFolderPath after
	 * backslashes become slashes, e.g. C:\out\docs\a.xml under C:\out gives /docs/a.xml.
	 */
	protected void writeJSONPropertiesFile(RepoObject repoObj, String outputFile, IMetadataMapping metadataMapping) throws Exception {
		String propertiesFileName = buildLocalJSONFileName(outputFile);
		// An exported .json document keeps its content: its fragment goes beside it.
		if (propertiesFileName.equals(outputFile)) {
			propertiesFileName += JSON_METADATA_FILE_EXTENSION;
		}
		//path relative to the export folder, with forward slashes
		String relativeOutputPath = outputFile.replace("\\", "/").replace(exportToFolderPath.replace("\\", "/"), "");
		String json = "\"" + relativeOutputPath + "\":[";
		int i = 1;
		for (Mapping mapping : metadataMapping.getMappings()) {
			String key = mapping.Source;
			String target = mapping.Target;
			logger.trace("Processing attr:"+key+"|"+target);
			String cascades = mapping.Cascades;
			// Anything other than true, ignoring case, including null, is written as false.
			if (cascades == null || !cascades.equalsIgnoreCase("true")) {
				cascades = "false";
			}
			
			logger.trace("Processing attrVal:"+repoObj.getAttrValue(key));
			String[] values = repoObj.getAttrValue(key).split("\\|\\|\\|");
			
			String newVal = "";
			for (int j=0; j < values.length; j++) {
				if (j > 0) {
					newVal += ",";
				}
				newVal += JSONObject.quote(values[j]);
			}
			// Two quotes alone mean a single empty value; such mappings are skipped and do not
			// advance i.
			if (newVal.equals("\"\"")) {
				logger.debug("No Titania values generated for :" + target);
				continue;
			}
			String jsonAttr = "{\r\n" +
					"    \"name\" : \"" + target + "\",\r\n" + 
					"    \"value\" : [ " + newVal + " ],\r\n" + 
					"    \"calculated\" : false,\r\n" + 
					"    \"cascades\" : " + cascades + "\r\n" + 
					"  }";
			// i counts written attributes, so a comma precedes each attribute after the first even
			// when mappings were skipped.
			if (i > 1) {
				json += ",";
			}
			i++;
			json += jsonAttr;
		}
		
		json += "]";
		
		try (PrintWriter out = new PrintWriter(propertiesFileName)) {
			out.println(json);
		}
		// A set, so a fragment written twice is merged once.
		jsonMetadataFiles.add(new File(propertiesFileName));
	}
	
	
	
	
	/**
	 * Writes a Properties root with one Property per attribute and one Value per part; "A|||B"
	 * gives two Values, and "A|||" gives one because String.split drops trailing empty parts.
	 */
	protected void writePropertiesFile(RepoObject repoObj, String outputFile) throws Exception {
		Document propDoc = DOMUtils.newDocument("Properties");
		Element propEle = propDoc.getDocumentElement();
		Map<String, String> attrs = repoObj.getAttributes();
		for (String attrName : attrs.keySet()) {
			String attrValue = attrs.get(attrName);
			Element attrEle = propDoc.createElement("Property");
			attrEle.setAttribute("name", attrName);
			propEle.appendChild(attrEle);
			if (attrValue.contains("|||")) {
				String[] attrValues = attrValue.split("\\|\\|\\|");
				for (int i=0; i < attrValues.length; i++) {
					String curAttrVal = attrValues[i];
					Element attrValueEle = propDoc.createElement("Value");
					DOMUtils.setNodeText(attrValueEle, curAttrVal);
					attrEle.appendChild(attrValueEle);
				}
			} else {
				Element attrValueEle = propDoc.createElement("Value");
				DOMUtils.setNodeText(attrValueEle, attrValue);
				attrEle.appendChild(attrValueEle);
			}
		}
		
		//write properties file
		Properties outputProperties = DOMUtils.getDocTypeProperties(propDoc);
		// Falls back to empty output properties so indentation can still be set.
		if (outputProperties == null) {
			outputProperties = new Properties();
		}
		outputProperties.put(OutputKeys.INDENT, "yes");
		String propertiesFileName = buildLocalFilePropertiesName(outputFile);
		DOMUtils.write(propDoc, new File(propertiesFileName), outputProperties, false);
	}
	
	@Override
	public void initialize() throws Exception {
		super.initialize();
		
		exportToFolderPath = getRequiredParam("exportToFolderPath");
	}
	
	@Override
	protected void executeTaskPostHook() throws Exception {
		// Wraps the fragments in braces, comma-separated: "/a.xml":[...] and "/b.xml":[...] become
		// {"/a.xml":[...],"/b.xml":[...]}. Each fragment is deleted once appended; nothing is
		// written when none was recorded, and a failure is only printed, so the base hook still
		// runs.
		try {
			// The fragments written by writeJSONPropertiesFile, not the exported .json documents,
			// are merged into HARP-META/metadata.json.
			if (jsonMetadataFiles.size() > 0) {
				File harpMeta = new File(exportToFolderPath, "HARP-META");
				harpMeta.mkdirs();
				PrintWriter out = new PrintWriter(new File(harpMeta, "metadata.json"));
				out.append("{");
				int count = 1;
				for (File metadataFile : jsonMetadataFiles) {
					// Skips a fragment that bears the merged file's own name.
					if (metadataFile.getName().equals("metadata.json"))
						continue;
					String fileMetaString = "";
					// count advances only for appended fragments, so skipped ones never cause a
					// stray comma.
					if (count > 1)
						fileMetaString += ",";
					logger.info("Writing Metadata:" + metadataFile.getAbsolutePath());
					fileMetaString += new String(Files.readAllBytes(Paths.get(metadataFile.getAbsolutePath())));
					out.append(fileMetaString);
					count++;
					metadataFile.delete();
				}
				out.append("}");
				out.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		super.executeTaskPostHook();
	}
	
	/**
	 * Joins the optional container folder, the localized folder path when mirroring, and the
	 * generated file name under exportToFolderPath. Square brackets are removed from the folder
	 * part only, so a container "[Lib]" becomes folder "Lib" while the file name keeps any
	 * brackets.
	 */
	@Override
	public String buildTargetFileName(RepoObject repoObject) throws Exception {
		String targetFolderPath = "";
		
		if (mirrorRepositoryFolderPaths) {
			//include container as the root folder
			if (containerNameAsRootFolder) {
				targetFolderPath = repoObject.getContainerName();
			}
			String localPath = localizeObjectFolderPath(repoObject.getFolderPath());
			targetFolderPath = FilenameUtils.concat(targetFolderPath, localPath);
		}
		
		String filename = getTargetFileName(repoObject, ensureFileUniqueness, nameByNumber, filenameAppender);
		targetFolderPath = targetFolderPath.replace("[", "").replace("]", "");
		String relativeFragment = FilenameUtils.concat(targetFolderPath, filename);
		String absoluteFileName = FilenameUtils.concat(exportToFolderPath, relativeFragment);
		return absoluteFileName;
	}
}
