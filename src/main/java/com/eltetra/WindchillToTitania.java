package com.eltetra;

import com.eltetra.config.SyncConfigTask;
import com.eltetra.config.TDConfig;
import com.eltetra.harp.client.tdsync.SyncConfig;
import com.eltetra.harp.client.tdsync.SyncManager;
import com.eltetra.harp.client.tdsync.SyncMonitor;
import com.eltetra.reporting.ReportGenerator;
import com.eltetra.util.IOUtils;
import com.eltetra.utils.LoggingSyncMonitor;
import com.eltetra.utils.MigrationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

/**
 * Helper methods for migrating content from Windchill to Titania: command line
 * parsing, syncing, updating copies and reporting missed files.
 * 
 */
public class WindchillToTitania {
	private static Log log = LogFactory.getLog(WindchillToTitania.class);

	/**
	 * This method reports files in the export folder that are not in the
	 * upload manifest.
	 * 
	 * @param exportFolder
	 *            the folder to scan recursively
	 * @param api
	 *            the API holding the manifest
	 * @return the number of missed files
	 */
	public static int reportMissedFiles(File exportFolder, TDApi api) {
		// listFiles returns null for a non-directory or an unreadable folder, which then counts as
		// zero misses.
		File[] allContents = exportFolder.listFiles();
		int count = 0;
		if (allContents != null) {
			for (File curFile : allContents) {
				if (curFile.isDirectory()) {
					count = count + reportMissedFiles(curFile, api);
				} else {
					// metadata.json files are excluded at every depth. Matching is by bare file
					// name, so same-named files in different folders are treated alike.
					if (!curFile.getName().equals("metadata.json")) {
						if (!api.manifestHasFile(curFile.getName())) {
							log.warn("MISSED:" + curFile.getName());
							ReportGenerator.INSTANCE.writeWarnDiv("Not Uploaded:" + curFile.getName());
							count++;
						}
					}
				}
			}
		}

		return count;
	}

	/**
	 * This method updates other Titania copies with the same update key, based
	 * on the exported metadata of a given task.
	 * 
	 * @throws Exception
	 *             if the metadata file cannot be read
	 */
	public static void findAndUpdateTitaniaCopies(TDConfig tdRepoConfig, SyncConfigTask task, File exportFolder, TDApi api, Date timeStamp) throws Exception {
		log.info("Beginning findAndUpdateTitaniaCopies");
		String updateKey = tdRepoConfig.getParam("updateKey");

		// Reads HARP-META/metadata.json under the export folder; a missing file throws before the
		// updateKey check, so the file is required even when no copies will be updated.
		InputStream is = new FileInputStream(new File(exportFolder.getAbsolutePath(), "HARP-META/metadata.json"));
		String jsonTxt;
		try {
			jsonTxt = IOUtils.toString(is, "UTF-8");
		} finally {
			is.close();
		}
		JSONObject metadataJson = new JSONObject(jsonTxt);

		// An absent or empty updateKey skips updating copies entirely.
		if (updateKey == null || updateKey.isEmpty()) {
			log.info("No updateKey found, so other content with the same key will not be updated.");
		} else {
			log.info("Retrieving Contexts to reprocess.");
			// update other copies in Titania with the same metadata.
			MigrationUtils.updateOtherCopies(exportFolder, exportFolder, tdRepoConfig, metadataJson, api, updateKey, task, timeStamp);
		}
	}

	/**
	 * Depth-first: children are deleted before their parent, because File.delete fails on a
	 * non-empty directory. Only the top-level result is returned; failures on children are
	 * ignored.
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
	 * This method parses command line arguments.
	 * 
	 * @throws Exception
	 *             if the arguments cannot be parsed
	 */
	public static CommandLine getCommandLine(String args[]) throws Exception {

		CommandLineParser parser = new GnuParser();
		Options options = new Options();
		Option cmdOpt = new Option("taskname", true, "Name of the sync task");
		// The parser refuses a command line without taskname.
		cmdOpt.setRequired(true);
		options.addOption(cmdOpt);

		Option rfOpt = new Option("resourceFolder", true, "Location of the resource folder");
		options.addOption(rfOpt);

		Option wfOpt = new Option("workingFolder", true, "Location of the working folder");
		options.addOption(wfOpt);

		Option proxyOpt = new Option("proxyHost", true, "The proxy host to use. For example www.example.com.");
		options.addOption(proxyOpt);

		Option proxyPort = new Option("proxyPort", true, "The proxy port to use, such as 443.");
		options.addOption(proxyPort);

		// The descriptions of proxyUser and proxyPass repeat the host and port text.
		Option proxyUser = new Option("proxyUser", true, "The proxy host to use. For example www.example.com.");
		options.addOption(proxyUser);

		Option proxyPass = new Option("proxyPass", true, "The proxy port to use, such as 443.");
		options.addOption(proxyPass);

		Option where = new Option("where", true,
				"InfoEngine where clause to be used on Query or State filters in a given collection.");
		options.addOption(where);

		// push and pull are flags without values; their presence is what CommandLine.hasOption
		// reports.
		Option pushOpt = new Option("push", false,
				"Determines if this application should only do a push to Titania and not pull content from Windchill.");

		options.addOption(pushOpt);

		Option pullOpt = new Option("pull", false,
				"Determines if this application should only pull content from Windchill and not push content to Titania.");
		options.addOption(pullOpt);

		return parser.parse(options, args);
	}

	/**
	 * This method executes a sync to Titania on a per task basis.
	 * 
	 * @param tdConfig
	 *            the Titania connection settings
	 * @param syncfolder
	 *            the folder to push
	 * @param taskLogger
	 *            the logger of the task
	 * @throws Exception
	 *             if the connection or the push fails
	 */
	public static void executeSync(TDConfig tdConfig, String syncfolder, Log taskLogger) throws Exception {
		try {
			log.trace("Attempting to synchronize content to Titania.");
			ArrayList<File> syncFolders = new ArrayList<File>();
			// Only one folder is synced per call.
			syncFolders.add(new File(syncfolder));

			SyncConfig syncConfig = new SyncConfig();
			syncConfig.setBaseUrl(tdConfig.getURL());
			syncConfig.setUsername(tdConfig.getUsername());
			syncConfig.setPassword(tdConfig.getPassword());
			syncConfig.setProjectKey(tdConfig.getProjectKey());
			// The project folder is set only when configured, leaving SyncConfig's default
			// otherwise.
			if (tdConfig.getProjectFolder() != null) {
				syncConfig.setProjectFolder(tdConfig.getProjectFolder());
			}

			SyncMonitor monitor = new LoggingSyncMonitor(taskLogger);
			// Progress reports go to the task's own logger, while failures go to this class's
			// logger.
			SyncManager sync = new SyncManager(syncFolders, syncConfig, monitor);
			// The sequence is connect, push, close; close runs also when connect or push throws,
			// and the error is logged and passed on to the caller.
			try {
				sync.connect();
				sync.push(true);
			} finally {
				sync.close();
			}
			log.info("Done synchronizing content to Titania.");
		} catch (Exception ex) {
			log.warn("Error Syncing Content...");
			log.warn(ex.getMessage());
			ex.printStackTrace();
			throw ex;
		}
	}

}
