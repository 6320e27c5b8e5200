package com.eltetra.css.engine.task;

import com.eltetra.repo.RepositoryManager;
import com.eltetra.repo.TDRepository;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Syncs a folder with a Titania Delivery repository
 *
 */
public class WC2TDTask extends FolderSyncTask 
{
	/**
	 * Logger.
	 */
	private Log log = LogFactory.getLog(WC2TDTask.class);
	
	/**
	 * Delivery repository object.
	 */
	private TDRepository tdRepo;
	
	/**
	 * Should we do a full upload?
	 */
	private boolean force;
	
	/**
	 * Should we clean up the sync dir?
	 */
	private boolean cleanup;
	
	/**
	 * When true, execute asks the repository to reprocess the project after the folder sync; read
	 * from "reprocessProjectModified", case-insensitive.
	 */
	private boolean reprocessProjectModified;

	public File syncDir;
	
	@Override
	public void initialize() throws Exception
	{
		// get the repository name
		String outputRepo = getRequiredParam("titaniaRepository");
		
		// get the repository and cast as td repo
		tdRepo = (TDRepository) RepositoryManager.getRepository(outputRepo);
		
		reprocessProjectModified = super.getParam("reprocessProjectModified", "false").equalsIgnoreCase("true");
		
		// check if we are using a folder instead of a temp folder
		String syncDirname = super.getParam("exportToFolderPath");
		// Called on super: the overridden getParam(String) consults getForcedParam first, which
		// reads syncDir, and syncDir is still null here.
		if (syncDirname == null)
		{
			// get temp folder and get a temp dir in there
			File tempDirParent = FileUtils.getTempDirectory();
			// nanoTime keeps repeated runs from reusing one temp folder; mkdirs also creates the
			// parent folders if needed.
			File tempDir = new File(tempDirParent, "titaniasync" + System.nanoTime());
			tempDir.mkdirs();

			syncDir = tempDir;
			
			log.info("Using local temp folder " + tempDir);
			
			// delete the temp directory when we're done.
			cleanup = getParam("cleanup", true);
		}
		else 
		{
			syncDir = new File(syncDirname);

			// don't delete the directory by default
			cleanup = getParam("cleanup", false);
		}	
		
		// figure out whether to do a full upload
		force = this.getParam("fullUpload", false) || this.getParam("fullSync", false);
		
		// initialize the superclass
		super.initialize();
	}

	@Override
	public void execute() throws Exception
	{
		// exports content from the repo into a folder
		super.execute();
		
		taskLogger.info("Syncing exported directory with Titania Delivery repository \"" + this.getRequiredParam("titaniaRepository") + "\"");
		
		// The sync only runs after super.execute has filled syncDir, so the order of these two
		// steps matters.
		tdRepo.syncFolder(syncDir, force);
		
		if(reprocessProjectModified)
		{
			tdRepo.reprocessProject();
		}
	}

	@Override
	public void cleanup() throws Exception
	{
		super.cleanup();
		
		// delete the sync folder
		if (cleanup)
		{
			// Deletes the whole folder, including a caller-supplied exportToFolderPath when
			// "cleanup" is true.
			FileUtils.deleteDirectory(syncDir);
			
			taskLogger.info("Deleted local directory " + syncDir);
		}
	}
	
	/**
	 * Gets the forced parameter.  This is one that we always hard code.
	 * @param paramName
	 * @return
	 */
	protected String getForcedParam(String paramName) 
	{
		// These values override whatever the task configuration holds; null means the configured
		// value is used.
		switch (paramName)
		{
		case "exportToFolderPath":
			return syncDir.getAbsolutePath();
		case "outputMetadataFile":
			return "true";
		default:
			return null;
		}
	}

	@Override
	protected String getParam(String paramName) throws Exception 
	{
		String v = getForcedParam(paramName);
		return v == null ? super.getParam(paramName) :v ;
	}

	@Override
	protected String getRequiredParam(String paramName) throws Exception 
	{
		String v = getForcedParam(paramName);
		return v == null ? super.getRequiredParam(paramName) : v;
	}

	@Override
	protected String getParam(String paramName, String defaultValue) throws Exception 
	{
		String v = getForcedParam(paramName);
		return v == null ? super.getParam(paramName, defaultValue) :v ;
	}

	@Override
	protected boolean getParam(String paramName, boolean defaultValue) throws Exception 
	{
		String v = getForcedParam(paramName);
		// A forced "true" becomes true; any other forced value becomes false.
		return v == null ? super.getParam(paramName, defaultValue) :  Boolean.valueOf(v);
	}
}
