/*
 * Synchronizes repository objects into a SharePoint document library. analyzeResult() sets each
 * object's target path relative to the library, runs the base analysis, then queries SharePoint by
 * FileRef and marks the object for re-adding when the item is missing. Adds and updates delete the
 * existing item, then upload the content fetched from the Windchill repository with mapped fields;
 * deletes and a full sync remove items by query. configure() must run first, since every
 * SharePoint call uses the site and library it reads.
 */
package com.eltetra.css.engine.task;

import com.eltetra.css.engine.SyncObject;
import com.eltetra.css.engine.meta.WC2SPMetadataMapping;
import com.eltetra.repo.RepoObject;
import com.eltetra.repo.RepositoryManager;
import com.eltetra.repo.SharePointRepository;
import com.eltetra.repo.WindchillRepository;
import com.eltetra.repo.sp.OperationResponse;
import com.eltetra.repo.sp.SPField;
import com.eltetra.repo.sp.SPUtils;
import com.eltetra.util.FilenameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class WC2SPLibraryTask extends AbstractTask {
	/**
	 * Only the name is kept; the SharePointRepository is looked up by it on each call.
	 */
	private String spRepositoryName;
	private String site;
	private String libraryTitle;
	private String libraryName;
	protected boolean mirrorRepositoryFolderPaths;

	@Override
	public void configure() throws Exception {
		super.configure();
		this.spRepositoryName = getRequiredParam("spRepository");
		this.site = getParam("site");
		this.libraryName = getRequiredParam("libraryName");
		this.libraryTitle = getRequiredParam("libraryTitle");
		// Mirroring is on when the parameter is absent.
		this.mirrorRepositoryFolderPaths = getParam("mirrorRepositoryFolderPaths", true);
	}

	@Override
	protected void analyzeResult(SyncObject obj) throws Exception {
		// set the target file name relative to the library before the base analysis

		setTargetObjectLocation(obj);

		super.analyzeResult(obj);

		verifyTargetObjectExists(obj);
	}

	private void verifyTargetObjectExists(SyncObject obj) throws Exception {
		SharePointRepository repo = (SharePointRepository) RepositoryManager.getRepository(spRepositoryName);
		String fileRef = SPUtils.convertLocalFilePathToFileRef(this.libraryName, obj.getTargetFileName());
		String query = "<Where><Eq><FieldRef Name='FileRef' /><Value Type='Text'>" + fileRef + "</Value></Eq></Where>";
		OperationResponse resp = repo.query(site, libraryName, libraryTitle, query);
		// A missing item is queued for adding even if the source object is unchanged, so items
		// removed in SharePoint are uploaded again.
		if (resp.getCount() == 0) {
			logger.info("SharePoint object is missing: " + obj);
			cache.updateToPendingAdd(obj);
		}
	}

	/**
	 * Combines the object's name with the extension of its stored fileName, e.g. name "Spec" and
	 * fileName "spec_v3.docx" give "Spec.docx" when cleaning leaves the name as is, placed under
	 * the localized folder when mirroring.
	 */
	private void setTargetObjectLocation(SyncObject syncObject) throws Exception {

		RepoObject repoObject = getResultSetObject(syncObject.getMasterReference());
		String targetFolderPath = "";

		if (this.mirrorRepositoryFolderPaths) {
			targetFolderPath = localizeObjectFolderPath(repoObject.getFolderPath());
		}

		String filename = repoObject.getAttrValue("fileName");
		String ext = FilenameUtils.getExtension(filename);
		String baseName = FilenameUtils.getBaseName(repoObject.getName());
		baseName = FilenameUtils.clean(baseName);
		String newFileName = baseName + "." + ext;

		String relativeFragment = FilenameUtils.concat(targetFolderPath, newFileName);
		syncObject.setTargetFileName(relativeFragment);
	}
	
	public String localizeObjectFolderPath(String wcFolderPath) throws Exception {
		//take out the wc root container (first 8 characters) and localize the remaining path
		String fixedPath = wcFolderPath.substring(8);
		if (fixedPath.length() > 0) {
			String path = FilenameUtils.normalize(fixedPath.substring(1));
			
			// use local file system to translate the path
			fixedPath = new File(path).getPath();
		}

		return fixedPath;
	}

	@Override
	protected void performAdd(SyncObject obj) throws Exception {
		super.performAdd(obj);
		export(obj);
	}

	@Override
	protected void performUpdate(SyncObject obj) throws Exception {
		super.performUpdate(obj);
		export(obj);
	}

	@Override
	protected void performDelete(SyncObject syncObject) throws Exception {
		deleteSPObject(syncObject);
	}
	
	private void deleteSPObject(SyncObject syncObject) throws Exception {
		String fileRef = SPUtils.convertLocalFilePathToFileRef(this.libraryName, syncObject.getTargetFileName());
		String query = "<Where><Eq><FieldRef Name='FileRef' /><Value Type='Text'>" + fileRef + "</Value></Eq></Where>";
		SharePointRepository repo = (SharePointRepository) RepositoryManager.getRepository(spRepositoryName);
		repo.delete(site, libraryName, libraryTitle, query);
	} 

	/**
	 * Pending-eval objects are removed from SharePoint before the base deletes run.
	 */
	@Override
	protected void performAllDeletes() throws Exception {
		// get all objects that are pending eval
		Collection<SyncObject> syncObjects = cache.getPendingEval();

		for (SyncObject syncObject : syncObjects) {
			deleteSPObject(syncObject);
		}

		super.performAllDeletes();
	}

	@Override
	protected void prepareFullSync() throws Exception {
		super.prepareFullSync();

		// wipe out sp content
		SharePointRepository repo = (SharePointRepository) RepositoryManager.getRepository(this.spRepositoryName);
		repo.delete(site, libraryName, libraryTitle, "");
	}

	/**
	 * This private method will execute the export operation to SharePoint
	 * 
	 * @param syncObj
	 * @throws Exception
	 */
	private void export(SyncObject syncObj) throws Exception {
		
		//delete the item, since the file location could change if the folder changes, leaving the old file behind
		performDelete(syncObj);
		// Content is fetched by object id and uploaded under the last segment of the target path,
		// with the full relative path passed as well.
		WindchillRepository wcrepo = (WindchillRepository) RepositoryManager.getRepository(this.repositoryName);
		SharePointRepository sprepo = (SharePointRepository) RepositoryManager.getRepository(this.spRepositoryName);

		byte[] content = wcrepo.executeBaseGetContentItem(syncObj.getObjectId(), null, null);
		String path = syncObj.getTargetFileName();
		String newName = FilenameUtils.getName(path);

		RepoObject repoObject = getResultSetObject(syncObj.getMasterReference());

		// A mapping must be configured here and must be a WC2SPMetadataMapping.
		Collection<SPField> fields = ((WC2SPMetadataMapping) this.metadataMapping).getMappedValues(repoObject);
		sprepo.upload(site, libraryName, libraryTitle, newName, path, content, fields);
	}

	@Override
	public Collection<String> getRequiredAttributes() {
		// Empty when no mapping is configured, so no extra attributes are requested.
		ArrayList<String> sourceAttrs = new ArrayList<String>();
		if (this.metadataMapping != null) {
			Collection<String> attrsCol = this.metadataMapping.getRequiredAttributes();
			sourceAttrs.addAll(attrsCol);
		}
		return sourceAttrs;
	}

	@Override
	protected void collectResults() throws Exception {
		super.collectResults();

		 // metadataMapping must be set here.
		 this.metadataMapping.collectResults();
	}

	/**
	 * Gets the spRepositoryName
	 *
	 * @return the spRepositoryName
	 */
	public String getSpRepositoryName() {
		return spRepositoryName;
	}

	/**
	 * Gets the site
	 *
	 * @return the site
	 */
	public String getSite() {
		return site;
	}

	/**
	 * Gets the libraryTitle
	 *
	 * @return the libraryTitle
	 */
	public String getLibraryTitle() {
		return libraryTitle;
	}

	/**
	 * Gets the libraryName
	 *
	 * @return the libraryName
	 */
	public String getLibraryName() {
		return libraryName;
	}

	/**
	 * Gets the repositoryName
	 *
	 * @return the repositoryName
	 */
	public String getRepositoryName() {
		return repositoryName;
	}

}
