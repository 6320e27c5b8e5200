package com.eltetra.css.engine.task;

import com.eltetra.cds.engine.DeliveryEngine;
import com.eltetra.css.engine.AbstractComponent;
import com.eltetra.css.engine.Configuration;
import com.eltetra.css.engine.ETaskStatus;
import com.eltetra.css.engine.EngineFactory;
import com.eltetra.css.engine.SyncCacheManager;
import com.eltetra.css.engine.SyncObject;
import com.eltetra.css.engine.collect.ICollection;
import com.eltetra.css.engine.hook.ETaskHookEvent;
import com.eltetra.css.engine.hook.ITaskHook;
import com.eltetra.css.engine.meta.IMetadataMapping;
import com.eltetra.css.engine.util.LoggerUtils;
import com.eltetra.repo.IETaskResponse;
import com.eltetra.repo.RepoObject;
import com.eltetra.repo.RepositoryManager;
import com.eltetra.repo.WindchillRepository;
import com.eltetra.util.FilenameUtils;
import com.eltetra.util.StringUtils;

import java.util.Collection;
import java.util.Hashtable;

public abstract class AbstractTask extends AbstractComponent implements ITask {
	
	//Collection associated with this task
	protected ICollection collection;
	protected boolean fullSync;
	protected SyncCacheManager cache;
	protected String repositoryName;
	
	private Collection<RepoObject> resultSet;

	protected DeliveryEngine cde;
	
	protected Hashtable<ETaskHookEvent, ITaskHook> taskHooks = new Hashtable<ETaskHookEvent, ITaskHook>();
	
	protected int objectsSynced;
	
	protected boolean restart;
	
	protected IMetadataMapping metadataMapping;
	
	protected WindchillRepository repository;
	
	@Override
	public void configure() throws Exception {
		LoggerUtils.configureTaskLogger(this.name, this.getClass());
		//Set the repoName
		this.repositoryName = this.getRequiredParam("repository");


		//Get the fullSync flag
		this.fullSync = this.getParam("fullSync", false);
		
		// The repository name and fullSync flag are read before the superclass configures; the
		// cache, collection and hooks are built after it.
		super.configure();
		
		//Initialize the cache manager for this task
		this.cache = new SyncCacheManager(this.getName());
		this.cache.configure();

		//Create the associated collection
		String collectionName = this.getRequiredParam("collection");
		this.collection = EngineFactory.getCollection(collectionName, this);
		this.collection.setSyncCache(this.cache);
		
		//Create the configured task hooks
		Collection<String> hooks = Configuration.getTaskHookEventNames(this.name);
		for (String eventName : hooks) {
			//Create the event hook
			ITaskHook taskHook = EngineFactory.getTaskHook(this, eventName);
			this.addTaskHook(taskHook);
		}
		
		if (Configuration.hasTaskMetadataMapping(this.getTaskName())) {			
			this.metadataMapping = EngineFactory.getTaskMetadataMapping(this);
			this.metadataMapping.setSyncCache(this.cache);
			this.collection.setSourceLinkDir(this.metadataMapping.getSourceLinkDir());
			this.collection.setSourceLinkType(this.metadataMapping.getSourceLinkType());
		}
	}

	@Override
	public void initialize() throws Exception {
		this.taskLogger.info("*****************************************************************");
		this.taskLogger.info("Starting sync for task " + this.name);
		this.taskLogger.info("");
		
		
	
		super.initialize();
		
		// The cast fails with ClassCastException if the named repository is not a
		// WindchillRepository.
		repository = (WindchillRepository)RepositoryManager.getRepository(repositoryName);
				
		//Initialize the task hooks
		for (ITaskHook taskHook : this.taskHooks.values()) {
			taskHook.initialize();
		}
		
		//Initialize the collection
		this.collection.initialize();
		
		ETaskStatus syncStatus = cache.getTaskSyncStatus();
		// A stored status still RUNNING means the previous run did not reach
		// setTaskStatusComplete, so this run is treated as a restart and the collection query is
		// skipped.
		restart = syncStatus.equals(ETaskStatus.RUNNING);
		
		if (metadataMapping!=null) {
			metadataMapping.initialize();
			Collection<String> requiredAttrs = metadataMapping.getRequiredAttributes();

			String attrString = "";
			for (String curAttr : requiredAttrs) {
				attrString += curAttr + ",";
			}
			this.taskLogger.trace("Loading configured attributes-" + attrString);
			collection.addRequiredAttributes(requiredAttrs);
		}		
		
		this.executeTaskPreHook();
		
		//Initialize the cache for a full or incremental sync
		this.cache.initialize(this.fullSync);
		if (this.fullSync) {
			this.prepareFullSync();
		}
		else {
			this.prepareIncrSync();
		}
				
		this.objectsSynced = 0;
		
		this.taskLogger.info("*****************************************************************");
		
	}
	
	@Override
	public void setDeliveryEngine(DeliveryEngine cde) throws Exception {
		this.cde = cde;
	}

	/**
	 * Executes a task by collecting the entries from the collection and getting them into the appropriate task cache
	 */
	@Override
	public void execute() throws Exception {
		
		// Results are collected before the status is set to RUNNING, so a failure during
		// collection leaves the earlier status untouched.
		this.collectResults();
		this.cache.setTaskStatus(ETaskStatus.RUNNING);
				
		String msg = String.valueOf(resultSet.size()) + " objects in collection."; 
		this.taskLogger.info(msg);
		this.logger.info(msg);
		
		//Add in the dependent objects
		this.addDependencyResults();
		
		this.taskLogger.info("Analyzing results");
		this.logger.info("Analyzing results");
		this.analyzeResults();
	
		this.taskLogger.info("Executing Sync");
		this.logger.info("Executing Sync");
		this.performSync();
		
		//Execute the task post hook
		this.executeTaskPostHook();

		// Reached only when every step above succeeded; any exception leaves the status RUNNING
		// and the next run restarts.
		this.cache.setTaskStatusComplete();
		
		this.taskLogger.info("*****************************************************************");
		this.taskLogger.info("Completed sync for task " + this.name);
		this.taskLogger.info("\t# of Objects Synced: " + String.valueOf(objectsSynced));
		this.taskLogger.info("*****************************************************************");
		
		
	}
	
	protected void executeTaskPreHook() throws Exception {
		ETaskHookEvent event = ETaskHookEvent.PRE_TASK;
		if (!this.hasTaskHook(event)) {
			return;
		}
		String msg = "Running task hook " + StringUtils.singleQuote(event.toString());
		this.taskLogger.info(msg);
		ITaskHook hook = this.getTaskHook(event);
		hook.execute();
	}
	
	protected void executeTaskPostHook() throws Exception {
		
		//Only execute if an object was synced
		if (objectsSynced==0) return;
		
		ETaskHookEvent event = ETaskHookEvent.POST_TASK;
		if (!this.hasTaskHook(event)) {
			return;
		}
		String msg = "Running task hook " + StringUtils.singleQuote(event.toString());
		this.taskLogger.info(msg);
		ITaskHook hook = this.getTaskHook(event);
		hook.execute();
	}
	
	protected void addResults(RepoObject obj) throws Exception {
		this.cache.addRepoObject(obj);
	}
	
	protected  void collectResults() throws Exception {
		this.resultSet = this.getCollectionResults();
	}
	
	protected void prepareFullSync() throws Exception {
		this.logger.info("Preparing for full sync");
	}
	
	protected void prepareIncrSync() throws Exception {
		this.logger.info("Preparing for incremental sync");
	}
	
	
	protected void analyzeResults() throws Exception {
		//Iterate through the result set
		for (RepoObject repoObject : resultSet) {
			SyncObject syncObj = new SyncObject(repoObject);
			this.logger.debug("Analysing " + repoObject);
			
			//Now, analyze this entry
			this.analyzeResult(syncObj);
		}
		//Give subclasses a chance to analyze any dependents
		this.analyzeDependents();
		
		// Runs after analyzeDependents so objects analyzed there are no longer pending evaluation
		// and are not listed as deletions.
		this.analyzeDeleted();
	}
	
	protected void performSync() throws Exception {
		//First, let's take a look at the things that haven't changed.
		 
		Collection<SyncObject> syncObjects = this.cache.getSyncComplete();
		for (SyncObject syncObject : syncObjects) {
			this.taskLogger.info("In Sync: "  + syncObject.toString());
		}
		
		//Let's update those things that need to be updated.
		syncObjects = this.cache.getPendingUpdates();
		for (SyncObject syncObject : syncObjects) {
			this.performUpdate(syncObject);
		}
		
		//Let's add those things that need to be added.
		syncObjects = this.cache.getPendingAdd();
		for (SyncObject syncObject : syncObjects) {
			this.performAdd(syncObject);
		}

		//Let's take care of the deletions last.
		this.performAllDeletes();
	}
	
	protected void analyzeDependents() throws Exception {}
	
	/**
	 * Whatever is still pending evaluation after adds and updates is deleted, so this must run
	 * after performAdd and performUpdate have moved their objects to sync complete.
	 */
	protected void performAllDeletes() throws Exception {
		Collection<SyncObject> syncObjects = this.cache.getPendingEval();
		for (SyncObject syncObject : syncObjects) {
			this.performDelete(syncObject);
		}		
		
	}

	private Collection<RepoObject> getCollectionResults() throws Exception {
		// On restart the collection is not executed again; getResultSet is read as it stands.
		if (!this.restart) {
			this.collection.execute();
		}

		return this.collection.getResultSet();
	}
	
	protected RepoObject getResultSetObject(String masterRef) throws Exception {
		return cache.getRepoObject(masterRef);
	}
	
	protected void performAdd(SyncObject obj) throws Exception {
		this.cache.updateToSyncComplete(obj);
		this.taskLogger.info("Adding " + obj.toString());
		this.logger.debug("Added " + obj.toString());
		this.objectsSynced++;
	}
	
	protected void performUpdate(SyncObject obj) throws Exception {
		this.cache.updateToSyncComplete(obj);
		this.taskLogger.info("Updating " + obj.toString());
		this.logger.debug("Updated " + obj.toString());
		this.objectsSynced++;
	}
	
	protected void performDelete(SyncObject obj) throws Exception {
		this.cache.deleteSyncObject(obj);
		this.taskLogger.info("Removed " + obj.toString());
		this.logger.debug("Removed " + obj.toString());
		this.objectsSynced++;
	}
	
	@Override
	public void cleanup() throws Exception {
		this.cache.cleanup();
		
		for (ITaskHook hook : this.taskHooks.values()) {
			hook.cleanup();
		}
		
		if (this.metadataMapping!=null) metadataMapping.cleanup();
		
		super.cleanup();
	}
	
	protected void analyzeResult(SyncObject obj) throws Exception {
		cache.analyze(obj, fullSync);
}
	
	protected void addDependencyResults() throws Exception {
		// Dependents are fetched by master reference at their latest version with the same
		// attributes the collection requires, and added to the result set before analysis.
		Collection<String> reqAttr = collection.getRequiredAttributes();
		Collection<String> masterRefList = cache.getAllDependentObjectsMasterRef();
		for (String masterRef : masterRefList) {
			//A master reference may hold several references separated by "|||"
			if (masterRef.contains("|||")) {
				// The split pattern escapes each "|" because split takes a regular expression; for
				// example "A|||B" yields "A" and "B".
				String[] sub = masterRef.split("\\|\\|\\|");
				for (String mr : sub) {
					if (cache.repoObjectExists(mr)) continue; // already in the collection's results
					RepoObject repoObj = repository.getLatestRepoObjectByMasterRef(mr, reqAttr);
					logger.debug("Adding dependency " + repoObj);
					//get the container name					
					String containerName = repoObj.getContainerName();
					// When the object carries no container name, it is looked up through its
					// containerReference attribute.
					if (containerName==null || containerName.isEmpty()) {
						IETaskResponse containerResp = repository.executeBaseQuery(repoObj.getAttrValue("containerReference"),"containerInfo.name");
						String name = containerResp.getAttrValue("containerInfo.name");				
						repoObj.setContainerName(name);
					}					
					resultSet.add(repoObj);
					
					// The dependent is registered in the cache as well, so that later cache
					// lookups by master reference can find it.
					cache.ensureRepoObjectExists(repoObj);
				}
			}
			else if (!cache.repoObjectExists(masterRef)) { // not already in the collection's results
				RepoObject repoObj = repository.getLatestRepoObjectByMasterRef(masterRef, reqAttr);
				logger.debug("Adding dependency " + repoObj);
				//get the container name
				
				String containerName = repoObj.getContainerName();
				if (containerName==null || containerName.isEmpty()) {
					IETaskResponse containerResp = repository.executeBaseQuery(repoObj.getAttrValue("containerReference"),"containerInfo.name");
					String name = containerResp.getAttrValue("containerInfo.name");				
					repoObj.setContainerName(name);
				}				
				resultSet.add(repoObj);
				cache.ensureRepoObjectExists(repoObj);
			}				
		
		}
		
	}
	
	protected void analyzeDeleted() throws Exception {
		Collection<SyncObject> syncObjects = this.cache.getPendingEval();
		
		for (SyncObject syncObject : syncObjects) {
			logger.debug("Pending delete: " + syncObject);
		}
	}
	
	public ITaskHook getTaskHook(ETaskHookEvent event) {
		return this.taskHooks.get(event);
	}
	
	public boolean hasTaskHook(ETaskHookEvent event) {
		return this.taskHooks.containsKey(event);
	}
	
	public void addTaskHook(ITaskHook taskHook) {
		// One hook per event: a second hook for the same event replaces the first.
		this.taskHooks.put(taskHook.getEvent(), taskHook);
	}
	
	@Override
	public String getTaskName() {
		return this.name;
	}
	
	@Override
	public String getComponentDescription() {
		return this.name + " Task";
	}

	@Override
	public String getComponentDefName() {
		return "TaskDef";
	}
	
	public SyncCacheManager getCache() {
		return this.cache;
	}
	
	/**
	 * Returns "" when the parameter is absent. Example: "x?mime=application/pdf&y=1" with "mime"
	 * gives "application/pdf".
	 */
	private static String getQueryMapParam(String query, String paramName) {
		//First, get any parameters from the query string
		if (query.contains("?")) {
			//Get the actual data after the question mark
			query = query.substring(query.indexOf("?")+1);
		}
		//Get all of our parameters
		String[] params = query.split("&");
		//Now, go through all of the parameters and find our value
		for (String param : params) {
			//Get our parameter pairs
			String[] subParams = param.split("=");
			// Pairs without exactly one "=" are ignored, so "a=b=c" and a bare "a" never match.
			if (subParams.length==2) {
				//String[0] is the name of the parameter.  String[1] is the 
				//actual value.
				String name = subParams[0];
				String value = subParams[1];

				//If we get what we're looking for, return it.
				if (name.equals(paramName)) return value;
			}
		}
		//The target value was NOT found.  Return an empty string
		return "";
	}
	
	/**
	 * Builds the target file name: number or cleaned name (optionally "-number"), then the
	 * expanded appender, then "." plus the extension. Example: name "Spec.pdf", number "0042",
	 * uniqueness on, content extension "pdf" gives "Spec-0042.pdf".
	 */
	public String getTargetFileName(RepoObject repoObject, boolean ensureFileUniqueness, boolean nameByNumber, String filenameAppender) {
		//First, extract the file extension
		String fileName = repoObject.resolveFileName();
		
		String ext = FilenameUtils.getExtension(fileName);
		try {
			//Check to see if we couldn't get the file extension from the filename
			if (ext==null || ext.isEmpty()) {
				//Did not get an extension from the filename itself.  Let's try to grab it from the location
				String urlLocation = repoObject.getLocationURL();
				
				if (urlLocation!=null && !urlLocation.isEmpty()) {
					String mime = getQueryMapParam(urlLocation, "mime");
					if (mime!=null && !mime.isEmpty()) {
						// Checked in this order, so the first substring found wins; the
						// word-processing document type holds "xml" too, so "xml" leaves it to "docx".
						if (mime.contains("pdf")) {
							ext = "pdf";
						}
						else if (mime.contains("xml") && !mime.contains("wordprocessingml")) {
							ext = "xml";
						}
						else if (mime.contains("rtf")) {
							ext = "rtf";
						}
						else if (mime.contains("docx") || mime.contains("wordprocessingml")) {
							ext = "docx";
						}	
						else if (mime.contains("png")) {
							ext = "png";
						}	
						else if (mime.contains("jpg")) {
							ext = "jpg";
						}
					}
				}
			} 
		}
		catch (Exception ex) {
			logger.trace("Error getting extension from URL-" + ex.getMessage());
		}
		//Set up potential file name
		//Get our "base" file name, i.e., the name stripped of extension
		String baseName;
		String finalName;
		if (nameByNumber) {
			finalName = repoObject.getNumber();
		}
		else {
			String cleanName = FilenameUtils.clean(repoObject.getName());
			
			baseName = cleanName;
			
			String cleanNameExt = FilenameUtils.getExtension(cleanName);
			// Example: cleaned name "report.pdf" with extension "pdf" becomes base "report",
			// giving "report.pdf" and not "report.pdf.pdf".
			if (cleanNameExt.equals(ext)) {
				//If the object's name already ends with the content's extension, strip it so it
				//isn't added twice.
				baseName = FilenameUtils.getBaseName(cleanName);
			}
			
			//If we're ensuring file name uniqueness, append the object's number
			if (ensureFileUniqueness) {
				finalName = baseName + "-" + repoObject.getNumber();
			}
			else {
				finalName = baseName;  
			}			
		}
		
		if (filenameAppender!=null && !filenameAppender.isEmpty()) {
			String stringToAppend = filenameAppender;
			//Replace any ${attribute} placeholders with the object's attribute values
			if (stringToAppend.contains("$")) {
				// Each piece after a "$" that starts with "{" and holds "}" names an attribute.
				// Example: "_${rev}" with rev "B" appends "_B".
				String[] pieces = stringToAppend.split("\\$");
				
				for (int i=0; i<pieces.length; i++) {
					String curPiece = pieces[i];
					if ((curPiece.startsWith("{")) && (curPiece.contains("}"))) {
						String metadataFieldName = curPiece.substring(1, curPiece.indexOf("}"));
						String metadataValue = repoObject.getAttrValue(metadataFieldName);
						stringToAppend = stringToAppend.replace("${" + metadataFieldName + "}", metadataValue);
					}
				}
			}
			// The appender goes before the extension, so "Spec" with "_B" and "pdf" gives
			// "Spec_B.pdf".
			finalName += stringToAppend;
		}
		
		//If there is an extension, add it
		if (ext!=null && !ext.isEmpty()) {
			finalName += "." + ext;
		}
		return finalName;
}

}
