/*
 * Connects folder synchronization and content reprocessing against a remote project, configured
 * from the repository's parameters. connect builds a SyncConfig and also pushes connection and
 * update settings into a shared bridge singleton, so it must run before syncFolder,
 * clearProjectData or reprocessProject. syncFolder runs a sync manager over one local folder with
 * a logging monitor and then optionally reprocesses contexts through the bridge. The other two
 * operations each open their own login session and close it when done.
 */
package com.eltetra.repo;

import com.eltetra.css.drivers.TitaniaBridge;
import com.eltetra.css.engine.meta.WC2TDMetadataMapping;
import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.HarpSessionConfiguration;
import com.eltetra.harp.client.dto.HARPFileRecord;
import com.eltetra.harp.client.tdsync.SyncConfig;
import com.eltetra.harp.client.tdsync.SyncManager;
import com.eltetra.harp.client.tdsync.SyncMonitor;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TDRepository extends AbstractRepository {

    private Log log = LogFactory.getLog(TDRepository.class);
	/**
	 * Set by connect and read by every operation below.
	 */
	private SyncConfig config;
	/**
	 * Raw text parsed only when syncFolder runs; a value that does not parse leaves the manager's
	 * default in place.
	 */
	private String timeout = "";
	private String maxFilesPerChunk = "";
	/**
	 * A process-wide singleton, so settings applied by one repository instance stay in effect for
	 * all others.
	 */
	TitaniaBridge tud = TitaniaBridge.INSTANCE;
	

	
	public static String getRepositoryName() {
		return "td";
	}
	
	@Override
	public void connect() throws Exception {
		
		
		this.config = this.getSyncConfig();
	}
	/**
	 * A missing or non-numeric timeout makes parseInt throw; a message is printed and the session
	 * config is left unchanged.
	 */
	private static void setTimeout(SyncManager tdSyncManager, String timeout) {
		HarpSessionConfiguration defaultSessionconfig = tdSyncManager.getDefaultSessionConfig();
		try {
			int requestTimeout = Integer.parseInt(timeout);
			defaultSessionconfig.setRequestTimeout(requestTimeout);
			tdSyncManager.setDefaultSessionConfig(defaultSessionconfig);
		} catch(Exception ex) {
			System.out.println("Unable to parse timeout(" + timeout + ")...");
		}
	}
	

	public String getUpdateKey() throws Exception {
		return this.getParam("updateKey");
	}

	public SyncConfig getSyncConfig() throws Exception {
		SyncConfig config = new SyncConfig();
		
		config.setBaseUrl(this.getRequiredParam("url"));
		config.setUsername(this.getRequiredParam("username"));
		config.setPassword(this.getRequiredParam("password"));
		config.setProjectKey(this.getParam("projectKey"));
		config.setProjectFolder(this.getParam("projectFolder"));
		// Defaults to "ignore" and is uppercased to match the enum. An unknown value makes valueOf
		// throw outside the try, which fails connect.
		String mfb = this.getParam("missingFileBehavior", "ignore");
		timeout = this.getParam("requestTimeout");
		// Defaults to 2000 files per chunk.
		maxFilesPerChunk = this.getParam("maxFilesPerChunk", "2000");

		config.setMissingFileBehavior(SyncConfig.MissingFileBehavior.valueOf(mfb.toUpperCase()));
		
		config.setMetadataLoaderClass(WC2TDMetadataMapping.TDSyncMetadataDriverImpl.class.getName());
		tud.setConnection(this.getRequiredParam("url"), this.getRequiredParam("username"), this.getRequiredParam("password"), this.getParam("projectKey"));

		// Each optional bridge setting is applied only when present and non-empty. Any failure in
		// this block is printed and swallowed, so the config is still returned.
		try {
			String upKey = this.getParam("updateKey");
			if(upKey!=null&&!upKey.isEmpty()) {
				System.out.println("Setting update key(" + upKey + ")");
				tud.setUpdateKey(upKey);
			}
		
			String vKey = this.getParam("revisionId");		
			if(vKey!=null&&!vKey.isEmpty()) {
				System.out.println("Setting version key("+vKey+")");
				tud.setRevisionKey(vKey);
			}

			String iKey = this.getParam("iterationId");
			if(iKey!=null&&!iKey.isEmpty()) {
				System.out.println("Setting iteration key("+iKey+")");
				tud.setIterationKey(iKey);
			}
			String reprocessContexts = this.getParam("reprocessContexts");
			// Only a value of "true", in any case, enables reprocessing, with defaults of 300
			// status-check attempts and a gap of "2".
			if(reprocessContexts!=null&&!reprocessContexts.isEmpty() && reprocessContexts.equalsIgnoreCase("true")) {
				System.out.println("Setting reprocess contexts.");
				String reprocessContextMaxStatusCheckAttempts = this.getParam("reprocessContextMaxStatusCheckAttempts", "300");
				String reprocessContextStatusCheckGap = this.getParam("reprocessContextStatusCheckGap", "2");
				tud.setReprocessContexts(true);
				tud.setReprocessContextMaxStatusCheckAttempts(reprocessContextMaxStatusCheckAttempts);
				tud.setReprocessContextStatusCheckGap(reprocessContextStatusCheckGap);
				
				
			}
			String updateDuplicates = this.getParam("updateDuplicates");
			if(updateDuplicates!=null&&!updateDuplicates.isEmpty() && updateDuplicates.equalsIgnoreCase("true")) {
				System.out.println("Setting update duplicates.");
				tud.setUpdateDuplicates(true);
			}
		} catch(Exception ex) {
			System.out.println("failed to configure update driver...");
			ex.printStackTrace();
		}
		return config;
	}

	@Override
	public void disconnect() throws Exception {

	}
	
	public void clearProjectData(String projectId, File localFolder) throws Exception {
		
		// Deletes every root file record of the configured project key; the finally block logs out
		// and closes even if a delete fails.
		HarpSession session = new HarpSession(this.config.getBaseUrl());
		try {
			session.login(this.config.getUsername(), this.config.getPassword());
			List<HARPFileRecord> rootFiles = session.getProjectRoots(this.config.getProjectKey());
			
			for(HARPFileRecord record : rootFiles){		
				session.deleteFile(record.getIdentifier());
			}
		} finally {
			session.logout();
			session.close();
		}
	}

	/**
	 * Logs through LoggingSyncMonitor and applies the timeout and chunk size before sync runs.
	 */
	public void syncFolder(File localFolder, boolean force) throws Exception {
		SyncMonitor monitor = new LoggingSyncMonitor();
		
		try (SyncManager tdSyncManager = new SyncManager(Collections.singletonList(localFolder), this.config, monitor)) {
			setTimeout(tdSyncManager, timeout);
			tdSyncManager.setReprocess(true);
			tdSyncManager.connect();
			try {
				// A chunk size that does not parse is printed and skipped, leaving the manager's
				// own chunk size.
				int mfpc = Integer.parseInt(maxFilesPerChunk);
				tdSyncManager.setMaxFilesPerChunk(mfpc);
			} catch(Exception ex) {
				System.out.println("Unable to set Max Files Per Chunk.");
				ex.printStackTrace();
			}
			
			tdSyncManager.sync(false, force);
			
			// Runs only when connect enabled reprocessContexts; a failure here is printed and does
			// not fail the sync.
			boolean reprocessContexts = tud.getReprocessContexts();
			try {
				if(reprocessContexts) {
					tud.reprocessContexts();
				}
			} catch(Exception e) {
				System.out.println("Unable to update ");
				e.printStackTrace();
			}
			tdSyncManager.close();
		}
	}
	
	public void reprocessProject() throws Exception {
		
		// Starting at null lets the finally block close only a session that was actually created.
		HarpSession sess = null;
		try {
			log.info("Beginning Context Processing");

			sess = new HarpSession(this.config.getBaseUrl());
			sess.login(this.config.getUsername(), this.config.getPassword());
			
			String projectKey = this.config.getProjectKey();
			
			sess.reprocessProjectContent(projectKey, true);
		} catch(Exception ex) {
			ex.printStackTrace();
			log.error(ex);
			// the caller's task fails instead of taking the project as reprocessed
			throw ex;
		} finally {
			if (sess != null) {
				sess.close();
			}
		}
	}
}
