// Stands in for the TD client library (com.eltetra.harp.client): told of each step of a sync.
package com.eltetra.harp.client.tdsync;

import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.dto.ContentDigestDTO;
import com.eltetra.harp.client.dto.HARPImportResult;

import com.google.api.client.http.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public interface SyncMonitor {

	void request(String method, String url, Object payload);

	void response(String method, String url, HttpResponse response);

	void configFileDiscovered(File directory, SyncConfig config);

	void configFileParseFailed(File configFile, IOException e);

	void digestReceived(File rootSyncFolder, Map<String, ContentDigestDTO> digests);

	void downloadPackageReceived(File targetFolder, File packageFile);

	void fileAdded(File directory, File file, String relativePath);

	void fileChanged(File directory, File file, String relativePath);

	void fileDeleted(File directory, File file, String relativePath);

	void metadataLoadFailed(File rootSyncFolder, File file, Exception e);

	void sessionClosed(String sessionId, String sessionUrl);

	void sessionCreated(String sessionId, String sessionUrl);

	void syncBegun(File rootSyncFolder);

	void syncComplete(File rootSyncFolder);

	void syncFailed(File rootSyncFolder, boolean rethrow, Collection<Exception> e);

	void syncReady(File rootSyncFolder, SyncManifest syncManifest);

	void uploadPackageSent(File rootSyncFolder, HARPImportResult harpImportResult);

	void watchChangeIgnored(File rootSyncFolder, File file, String changeType);

	void watchSessionPingFailed(HarpSession session, Exception e);

	void watchStarted(File rootSyncFolder);

	void watchStopped(File rootSyncFolder);

	void watchSyncComplete(File rootSyncFolder, File file, String changeType);

	void watchSyncFailed(File rootSyncFolder, File file, String changeType, Exception e);
}
