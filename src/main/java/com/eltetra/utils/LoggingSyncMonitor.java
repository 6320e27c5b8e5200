/*
 * Implements SyncMonitor by writing sync events to the commons-logging Log given to the
 * constructor. Seven callbacks log: metadata load failures as warnings, request and response lines
 * at trace, sync start, completion and plan at info, and failures at error. Every other callback
 * has an empty body, so those events are dropped.
 */
package com.eltetra.utils;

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

public class LoggingSyncMonitor implements SyncMonitor {

    /**
     * Used by every logging callback, so the constructor's argument must not be null.
     */
    private Log log;

    public LoggingSyncMonitor(Log log) {
        this.log = log;
    }

    public void configFileDiscovered(File configFile, SyncConfig config) {

    }

    public void configFileParseFailed(File configFile, IOException error) {

    }

    public void digestReceived(File dir, Map<String, ContentDigestDTO> digests) {

    }

    public void downloadPackageReceived(File dir, File packageFile) {

    }

    public void fileAdded(File dir, File file, String path) {

    }

    public void fileChanged(File dir, File file, String path) {

    }

    public void fileDeleted(File dir, File file, String path) {

    }

    /**
     * Only the file's name is logged, with the exception's stack trace.
     */
    public void metadataLoadFailed(File dir, File file, Exception ex) {
        log.warn("Failed to load metadata for " + file.getName(), ex);
    }

    /**
     * Only method and URL are logged; the payload is not written.
     */
    public void request(String method, String url, Object payload) {
        log.trace("REQUEST: " + method + " " + url);
    }

    /**
     * The response's status and body are not logged.
     */
    public void response(String method, String url, HttpResponse response) {
        log.trace("RESPONSE: " + method + " " + url);
    }

    public void sessionClosed(String sessionId, String user) {

    }

    public void sessionCreated(String sessionId, String user) {

    }

    public void syncBegun(File dir) {
        log.info("Initializing TD sync of local folder " + dir.getAbsolutePath());
    }

    public void syncComplete(File dir) {
        log.info("TD sync of local folder " + dir.getAbsolutePath() + " complete.");
    }

    /**
     * One summary line for the folder, then each exception as its own entry with its stack trace;
     * the pull flag does not change the output.
     */
    public void syncFailed(File dir, boolean pull, Collection<Exception> errors) {
        log.error(String.format("Failed to sync \"%s\"", dir));
        errors.stream().forEach(e -> log.error("Sync error", e));
    }

    /**
     * Builds one multi-line message so the plan stays together in one log entry, leaving empty
     * sections out; with only a.xml to upload it logs the header, "  Will upload:" and "    ->
     * a.xml".
     */
    public void syncReady(File dir, SyncManifest manifest) {
        // All three lists empty means a one-line message instead of the plan.
        if (manifest.toUpload.isEmpty() && manifest.toDownload.isEmpty() && manifest.toDelete.isEmpty()) {
            log.info("All files up-to-date. Nothing to sync.");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("The following sync actions will occur:\n");
        if (!manifest.toUpload.isEmpty()) {
            sb.append("  Will upload:\n");
            manifest.toUpload.forEach(p -> sb.append(String.format("    -> %s\n", p)));
        }
        if (!manifest.toDownload.isEmpty()) {
            sb.append("  Will download:\n");
            manifest.toDownload.forEach(p -> sb.append(String.format("    <- %s\n", p)));
        }
        if (!manifest.toDelete.isEmpty()) {
            sb.append("  Will delete:\n");
            manifest.toDelete.forEach(p -> sb.append(String.format("     x %s\n", p)));
        }
        log.info(sb.toString());
    }

    public void uploadPackageSent(File dir, HARPImportResult result) {

    }

    public void watchChangeIgnored(File dir, File file, String path) {

    }

    public void watchSessionPingFailed(HarpSession session, Exception ex) {

    }

    public void watchStarted(File dir) {

    }

    public void watchStopped(File dir) {

    }

    public void watchSyncComplete(File dir, File file, String path) {

    }

    public void watchSyncFailed(File dir, File file, String path, Exception ex) {

    }
}
