/*
 * Runs one named sync task from the command line. Options are parsed into static fields, logging
 * is configured, and the task and repositories are loaded from sync-config.xml and repo-config.xml
 * in the resource folder. When the task has a titaniaRepository param and type FolderSync, an
 * optional pull phase (archive, clean, runWCSync export) and an optional push phase through TDApi
 * run: -push skips the pull and -pull skips the push. Any other task only runs runWCSync. Progress
 * and errors go to the ReportGenerator report, which is then closed and emailed when a mailer
 * entry exists. All methods share the static fields, so parseArguments must run first.
 */
package com.eltetra.css;

import com.eltetra.TDApi;
import com.eltetra.UploadTracker;
import com.eltetra.WindchillToTitania;
import com.eltetra.cds.engine.DeliveryEngine;
import com.eltetra.cds.engine.filters.CommandLineWhereClause;
import com.eltetra.config.EmailConfig;
import com.eltetra.config.RepoConfig;
import com.eltetra.config.SyncConfig;
import com.eltetra.config.SyncConfigTask;
import com.eltetra.config.TDConfig;
import com.eltetra.css.engine.SyncEngine;
import com.eltetra.css.engine.util.LoggerUtils;
import com.eltetra.mail.NotificationService;
import com.eltetra.repo.RepositoryManager;
import com.eltetra.reporting.ReportGenerator;
import com.eltetra.utils.ZipUtil;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.logging.Log;

public class ContentSyncMain {
	/**
	 * Set from -taskname by parseArguments; it stays null when the option is absent, and main then
	 * stops with an error in the report.
	 */
	private static String taskName;
	private static final String WORKING_FOLDER = "./working";
	private static final String RESOURCE_FOLDER = "./resources";
	
	/**
	 * Assigned in main after LoggerUtils is configured; runWCSync and attemptToEmailReport use it,
	 * so they must only run after that assignment.
	 */
	protected static Log logger;
	
	protected static String workingFolder;
	protected static String resourceFolder;
	/**
	 * An empty value means no where clause; parseArguments also defaults it to empty.
	 */
	protected static String dynamicWhere = "";
	
	/**
	 * When set, the pull phase is skipped (push only).
	 */
	protected static boolean push = false;
	/**
	 * When set, the push phase is skipped (pull only). If both flags are given, both phases are
	 * skipped.
	 */
	protected static boolean pull = false;
	
	public static void main(String[] args) {
		System.out.println("Initializing ContentSyncMain");
		// A failure in argument parsing or logging setup is only printed; execution goes on to the
		// task-name check, so a report is still written and emailed.
		try { 
			parseArguments(args);
			LoggerUtils.configureLogger(resourceFolder, workingFolder);
			
			if (dynamicWhere != ""){
				// Stores the -where clause in the CommandLineWhereClause singleton before any
				// engine runs.
				CommandLineWhereClause.getInstance().setWhereClause(dynamicWhere);
			}
		}
		catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
		}
		// Fetched after configureLogger so the logger picks up that setup; this line also runs
		// when argument parsing failed.
		logger = LoggerUtils.getLogger(taskName, ContentSyncMain.class); 
		
		
		try {
			// A missing or empty task name ends the run here; the outer catch writes the message
			// with writeErrorDiv, and the report is still ended and emailed.
			if(taskName==null||taskName.isEmpty()) throw new Exception("taskname must be supplied as a command line argument...");

			ReportGenerator.INSTANCE.setReportFile(workingFolder, taskName);
			// Every writeOutElapsedTime call below receives this same start instant, not the start
			// of its own phase.
			long startTime = System.currentTimeMillis();
		
			File syncConfigFile = new File(resourceFolder,"sync-config.xml");
			SyncConfig syncConfig = new SyncConfig(syncConfigFile);
			// The first Task whose name matches in any letter case is used.
			SyncConfigTask task = syncConfig.getTask(taskName);
			
			TDApi api = new TDApi();
			File repoConfigFile = new File(resourceFolder,"repo-config.xml");
			RepoConfig repoConfig = new RepoConfig(repoConfigFile);
			String tdRepoName = task.getParamValue("titaniaRepository");
			
			System.out.println(task.getType());
			
			// Both conditions pick the pull/push flow. Without titaniaRepository, or with any
			// other type, the else branch runs only the export.
			if (tdRepoName != null && !tdRepoName.isEmpty() && task.getType().equals("FolderSync")) {
			
				if (!task.getType().equals("FolderSync")) {
					throw new Exception("Please change your task type to FolderSync. It is the only type of sync task that is supported.");
				}
				
				// An absent parameter gets this message too.
				if (!"true".equals(task.getParamValue("outputJSONMetadataFile"))) {
					throw new Exception("outputJSONMetadataFile in the sync task must be set to true.");
				}
				
				// Looked up by the same name, ignoring case, among Repository elements of the
				// delivery type.
				TDConfig tdRepoConfig = repoConfig.getTDRepository(tdRepoName);
				
				// revisionId and iterationId are read from the repository entry through getParam.
				// A missing or empty value stops the run before any folder is touched.
				String revIdKey = tdRepoConfig.getParam("revisionId");
				if(revIdKey == null || revIdKey.isEmpty()) {
					throw new Exception("Please configure your sync task with a revisionId parameter.");
				}
				api.setRevisionID(revIdKey);
				
				String iterationIdKey = tdRepoConfig.getParam("iterationId");
				if(iterationIdKey == null || iterationIdKey.isEmpty()) {
					throw new Exception("Please configure your sync task with a iterationId parameter.");
				}
				api.setIterationID(iterationIdKey);
				
				// These four task params are passed to TDApi as raw strings, straight from the
				// task.
				api.setDelay(task.getParamValue("requestDelay"));
				api.setDelayAfterUpload(task.getParamValue("delayAfterUpload"));
				
				api.setReprocessDelay(task.getParamValue("reprocessDelay"));
				api.setMaxReprocessWaitMinutes(task.getParamValue("maxReprocessMapWaitMinutes"));
				
				File cacheDir = new File(workingFolder, ".cache");
				logger.info("Cleaning up work dir(" + cacheDir.getAbsolutePath() + ")...");
				// The .cache folder under the working folder is deleted recursively on every
				// FolderSync run, before either phase.
				deleteDirectory(cacheDir);
				
				String exportFolderPath = task.getParamValue("exportToFolderPath");
				// If the parameter yields null, new File throws NullPointerException and the outer
				// catch ends the run.
				File exportFolder = new File(exportFolderPath);
				// Created here so the folder exists for the push even when the pull is skipped.
				exportFolder.mkdirs();
				
				if (!push) {
					try {
						ReportGenerator.INSTANCE.writeOutElapsedTime("Pull Started", startTime);
						//Zip up the contents of the export directory into the archive folder before clean up.
						String archivePath = task.getParamValue("archivePath");
						// The archive is taken before cleanup, so the previous export survives in
						// a zip named task name, a dash and a timestamp under archivePath. The
						// pattern uses day, unpadded month, year and time.
						if (archivePath != null && !archivePath.isEmpty()) {
							// A 24-hour clock, so runs twelve hours apart get different names.
							SimpleDateFormat sdf = new SimpleDateFormat("dd-M-yyyy-HH-mm-ss");
							String timeStamp = sdf.format(new Date());
							new File(archivePath).mkdirs();
							ZipUtil.zipFolder(exportFolder,new File(archivePath, taskName + "-" + timeStamp + ".zip"));
						}
						
						String cleanup = task.getParamValue("cleanup");
						// Only the value true, in any case, deletes the folder; otherwise earlier
						// files stay in the export folder and the push below sees them again.
						if (cleanup != null && cleanup.equalsIgnoreCase("true")){
							logger.info("Cleaning Up export folder before sync job-" + exportFolderPath);
							deleteDirectory(exportFolder);
						}
						
						//recreate the export folder. 
						exportFolder.mkdirs();
						
						// runWCSync catches its own exceptions and writes them to the report, so a
						// failed export does not reach the catch below and the file count still
						// runs.
						runWCSync();
						
						// listFiles is not recursive, so only top-level entries are counted, and
						// subfolders count as entries.
						File[] exportedFiles = exportFolder.listFiles(new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								// The test matches anywhere in the absolute path, so a parent
								// folder whose name contains HARP-META would exclude every entry.
								if (pathname.getAbsolutePath().contains("HARP-META")) {
									return false;
								}
								else {
									return true;
								}
							}
						});
						
						ReportGenerator.INSTANCE.writeLine("<div>" + exportedFiles.length + " files were exported from Windchill</div>");
					}
					catch (Exception ex) {
						ex.printStackTrace();
						ReportGenerator.INSTANCE.writeErrorDiv("Error on pull from Windchill:" + ex.getMessage());
						// Rethrown with only the message so the outer catch ends the run and the
						// push is skipped; the full stack trace is printed just above.
						throw new Exception(ex.getMessage());
					}
					// Written only when the pull finished without an exception.
					ReportGenerator.INSTANCE.writeOutElapsedTime("Pull Complete", startTime);
				}
				
				if (!pull) {
					ReportGenerator.INSTANCE.writeOutElapsedTime("Push Started", startTime);
					try {
					
						String metadataToDropString = task.getParamValue("metadataToDrop");
						String[] metadataToDrop = {};
						if (metadataToDropString != null && metadataToDropString.length() > 0) {
							// The list is split on commas with no trimming, so "a, b" yields "a"
							// and " b". TDApi receives a list only when the param is non-empty.
							metadataToDrop = metadataToDropString.split(",");
							ArrayList<String> mtd = new ArrayList<String>();
							for(String met : metadataToDrop){
								mtd.add(met);
							}
							api.setMetadataToDrop(mtd);
						}
						
						String carryOverMetadataString = task.getParamValue("carryOverMetadata");
						String[] carryOverMetadata = {};
						if (carryOverMetadataString != null && carryOverMetadataString.length() > 0) {
							// Same splitting as metadataToDrop: commas only, no trimming.
							carryOverMetadata = carryOverMetadataString.split(",");
							ArrayList<String> comet = new ArrayList<String>();
							for(String met : carryOverMetadata){
								comet.add(met);
							}
							api.setCarryOverMetadata(comet);
						}
						
			
						// Logs on with the url, username and password of the repository entry, not
						// of the task.
						api.logon(tdRepoConfig.getURL(),tdRepoConfig.getUsername(),tdRepoConfig.getPassword());	
			
						File manifest = new File(workingFolder, taskName + "-manifest.txt" );
						// The manifest is per task in the working folder and is deleted first so
						// each run starts a new one; delete just returns false when no file
						// exists.
						manifest.delete();
						
						api.setManifest(manifest);
						
						Date timeStamp = new Date();
						// Works on the export folder's contents; the number of attempted updates
						// is then read from UploadTracker for the report line.
						WindchillToTitania.findAndUpdateTitaniaCopies(tdRepoConfig, task, exportFolder, api, timeStamp);
						ReportGenerator.INSTANCE.writeInfoDiv("Attempted to update "  + UploadTracker.INSTANCE.getUpdatedFilesCount() + " files in Titania Delivery. This is the number of files found in Titania Delivery that this process attempted to update. 1 file can exist among many projects.");
						
						String processAllProjects = task.getParamValue("reprocessAllProjects");
						// Reprocessing runs only when the value is true, in any case.
						if (processAllProjects != null && processAllProjects.equalsIgnoreCase("true")) {
							logger.info("Reprocessing Projects...");
							// Optional delay before reprocessing starts
							try {
								String reprocessInitialDelay = task.getParamValue("reprocessInitialDelay");
								if (reprocessInitialDelay!=null && !reprocessInitialDelay.isEmpty()) {
									// The value is milliseconds for Thread.sleep. A non-numeric
									// value throws NumberFormatException, which is caught and
									// logged, and reprocessing then starts with no delay.
									Thread.sleep(Integer.parseInt(reprocessInitialDelay));
								}
							}
							catch (Exception ex) {
								ex.printStackTrace();
								logger.info(ex.getMessage());
							}
							ReportGenerator.INSTANCE.writeOutElapsedTime("Reprocess projects started at:", startTime);
							// Projects are reprocessed before top documents, each step with its
							// own elapsed-time line.
							api.reprocessAllProjectsUploadedTo();
							ReportGenerator.INSTANCE.writeOutElapsedTime("Reprocess top Documents started at:", startTime);
							api.reprocessTopDocs();
						}
						logger.warn("Reporting Missed Files...");
						int missedFiles = WindchillToTitania.reportMissedFiles(exportFolder, api);
						
						logger.warn(missedFiles + " files missed.");
						String missingMsg = " files missed. What 'missed' means is that this object was not found in Titania Delivery already, and it was not uploaded as part of another document that was uploaded.";
						// A count of 0 goes to the report as info; any other count goes in as a
						// warning.
						if (missedFiles == 0) {
							ReportGenerator.INSTANCE.writeInfoDiv(missedFiles + missingMsg);
						}
						else {
							ReportGenerator.INSTANCE.writeWarnDiv(missedFiles + missingMsg);
						}
						// Reached only when every push step above succeeded.
						api.logout();
					}
					catch (Exception ex) {
						ex.printStackTrace();
						ReportGenerator.INSTANCE.writeErrorDiv("Error on Push to Titania:" + ex.getMessage());
						// As in the pull phase, only the message is rethrown so the outer catch
						// ends the run.
						throw new Exception(ex.getMessage());
					}
					ReportGenerator.INSTANCE.writeOutElapsedTime("Push Complete", startTime);
				}
			}
			else {
				// In this branch the push is never run and the -push and -pull flags have no
				// effect.
				runWCSync();
			}
			// Written only when no phase rethrew.
			ReportGenerator.INSTANCE.writeOutElapsedTime("Sync Complete", startTime);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			ReportGenerator.INSTANCE.writeErrorDiv(ex.getMessage());
		}
		
		// The report is ended whatever happened above, then emailed, so failed runs are reported
		// too.
		ReportGenerator.INSTANCE.endReportFile();
		attemptToEmailReport();
	}

	/**
	 * Rereads repo-config.xml instead of using main's RepoConfig, so it works even when main
	 * failed before loading it. Mail is sent only when a Repository named Mailer with type
	 * MailService exists. Every error is caught and logged as a warning, so nothing escapes main.
	 */
	private static void attemptToEmailReport() {
		try {
			File emailrepoConfigFile = new File(resourceFolder,"repo-config.xml");
			RepoConfig emailrepoConfig = new RepoConfig(emailrepoConfigFile);
			EmailConfig mailConfig = emailrepoConfig.getMailerRepository();
			if (mailConfig != null) {
				logger.info("Sending Report via Email...");
				final String username = mailConfig.getUsername();
				final String password = mailConfig.getPassword();
	
				String host = mailConfig.getHost();
				String sender = mailConfig.getSender();
				String senderName = mailConfig.getSenderName();
				String send_to = mailConfig.getRecipient();
				String subject = mailConfig.getSubject();
				String port = mailConfig.getPort();
	
				NotificationService.sendMail(username, password, host, port, sender, senderName, send_to, subject);
				logger.info("Done Sending Report.");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			logger.warn("Unable to send report...");
			logger.warn(ex.getMessage());
		}
	}

	/**
	 * Depth-first: children are removed before their parent, because File.delete fails on a
	 * non-empty folder. For a plain file or a missing path, listFiles returns null and only delete
	 * runs. Only the top-level result is returned; failures on children are ignored.
	 */
	private static boolean deleteDirectory(File directoryToBeDeleted) {
	    File[] allContents = directoryToBeDeleted.listFiles();
	    if (allContents != null) {
	        for (File file : allContents) {
	            deleteDirectory(file);
	        }
	    }
	    return directoryToBeDeleted.delete();
	}

	/**
	 * Builds a DeliveryEngine, initializes it, and passes it to a SyncEngine for the current task
	 * and folders. Errors are logged, written to the report and never rethrown, so callers carry
	 * on after a failed export.
	 */
	private static void runWCSync() {
		try {
			logger.info("Starting ContentSyncMain");
			logger.info("\ttaskname="+taskName);
			logger.info("\tresourceFolder="+resourceFolder);
			logger.info("\tworkingFolder="+workingFolder);
			logger.info("\twhereClause="+dynamicWhere);
			
			
			DeliveryEngine de = new DeliveryEngine();
			de.initialize();
			SyncEngine sync = new SyncEngine(taskName, workingFolder,resourceFolder, de);
			try {
				sync.execute();
			} finally {
				// also when execute throws, so the engine and repository connections are closed
				de.cleanup();
				RepositoryManager.disconnectAll();
			}
			logger.info("Completed ContentSyncMain");
		}
		catch(Exception e) {
			logger.info(e.getLocalizedMessage());
			e.printStackTrace();
			ReportGenerator.INSTANCE.writeErrorDiv("Error Executing Filter:" + e.getMessage());
		}
	}

	private static void parseArguments(String [] args) throws Exception{
		CommandLine cmd = getCommandLine(args);
		// A null task name is checked by main. The folders fall back to ./resources and ./working,
		// and the where clause falls back to empty.
		taskName    		  = cmd.getOptionValue("taskname");
		resourceFolder       	  = cmd.getOptionValue("resourceFolder", RESOURCE_FOLDER);
		workingFolder     	  = cmd.getOptionValue("workingFolder", WORKING_FOLDER);
		dynamicWhere     = cmd.getOptionValue("where", "");
		
        String proxyHost = cmd.getOptionValue("proxyHost");
        String proxyPort = cmd.getOptionValue("proxyPort");
        String proxyUser = cmd.getOptionValue("proxyUser");
        String proxyPass = cmd.getOptionValue("proxyPass");
        
        // Proxy properties are set only when both host and port are given; user and password are
        // optional. These JVM-wide http.* system properties are read by later java.net HTTP
        // connections.
        if(!(proxyHost==null || proxyPort==null)){
        	System.setProperty("java.net.useSystemProxies", "true");
        	System.setProperty("http.proxyHost", proxyHost);
        	System.setProperty("http.proxyPort", proxyPort);
        	if (proxyUser != null) {
        		System.setProperty("http.proxyUser", proxyUser);
        	}
        	if (proxyPass != null) {
        		System.setProperty("http.proxyPassword", proxyPass);
        	}
        }
        
        // These flags take no value; giving the option at all sets them.
        push = cmd.hasOption("push");
        pull = cmd.hasOption("pull");
        
	}	
	
	private static CommandLine getCommandLine(String [] args) throws Exception {
		// Builds the Commons CLI options, all with single-dash names, and parses them with
		// GnuParser.
		CommandLineParser parser = new GnuParser();
		Options options = new Options();
		
		Option cmdOpt = new Option("taskname", true, "Name of the sync task");
		cmdOpt.isRequired();
		options.addOption(cmdOpt);
		
		cmdOpt = new Option("resourceFolder", true, "Location of the resource folder"); 
		options.addOption(cmdOpt);
		
		cmdOpt = new Option("workingFolder", true, "Location of the working folder");
		options.addOption(cmdOpt);
		
		//InfoEngine where clause for queries/state filters
		cmdOpt = new Option("where", true, "InfoEngine where clause to be used on Query or State filters in a given collection.");

		options.addOption(cmdOpt);
		
		cmdOpt = new Option("push", false, "Determines if this application should only do a push to Titania and not pull content from Windchill.");
		options.addOption(cmdOpt);
		
		cmdOpt = new Option("pull", false, "Determines if this application should only pull content from Windchill and not push content to Titania.");
		options.addOption(cmdOpt);
		
		Option proxyOpt = new Option ("proxyHost", true, "The proxy host to use. For example www.example.com.");
		options.addOption(proxyOpt);
		
		Option proxyPort = new Option ("proxyPort", true, "The proxy port to use, such as 443.");
		options.addOption(proxyPort);
		
		Option proxyUser = new Option ("proxyUser", true, "The proxy host to use. For example www.example.com.");
		options.addOption(proxyUser);
		
		Option proxyPass = new Option ("proxyPass", true, "The proxy port to use, such as 443.");
		options.addOption(proxyPass);
		
		// parse throws on an unrecognized option or on an option missing its value. parseArguments
		// passes that up to main, which prints it and continues.
		return parser.parse(options, args);

	}
}
