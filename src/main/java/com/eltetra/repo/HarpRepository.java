package com.eltetra.repo;

import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.MetadataHelper;
import com.eltetra.harp.client.dto.HARPFileHeaders;
import com.eltetra.harp.client.dto.HARPFileIdentifier;
import com.eltetra.harp.client.dto.HARPFileProcessingInfo;
import com.eltetra.harp.client.dto.HARPFileProperties;
import com.eltetra.harp.client.dto.HARPFileRecord;
import com.eltetra.harp.client.dto.HARPImportResult;
import com.eltetra.util.IOUtils;
import com.eltetra.util.StringUtils;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation class for Repository.
 * 
 *
 */
@Deprecated
public class HarpRepository extends AbstractRepository {
	
	protected Log logger = LogFactory.getLog(this.getClass());
	
	/**
	 * HARP session.
	 */
	protected HarpSession sess = null;
	
	/**
	 * Project key.
	 */
	protected String projectKey = null;
	
	/**
	 * Connection state. 
	 */
	protected boolean isConnected = false;
	

	/************************************************************************
	 * Constructors
	 ************************************************************************/
	
	/**
	 * Constructor.
	 */
	public HarpRepository() {

	}

	public static String getRepositoryName() {
		return "harp";
	}
	
	/**
	 * Connects to repository
	 * @throws Exception
	 */
	@Override
	public void connect() throws Exception {
		
		// Calling connect again is a no-op; a new session is only created after disconnect.
		if(isConnected) {
			return;
		}
		
		// Get connection params
		String url = getRequiredParam("url");		
		String username = getRequiredParam("username");
		String password = getRequiredParam("password");
		// The project key is kept for every later call on the session.
		projectKey = getRequiredParam("projectKey");
		
		// Init and connect
		this.sess = new HarpSession(url);
		this.sess.login(username, password);
		this.isConnected = true;
		
		logger.info("Connected");
		
	}
	
	/**
	 * Disconnects from repository
	 * @throws Exception
	 */
	@Override
	public void disconnect() throws Exception {
		
		if(!isConnected) {
			return;
		}
		
		// disconnect
		this.sess.logout();
		this.sess = null;
		this.isConnected = false;
		
		logger.info("Disconnected");
	}
	
	/**
	 * Reprocess the project
	 * @throws Exception
	 */
	public void reprocessProjectContent() throws Exception {
		// reprocess the project content
		sess.reprocessProjectContent(projectKey, true);
	}
	
	/*****************************************************
	 * File and folder management
	 ****************************************************/

	/**
	 * Determines whether a file exists in a project folder.
	 * @param projectPathName The file name (path within the project folder).
	 * @throws Exception 
	 */
	public boolean fileExists(String projectPathName) throws Exception {
	
		// convert to URI
		String uri = convertFilePathToURI(projectPathName, false);		
		
		HARPFileHeaders headers = sess.getFileHeaders(projectKey, uri);
		if (headers == null) {
			return false;
		} else {
			return true;
		}			
	}

	/**
	 * Deletes a file in a project folder.
	 * @param projectPathName The file name (path within the project folder).
	 * @throws Exception 
	 */
	public void deleteFile(String projectPathName) throws Exception {
		// Missing files are skipped quietly, so deleting twice does not fail.
		if (!fileExists(projectPathName)) return;
		
		// convert to URI
		String uri = convertFilePathToURI(projectPathName, false);		
		
		HARPFileRecord fileRec = sess.getFileRecord(projectKey, uri);	
		HARPFileIdentifier fileId = fileRec.getIdentifier();
		sess.deleteFile(fileId);
	}
	
	/**
	 * Deletes all files in a project folder.
	 * @param folderPathName The folder name (path within the project folder).
	 * @throws Exception 
	 */
	public void deleteAllFolderFiles(String folderPathName) throws Exception {
		// convert folder pathname to project URI		
		folderPathName = convertFolderPathToURI(folderPathName, false);
		
		logger.debug("attempting to delete folder " + folderPathName);
		
		// get the root folder identifiers and figure out which one matches this one
		List<HARPFileRecord> rootFolders = sess.getProjectRoots(projectKey);
		for(HARPFileRecord file : rootFolders) {
			if (file.isFolder()) {
				HARPFileIdentifier fileId = getFolderIdentifier(file, folderPathName);
				
				// TODO: What if fileId is root?  
				
				if (fileId != null) {
					logger.debug("deleting folder " + file.getProjectPath());
					sess.deleteFile(fileId);
					
					// Only the first matching folder is deleted.
					break;
				}
				
			}
		}

	}

	/**
	 * Returns the file identifier of a folder in the HARP repository.  HARP API does not allow deleting a folder
	 * based on path so we have to get the identifier before we can delete it. 
	 * @param parentFolder
	 * @param folderPathName
	 * @return
	 * @throws Exception
	 */
	private HARPFileIdentifier getFolderIdentifier(HARPFileRecord parentFolder, String folderPathName) throws Exception {
		HARPFileIdentifier parentId = parentFolder.getIdentifier();
		
		String projectPath = parentFolder.getProjectPath();
		// Depth-first search: this folder is checked first, then its subfolders, and the search
		// stops at the first match. Each level makes one call to the server.
		if (projectPath.equals(folderPathName)) {
			return parentId;
		}
		
		// get the folders inside of this one
		HARPFileIdentifier folderId = null;
		List<HARPFileRecord> contents = sess.getFolderContents(parentId);
		for(HARPFileRecord file : contents) {
			if (file.isFolder()) {
				folderId = getFolderIdentifier(file, folderPathName);
				if (folderId != null) break;
			}
		}
		return folderId;
	}
	
	/**
	 * Adds a file in the project.
	 * @param projectPathName
	 * @param fio
	 * @param size
	 * @param metadata
	 * @param mimeType
	 * @throws Exception
	 */ 	
	public void addFile(String projectPathName, InputStream fio, long size, Properties metadata, String mimeType) throws Exception {	
		
		// convert to URI
		projectPathName = convertFilePathToURI(projectPathName);
		
		// Upload file
		HARPImportResult result = sess.putFile(projectKey, projectPathName, mimeType, fio, size, 0);
		
		// Get the file just uploaded for the file identifier
		HARPFileRecord newFile = (HARPFileRecord) result.getItems().get(0);
		HARPFileIdentifier fileId = newFile.getIdentifier();
		
		// HARP files process asynchronously.  Wait until they're done.
		HARPFileProcessingInfo processingInfo = sess.getFileProcessingInfo(fileId);
		// Polls once a second, at most processingMaxStatusCheckAttempts times (default 600, ten
		// minutes); a file that has not reached COMPLETE by then fails the add.
		int maxChecks = Integer.parseInt(getParam("processingMaxStatusCheckAttempts", "600"));
		int checks = 0;
		while(! "COMPLETE".equals(processingInfo.getPhase())) {
			if(checks++ >= maxChecks) {
				throw new Exception("Processing of " + projectPathName + " did not complete: " + processingInfo.getPhase());
			}
			Thread.sleep(1000);
			processingInfo = sess.getFileProcessingInfo(fileId);
		}
		
		// Set the metadata
		if(metadata != null && metadata.size() > 0) {	
			HARPFileProperties fileProps = sess.getFileProperties(fileId);
			MetadataHelper mdMap = new MetadataHelper(fileProps);
			
			// Only want metadata from the catalog; none of the HARP stuff -- needs a review
			mdMap.clear(); 	// remove autogenerated metadata keys
			
			// Add all the Metadata passed in
			Enumeration<Object> iter = metadata.keys();
			while(iter.hasMoreElements()) {
				String key = (String) iter.nextElement();
				String val = metadata.getProperty(key);
				if(!StringUtils.isEmpty(val)) {
					mdMap.addValue(key, val);
				}
			}
			
			// Update the file properties
			sess.setFileMetadata(fileId, fileProps.getMetadataEntries());
			
		}
	}
	
	/********************************************************************
	 * Helper methods
	 ********************************************************************/
	/**
	 * Converts a backslash-separated file path to an encoded URI path starting with '/'.
	 * @param path
	 * @return
	 */
	public static String convertFilePathToURI(String path) throws Exception {
		return convertFilePathToURI(path, true);
	}
	
	/**
	 * Converts a backslash-separated file path to a URI path starting with '/'.
	 * @param path
	 * @param encode
	 * @return
	 * @throws Exception
	 */
	public static String convertFilePathToURI(String path, boolean encode) throws Exception {

		// Splits only on backslashes, so a forward-slash path stays one fragment. For example
		// "a\\b c" gives "/a/b%20c" when encoded.
		String[] frags = path.split("\\\\");
		String uri = "";
		
		// loop through getting the encoded string for each fragment.
		for(String frag : frags) {
			// Empty fragments from leading, trailing or doubled separators are dropped; an empty
			// path gives "".
			if(StringUtils.isEmpty(frag)) continue;
			
			String newFrag = frag;
			if(encode) {
				newFrag = IOUtils.encodeURI(frag);
			}
			
			uri += "/" + newFrag;
		}
		
		return uri;
	}
	
	/**
	 * Converts a folder path to a URI path and ensures there's a trailing '/'
	 */
	public static String convertFolderPathToURI(String path) throws Exception {
		return convertFolderPathToURI(path, true);
	}
	
	/**
	 * Converts a folder path to a URI path and ensures there's a trailing '/'
	 * @param path
	 * @param encode
	 * @return
	 * @throws Exception
	 */
	public static String convertFolderPathToURI(String path, boolean encode) throws Exception {
		
		String folderPath = convertFilePathToURI(path, encode);
		// An empty path gives "/".
		if(!folderPath.endsWith("/")) folderPath += "/";
		return folderPath;
	}

	
}
