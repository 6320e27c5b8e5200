/*
 * Writes sync progress and outcomes for a folder synchronization to the application log as the
 * sync library calls back into it. The start, finish, failure, plan and metadata-load events
 * produce messages, and request and response events are traced. Every other callback has an empty
 * body, so those events are silently dropped. The monitor keeps no state between calls beyond its
 * logger, so one instance can receive callbacks for any number of folders.
 */
package com.eltetra.repo;

import com.google.api.client.http.HttpResponse;
import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.dto.ContentDigestDTO;
import com.eltetra.harp.client.dto.HARPImportResult;
import com.eltetra.harp.client.tdsync.SyncConfig;
import com.eltetra.harp.client.tdsync.SyncManifest;
import com.eltetra.harp.client.tdsync.SyncMonitor;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoggingSyncMonitor implements SyncMonitor {
	/**
	 * The log category is TDRepository's rather than this class's, so these messages appear under
	 * that category and are filtered by its level settings.
	 */
	private Log log = LogFactory.getLog(TDRepository.class);
	
	@Override
	public void request(String method, String url, Object payload) {
	    // Only the method and URL are traced; the payload argument is never written to the log.
	    log.trace("REQUEST: " + method + " " + url);
	}

	@Override
	public void response(String method, String url, HttpResponse response) {
	    // The response body is not read here, so logging does not consume the response stream.
	    log.trace("RESPONSE: " + method + " " + url);
	}

	/**
	 * An empty body means config discovery produces no log output; the same holds for every other
	 * empty callback below.
	 */
	@Override
	public void configFileDiscovered(File directory, SyncConfig config) {
		
	}

	@Override
	public void configFileParseFailed(File configFile, IOException e) {
		
	}

	@Override
	public void digestReceived(File rootSyncFolder, Map<String, ContentDigestDTO> digests) {
		
	}

	@Override
	public void downloadPackageReceived(File targetFolder, File packageFile) {
		
	}

	@Override
	public void fileAdded(File directory, File file, String relativePath) {
		
	}

	@Override
	public void fileChanged(File directory, File file, String relativePath) {
		
	}

	@Override
	public void fileDeleted(File directory, File file, String relativePath) {
		
	}

	@Override
	public void metadataLoadFailed(File rootSyncFolder, File file, Exception e) {
		// Only the file's short name is logged, not its path, and the exception is passed along so
		// its stack trace is included.
		log.warn("Failed to load metadata for " + file.getName(), e);
	}

	@Override
	public void sessionClosed(String sessionId, String sessionUrl) {
		
	}

	@Override
	public void sessionCreated(String sessionId, String sessionUrl) {
		
	}

	@Override
	public void syncBegun(File rootSyncFolder) {
		log.info("Initializing TD sync of local folder " + rootSyncFolder.getAbsolutePath());
	}

	@Override
	public void syncComplete(File rootSyncFolder) {
		log.info("TD sync of local folder " + rootSyncFolder.getAbsolutePath() + " complete.");
	}

	@Override
	public void syncFailed(File rootSyncFolder, boolean rethrow, Collection<Exception> e) {
		// The folder goes through File.toString, so it shows the path as given, unlike syncBegun
		// and syncComplete, which print the absolute path.
		log.error(String.format("Failed to sync \"%s\"", rootSyncFolder));
		// Each collected exception is logged as its own entry with its stack trace; the rethrow
		// flag is not consulted here.
		e.stream()
		.forEach( ex-> {
			log.error("Sync error", ex);
		});
	}
	
	@Override
	public void syncReady(File rootSyncFolder, SyncManifest syncManifest) {
		// The method returns early with a single line when all three lists are empty, so no empty
		// plan header is ever logged.
		if (syncManifest.toUpload.isEmpty() && syncManifest.toDownload.isEmpty() && syncManifest.toDelete.isEmpty()) {
			log.info("All files up-to-date. Nothing to sync.");
			return;
		}
		
		// The whole plan is built into one multi-line string, so it appears as a single log entry
		// rather than one entry per file.
		StringBuilder sb = new StringBuilder();
		sb.append("The following sync actions will occur:\n");
		
		// A section appears only when its list is non-empty. The markers are "->" for upload, "<-"
		// for download and "x" for delete, e.g. one upload of a.xml gives "  Will upload:"
		// followed by "    -> a.xml".
		if (!syncManifest.toUpload.isEmpty()) {
			sb.append("  Will upload:\n");
			syncManifest.toUpload.forEach(p->{
				sb.append(String.format("    -> %s\n", p));
			});
		}
		
		if (!syncManifest.toDownload.isEmpty()) {
			sb.append("  Will download:\n");
			syncManifest.toDownload.forEach(p->{
				sb.append(String.format("    <- %s\n", p));
			});
		}
		
		if (!syncManifest.toDelete.isEmpty()) {
			sb.append("  Will delete:\n");
			syncManifest.toDelete.forEach(p->{
				sb.append(String.format("     x %s\n", p));
			});
		}
		
		log.info(sb.toString());
	}

	@Override
	public void uploadPackageSent(File rootSyncFolder, HARPImportResult harpImportResult) {

	}

	@Override
	public void watchChangeIgnored(File rootSyncFolder, File file, String changeType) {
		
	}

	@Override
	public void watchSessionPingFailed(HarpSession session, Exception e) {
		
	}

	@Override
	public void watchStarted(File rootSyncFolder) {
		
	}

	@Override
	public void watchStopped(File rootSyncFolder) {
		
	}

	@Override
	public void watchSyncComplete(File rootSyncFolder, File file, String changeType) {
		
	}

	@Override
	public void watchSyncFailed(File rootSyncFolder, File file, String changeType, Exception e) {

	}

}
