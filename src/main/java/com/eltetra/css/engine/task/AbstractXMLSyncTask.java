/*
 * Keeps a local export folder in step with a repository and resolves file references in delivered
 * XML to local file names. initialize reads the task parameters, and setDeliveryEngine then passes
 * them to the XML and binary pipelines and registers this task as their reference resolver.
 * analyzeResult sets each object's target name and caches a URI-to-filename lookup. resolve reuses
 * that lookup or queries the repository, may export the referenced object, and records it as a
 * dependent of currentRepoObject. performAdd and performUpdate set currentRepoObject before
 * exporting, and analyzeDependents later prunes dependents whose referencing object did not finish
 * syncing.
 */
package com.eltetra.css.engine.task;

import com.eltetra.cds.engine.DeliveryEngine;
import com.eltetra.cds.engine.IDeliveryPipeline;
import com.eltetra.cds.engine.ReferenceResolver;
import com.eltetra.css.drivers.TitaniaBridge;
import com.eltetra.css.drivers.TitaniaObject;
import com.eltetra.css.engine.DependentObject;
import com.eltetra.css.engine.SyncObject;
import com.eltetra.repo.RepoObject;
import com.eltetra.reporting.ReportGenerator;
import com.eltetra.util.ConfigContainer;
import com.eltetra.util.FilenameUtils;
import com.eltetra.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Subclasses supply file existence checks, deletion and target naming; all three are used by the
 * sync and reference logic below.
 */
abstract public class AbstractXMLSyncTask extends AbstractTask implements ReferenceResolver {
	public static final String METADATA_FILE_EXTENSION = ".properties";
	public static final String JSON_METADATA_FILE_EXTENSION = ".json";

	protected String pipeline;

	protected boolean mirrorRepositoryFolderPaths;
	protected boolean containerNameAsRootFolder;

	protected IDeliveryPipeline xmlPipe;
	protected IDeliveryPipeline binaryDeliveryEngine;

	protected String[] fileReferenceAttributesList;
	protected String[] elementsToNotResolveList;

	protected SyncReferenceResolver syncReferenceResolver;

	protected boolean exportAllReferencedGraphics;
	protected boolean ensureFileUniqueness;
	protected boolean nameByNumber;

	protected String filenameAppender;

	protected String exclusionClasses;

	protected boolean outputMetadataFile;
	protected boolean outputJSONMetadataFile;
	protected boolean downloadReferences;
	protected boolean resolveIfNotInTitania;

	/**
	 * The object being added or updated, set by performAdd and performUpdate. resolve reads its
	 * number, state and master reference without a null check, so it must be set before any
	 * reference is resolved.
	 */
	public RepoObject currentRepoObject;

	protected String exportToFolderPath;

	public String state;

	public void initialize() throws Exception {
		exportToFolderPath = getParam("exportToFolderPath", "\\");

		mirrorRepositoryFolderPaths = getParam("mirrorRepositoryFolderPaths", true);

		containerNameAsRootFolder = getParam("containerNameAsRootFolder", false);

		String fileReferenceAttributes = getParam("fileReferenceAttributes", "href");
		// The value is split on commas without trimming, so "href, src" yields "href" and " src"
		// with a leading space.
		fileReferenceAttributesList = fileReferenceAttributes.split(",");

		elementsToNotResolveList = getParam("elementsToNotResolve", "").split(",");
		// The same list is also stored on the shared ConfigContainer singleton, so other
		// components read the values set here.
		ConfigContainer.getInstance().elementsToNotResolve = elementsToNotResolveList;

		outputMetadataFile = getParam("outputMetadataFile", false);

		outputJSONMetadataFile = getParam("outputJSONMetadataFile", false);

		exportAllReferencedGraphics = getParam("exportAllReferencedGraphics", false);

		exclusionClasses = getParam("exclusionClasses", "");

		pipeline = getParam("pipeline", getDefaultPipeline());

		syncReferenceResolver = new SyncReferenceResolver();

		ensureFileUniqueness = getParam("ensureFileUniqueness", true);

		nameByNumber = getParam("nameByNumber", false);

		downloadReferences = getParam("downloadReferences", true);

		resolveIfNotInTitania = getParam("resolveIfNotInTitania", false);

		filenameAppender = getParam("filenameAppender", "");

		super.initialize();
	}

	protected String getDefaultPipeline() {
		return "filterchain:/WCURLLocation2SerializerPipe.xml";
	}

	@Override
	public void setDeliveryEngine(DeliveryEngine cde) throws Exception {
		super.setDeliveryEngine(cde);

		// pipeline is read from initialize, so initialize must run before this method. Registering
		// this task as referenceResolver is what routes XML references back to resolve.
		this.xmlPipe = cde.getXMLPipeline(pipeline);
		xmlPipe.addParameter("repository", this.repositoryName);
		xmlPipe.addParameter("fileReferenceAttributes", this.fileReferenceAttributesList);
		xmlPipe.addParameter("elementsToNotResolve", this.elementsToNotResolveList);
		xmlPipe.addParameter("referenceResolver", this);

		binaryDeliveryEngine = cde.getBinaryPipeline();
		binaryDeliveryEngine.addParameter("repository", repositoryName);
	}

	@Override
	protected void analyzeResult(SyncObject obj) throws Exception {

		// updates the targetfilename automatically
		setTargetFileName(obj);

		super.analyzeResult(obj);

		// A moved target is regenerated by super.analyzeResult, so only unmoved targets are
		// checked. A missing file there is switched back to pending add.
		if (!obj.targetFileHasMoved()) {
			// if the file has moved, ie the folder or filename has changed then the file will not exist, however
			// it will be regenerated in the call to super.analyzeResult...

			// the destination file is missing - so easiest way to fix up is to add it back in
			boolean fileExists = fileExists(obj.getTargetFileName());
			if (!fileExists) {
				logger.info("Destination file is missing: " + obj);
				cache.updateToPendingAdd(obj);
			}
		}
	}

	abstract protected boolean fileExists(String fileName) throws Exception;

	// sets the target file name on the SyncObj
	protected void setTargetFileName(SyncObject obj) throws Exception {
		// Keying the lookup by the object's XML URI lets resolve map references to objects already
		// in the result set without a repository query.
		RepoObject repoObject = getResultSetObject(obj.getMasterReference());

		String localFileName = buildTargetFileName(repoObject);

		obj.setTargetFileName(localFileName);

		// add the sync reference back
		syncReferenceResolver.addLookup(repoObject.getXMLURI(), localFileName);
	}

	/**
	 * strips a leading "/Default" library prefix and converts the rest to a local path
	 * 
	 * @param wcFolderPath
	 *            must be UNIX format
	 */
	public static String localizeObjectFolderPath(String wcFolderPath) throws Exception {
		String fixedPath = wcFolderPath;
		// For example, "/Default/Docs/a.xml" becomes "/Docs/a.xml", then "Docs/a.xml" after the
		// leading separator is dropped. new File then gives the platform's separator form, and a
		// bare "/Default" returns an empty string.
		if (wcFolderPath.startsWith("/Default")) {
			fixedPath = wcFolderPath.substring("/Default".length());
		}

		if (fixedPath.length() > 0) {
			String path = FilenameUtils.normalize(fixedPath.substring(1)); // remove leading / or \
			fixedPath = new File(path).getPath();
		}
		return fixedPath;
	}

	@Override
	public String resolve(String wcFileRef, boolean shouldExport) {
		// only Windchill references are resolved
		if (!wcFileRef.startsWith("x-wc://file=")) {
			return wcFileRef;
		}

		SyncObject so = null;

		String referencedFileName = syncReferenceResolver.resolve(wcFileRef, shouldExport);
		logger.debug("referencedFileName=" + referencedFileName);
		logger.debug("wcFileRef=" + wcFileRef);
		logger.debug("Documenting Ref=" + this.currentRepoObject.getNumber() + " references " + wcFileRef);

		// This local shadows the state field. The current object's state, when set, limits the
		// repository lookup to that state.
		String state = this.currentRepoObject.state;
		if (state != null && !state.isEmpty()) {// TODO:We have a state, so we are filtering by something always now.
			logger.trace("Filtering by state:" + state);
		}

		try {
			// A reference is looked up again when the cached name is empty or its file is no
			// longer in the target; otherwise the cached name is reused and only the dependent link
			// below is recorded.
			if (StringUtils.isEmpty(referencedFileName) || !fileExists(referencedFileName)) {
				logger.trace("Getting RepoObj:" + wcFileRef);
				RepoObject repoObj;

				if (state != null && !state.isEmpty()) {
					try {
						// If the state-specific lookup throws, any-state lookup follows. A hit
						// there returns a built name straight away, with no export, cache entry or
						// dependent. A miss throws to the outer catch, which reports it and
						// returns the cached name as it stood.
						repoObj = repository.getRepoObjectForXMLURI(wcFileRef, state);
					} catch (Exception ex) {
						logger.warn("Unable to find object in WC:" + state + " - " + wcFileRef);
						RepoObject anyStateRepoObj = repository.getRepoObjectForXMLURI(wcFileRef);
						if (anyStateRepoObj == null) {
							logger.error("Unable to find object in WC in any state...");
							throw new Exception("Unable to find object in Windchill - " + wcFileRef);
						} else {
							logger.info("An object found in another state, using that to build filename - "
									+ wcFileRef);
							return buildTargetFileName(anyStateRepoObj);
						}
					}
				} else {
					repoObj = repository.getRepoObjectForXMLURI(wcFileRef);
				}

				String localFileName = buildTargetFileName(repoObj);
				logger.trace("Local:" + localFileName);

				boolean isXML = FilenameUtils.isXML(localFileName);

				// Cleared so that a non-XML reference resolves to an empty string when
				// exportAllReferencedGraphics is off. Both branches after this block then skip it.
				referencedFileName = "";

				if (exportAllReferencedGraphics || isXML) {
					logger.debug("Dependent=" + repoObj);

					if (shouldExport) {
						// downloadReferences takes precedence. The Titania check runs only when
						// downloading is off and the file is missing, because otherwise the
						// else-if sees an existing file.
						if (downloadReferences && !fileExists(localFileName)) {
							export(repoObj, localFileName);
						}

						else if (resolveIfNotInTitania && !fileExists(localFileName)) {
							//checks are done to see if in Titania before exporting
							checkTitaniaBeforeResolving(repoObj, localFileName);
						}

					}

					logger.trace("Done Exporting");
					syncReferenceResolver.addLookup(wcFileRef, localFileName);
					referencedFileName = localFileName;
					logger.trace("Validating");
					// The repo object is put in the cache before the SyncObject that refers to it
					// is created and added.
					this.cache.ensureRepoObjectExists(repoObj);
					so = new SyncObject(repoObj);
					so.setTargetFileName(localFileName);
					logger.trace("New SO");
					// Re-checks the target after the export attempt, so a dependent is only added
					// when the file is there once downloading was allowed.
					if (shouldExport && downloadReferences && fileExists(localFileName)) {
						addDependent(so, referencedFileName);
					}

				}
			}

			logger.trace("IsXML");
			boolean isXML = FilenameUtils.isXML(referencedFileName);

			// so is only non-null here when a reference was newly looked up above. References
			// served from the lookup are matched to their cached SyncObject by local file name
			// instead.
			if (so == null && !StringUtils.isEmpty(referencedFileName) && exportAllReferencedGraphics && !isXML) {
				so = cache.getSyncObjectByLocalFileName(referencedFileName);
				logger.trace("Adding Dep");
				addDependent(so, referencedFileName);
			} else if (so == null && !StringUtils.isEmpty(referencedFileName)) {
				logger.trace("SO null");

				if (referencedFileName.contains("#")) {
					// A fragment is dropped before the cache lookup, for example "a.xml#sec1"
					// becomes "a.xml", because sync objects are stored by bare file name.
					referencedFileName = referencedFileName.substring(0, referencedFileName.indexOf("#"));
				}

				so = cache.getSyncObjectByLocalFileName(referencedFileName);
				logger.trace("so attempt");
				if (so == null && referencedFileName.endsWith("#")) {
					logger.warn(
							"Error case Sync Object is null and the code didnt remove the # correctly(" + referencedFileName + "), trying one last thing...");
					if (referencedFileName.contains("#")) {
						referencedFileName = referencedFileName.substring(0, referencedFileName.indexOf("#") - 1);
					}

					so = cache.getSyncObjectByLocalFileName(referencedFileName);
				}

				logger.trace("Adding Dep2");
				addDependent(so, referencedFileName);
			}

		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			ReportGenerator.INSTANCE.writeErrorDiv("Error resolving file(" + wcFileRef + "):" + e.getMessage());

		}

		// Returns the cached or newly built name, or an empty string when the reference was
		// skipped. After an exception it returns whatever value had been reached.
		return referencedFileName;

	}

	// exports the reference only if it is missing or out of date in Titania
	private void checkTitaniaBeforeResolving(RepoObject repoObj, String localFileName) {
		boolean export = false;

		try {//TODO:Centralise Logic that performs checks on Titania
			TitaniaBridge tud = TitaniaBridge.INSTANCE;
			int max = tud.getMaxResultsPerQuery();

			// Check for core attribute for a primary object

			String upKey = tud.getUpdateKey();

			// Builds the query from the update key and a number, e.g. "(<key>_md:1234)".
			String pQuery = "(" + upKey + "_md:" + this.currentRepoObject.getNumber() + ")";

			logger.trace(pQuery);

			ArrayList<TitaniaObject> titaniaPObjects = tud.existsInTitania(pQuery, 0);
			if (titaniaPObjects != null && titaniaPObjects.size() > 0) { // we found an object by number
				int ppage = 1;

				parentPages : while (titaniaPObjects != null) {
					for (Iterator<TitaniaObject> pit = titaniaPObjects.iterator(); pit.hasNext();) {
						TitaniaObject curTPobj = pit.next();

						String revisionKey = tud.getRevisionKey();
						String iterationKey = tud.getIterationKey();

						String query = "(" + upKey + "_md:" + repoObj.getNumber() + ")AND(projectKey:"
								+ curTPobj.getProjectKey() + ")";

						logger.trace(query);

						ArrayList<TitaniaObject> titaniaObjects = tud.existsInTitania(query, 0);
						if (titaniaObjects != null && titaniaObjects.size() > 0) { // we found an object by
																					// number
						} else {
							//File does not exist, Assume Export and log to report
							export = true;
							logger.trace("Not in Titania");
							// The labelled break ends both loops at the first reason to export,
							// since one is enough.
							break parentPages;
						}

						int page = 0;

						while (titaniaObjects != null) {
							for (Iterator<TitaniaObject> it = titaniaObjects.iterator(); it.hasNext();) {
								TitaniaObject titaniaObj = it.next();

								String tdRevision = titaniaObj.getMetadataString(revisionKey);
								String tdIteration = titaniaObj.getMetadataString(iterationKey);

								String wcRevision = repoObj.getRevision();
								String wcIteration = repoObj.getIteration();

								if (!tdRevision.equals(wcRevision) || !tdIteration.equals(wcIteration)) {
									logger.info("Out of Date:" + repoObj.getNumber());
									export = true;
									break parentPages;
								} else {
									logger.info("Version and Iteration found:" + repoObj.getNumber());
								}
							}

							// A short page means no more results. For example, with max 100, a
							// full page of 100 fetches the next page, and a page of 40 stops.
							if (titaniaObjects.size() < max)
								break;
							titaniaObjects = tud.existsInTitania(query, ++page);
						}
					}
					if (titaniaPObjects.size() < max)
						break;
					// Parent paging starts at page 0 and then asks for 1, 2 and so on through the
					// post-increment. The inner loop reaches the same sequence with a
					// pre-increment from 0.
					titaniaPObjects = tud.existsInTitania(pQuery, ppage++);
				}
			} else {
				//File does not exist, Assume Export and log to report
				export = true;
				logger.trace("No Parent in Titania.");
			}

			if (export) {
				export(repoObj, localFileName);
			} else {
				logger.info("RefNotExported:" + repoObj.getNumber());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			//Unable to resolve Titania properties
			logger.info("ExceptionEncountered-ExportingToBeSafe:" + repoObj.getNumber());
			// Any failure while querying Titania falls back to exporting, so a reference is not
			// left out because of a failed check.
			export(repoObj, localFileName);
			return;
		}

	}

	private void addDependent(SyncObject so, String referencedFileName) throws Exception {
		if (so == null) {
			logger.warn("Unable to add Sync Object:" + referencedFileName);
			return;
		}
		// Calls AbstractTask's performAdd directly, bypassing this class's override. The dependent
		// is therefore not exported again here, and currentRepoObject is not replaced. The link is
		// then recorded against the current object's master reference.
		super.performAdd(so);

		this.cache.addNewDependent(so, this.currentRepoObject.getMasterReference());
	}

	public void export(RepoObject repoObj, String outputFile) {
		// Only logs here. The add, update and Titania paths all route file output through this
		// method.
		logger.debug("Exporting Object=" + repoObj);
	}

	protected String buildLocalJSONFileName(String sPrimaryLocalFileName) {
		// no extension
		String baseName = FilenameUtils.removeExtension(sPrimaryLocalFileName);

		String propertiesFileName = baseName + JSON_METADATA_FILE_EXTENSION;

		return propertiesFileName;
	}

	protected String buildLocalFilePropertiesName(String sPrimaryLocalFileName) {
		// Same naming rule as the JSON variant, with the .properties extension.
		String baseName = FilenameUtils.removeExtension(sPrimaryLocalFileName);

		String propertiesFileName = baseName + METADATA_FILE_EXTENSION;

		return propertiesFileName;
	}

	/**
	 * must be overriden but call super also...
	 */
	protected void performAdd(SyncObject syncObj) throws Exception {
		
		
		
		// currentRepoObject is set first so that resolve calls that follow record dependents
		// against this object.
		this.currentRepoObject = getResultSetObject(syncObj.getMasterReference());
		
		
		String outputFile = syncObj.getTargetFileName();
		export(currentRepoObject, outputFile);
		
		
	

		super.performAdd(syncObj);
		
	
		

	}

	/**
	 * must be overriden but call super also...
	 */
	protected void performUpdate(SyncObject syncObj) throws Exception {
		// When the folder or name changed, the old file is deleted before the new one is written,
		// so the export is not left in two places.
		if (syncObj.targetFileHasMoved()) {
			logger.debug("Target file has changed, deleting: " + syncObj.getOldTargetFileName());
			deleteTargetFile(syncObj.getOldTargetFileName());
		}

		this.currentRepoObject = getResultSetObject(syncObj.getMasterReference());
		String outputFile = syncObj.getTargetFileName();
		export(currentRepoObject, outputFile);

		super.performUpdate(syncObj);
	}

	/**
	 * must be overriden but call super also...
	 */
	protected void performDelete(SyncObject syncObj) throws Exception {
		// A sync object without a target name has no file to remove, but it is still passed to
		// super so its cache entry is handled.
		if (syncObj.getTargetFileName() != null) {
			deleteTargetFile(syncObj.getTargetFileName());
		} else {
			logger.info("Unable to delete local syncobject due to missing filename-" + syncObj);
		}

		super.performDelete(syncObj);
	}

	protected void analyzeDeleted() throws Exception {
		// Only logs the objects still pending evaluation. Deletion itself happens through
		// performDelete.
		Collection<SyncObject> syncObjects = this.cache.getPendingEval();

		for (SyncObject syncObject : syncObjects) {
			logger.debug("Pending deleted: " + syncObject);
		}
	}

	protected void analyzeDependents() throws Exception {
		logger.debug("Analyzing Dependents");

		// First pass: a dependent link is dropped when the object referencing it has not completed
		// sync. This can leave referenced objects with no link at all.
		Collection<DependentObject> dependents = this.cache.getAllDependentObjects();
		for (DependentObject dpo : dependents) {
			String refBy = dpo.getReferencedBy();
			boolean parentInSync = this.cache.isSyncComplete(refBy);
			if (!parentInSync) {
				logger.debug("Removing dependent object " + dpo);
				this.cache.deleteDependentObject(dpo.getMasterReference(), dpo.getReferencedBy());
			}
		}

		// Second pass: dependent sync objects with no remaining link lose their repo and sync
		// cache entries and their lookup, so resolve will no longer return their stale file name.
		// It must run after the first pass to see the links removed there.
		Collection<SyncObject> syncObjDependents = this.cache.getAllDependentSyncObjects();
		for (SyncObject dso : syncObjDependents) {
			String masterRef = dso.getMasterReference();
			boolean dpoExists = this.cache.dependentObjectExists(masterRef);
			if (!dpoExists) {
				logger.debug("Removing dependent sync/repo objects " + dso);
				RepoObject repoObj = this.cache.getRepoObject(masterRef);
				syncReferenceResolver.removeLookup(repoObj.getXMLURI());
				this.cache.deleteRepoObject(masterRef);
				this.cache.deleteSyncObject(masterRef);
			}
		}
	}

	/**
	 * Removes a target file, given the same form of name that buildTargetFileName produces.
	 */
	abstract protected void deleteTargetFile(String fileName) throws Exception;

	/**
	 * Produces the local target path for a repository object. It is used for both synced objects
	 * and resolved references, so both share one naming scheme.
	 */
	abstract protected String buildTargetFileName(RepoObject repoObject) throws Exception;
}
