// Stands in for the TD client library (com.eltetra.harp.client): pushes local folders into a TD
// project. A file is uploaded when its MD5 is not the one in the project's digest, with the metadata
// its MetadataDriver gives.
package com.eltetra.harp.client.tdsync;

import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.HarpSessionConfiguration;
import com.eltetra.harp.client.dto.ContentDigestDTO;
import com.eltetra.harp.client.dto.HARPFileRecord;
import com.eltetra.harp.client.dto.HARPImportMessage;
import com.eltetra.harp.client.dto.HARPImportResult;
import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.utils.MD5Util;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;

public class SyncManager implements AutoCloseable {

	private final List<File> roots;
	private final SyncConfig config;
	private final SyncMonitor monitor;
	private HarpSessionConfiguration sessionConfig = new HarpSessionConfiguration();
	private boolean reprocess;
	private int maxFilesPerChunk = 2000;
	private Session session;

	public SyncManager(List<File> roots, SyncConfig config, SyncMonitor monitor) {
		this.roots = roots;
		this.config = config;
		this.monitor = monitor;
	}

	public HarpSessionConfiguration getDefaultSessionConfig() {
		return sessionConfig;
	}

	public void setDefaultSessionConfig(HarpSessionConfiguration sessionConfig) {
		this.sessionConfig = sessionConfig;
	}

	/** Has TD reprocess the files each upload affects. */
	public void setReprocess(boolean reprocess) {
		this.reprocess = reprocess;
	}

	/** Files per upload package reported to the monitor. */
	public void setMaxFilesPerChunk(int maxFilesPerChunk) {
		this.maxFilesPerChunk = Math.max(1, maxFilesPerChunk);
	}

	public void connect() throws IOException {
		session = new Session(config.getBaseUrl());
		session.setRequestTimeout(sessionConfig.getRequestTimeout());
		session.login(config.getUsername(), config.getPassword());
	}

	/** Only pushes: nothing is downloaded, whatever the first flag says. */
	public void sync(boolean pull, boolean force) throws Exception {
		push(force);
	}

	/** force uploads every file, whatever the digest says. */
	public void push(boolean force) throws Exception {
		// Made here, on the caller's thread: a driver may look up state its caller set on it.
		MetadataDriver driver = config.getMetadataLoaderClass() == null ? null
				: (MetadataDriver) Class.forName(config.getMetadataLoaderClass()).getDeclaredConstructor().newInstance();
		for (File root : roots) {
			monitor.syncBegun(root);
			try {
				push(root, driver, force);
			} catch (Exception e) {
				monitor.syncFailed(root, true, Collections.singletonList(e));
				throw e;
			}
			monitor.syncComplete(root);
		}
	}

	private void push(File root, MetadataDriver driver, boolean force) throws IOException {
		String pk = config.getProjectKey();
		// The project folder as "/a/b", or "" for the project root.
		String folder = "";
		if (config.getProjectFolder() != null) {
			for (String segment : config.getProjectFolder().split("/")) {
				folder += segment.isEmpty() ? "" : "/" + segment;
			}
		}
		Map<String, ContentDigestDTO> digest = session.digest(pk);
		monitor.digestReceived(root, digest);

		SyncManifest manifest = new SyncManifest();
		Map<String, File> files = new LinkedHashMap<String, File>();
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(root.toPath())) {
			paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		for (Path p : paths) {
			String path = folder + "/" + root.toPath().relativize(p).toString().replace(File.separatorChar, '/');
			File file = p.toFile();
			if (driver != null && driver.isMetadataArtifact(path, file)) {
				continue;
			}
			files.put(path, file);
			ContentDigestDTO known = digest.get(path);
			if (force || known == null || !known.md5.equalsIgnoreCase(MD5Util.computeMD5(file))) {
				manifest.toUpload.add(path);
			}
		}
		if (config.getMissingFileBehavior() == SyncConfig.MissingFileBehavior.DELETE) {
			for (String path : digest.keySet()) {
				if (path.startsWith(folder + "/") && !files.containsKey(path)) {
					manifest.toDelete.add(path);
				}
			}
		}
		monitor.syncReady(root, manifest);

		List<String> uploads = new ArrayList<String>(manifest.toUpload);
		for (int from = 0; from < uploads.size(); from += maxFilesPerChunk) {
			List<Object> items = new ArrayList<Object>();
			List<HARPImportMessage> errors = new ArrayList<HARPImportMessage>();
			for (String path : uploads.subList(from, Math.min(uploads.size(), from + maxFilesPerChunk))) {
				File file = files.get(path);
				List<HARPMetadataEntry> metadata = null;
				if (driver != null) {
					try {
						metadata = driver.getMetadata(path, file);
					} catch (Exception e) {
						monitor.metadataLoadFailed(root, file, e);
					}
				}
				HARPImportResult result = session.upload(pk, path, file, metadata, reprocess);
				items.addAll(result.getItems());
				errors.addAll(result.getErrors());
				if (digest.containsKey(path)) {
					monitor.fileChanged(root, file, path.substring(folder.length() + 1));
				} else {
					monitor.fileAdded(root, file, path.substring(folder.length() + 1));
				}
			}
			monitor.uploadPackageSent(root, new HARPImportResult(items, errors));
		}
		for (String path : manifest.toDelete) {
			HARPFileRecord record = session.getFileRecord(pk, path);
			if (record != null) {
				session.deleteFile(record.getIdentifier());
			}
			String relativePath = path.substring(folder.length() + 1);
			monitor.fileDeleted(root, new File(root, relativePath), relativePath);
		}
	}

	/** May be called more than once. */
	@Override
	public void close() {
		if (session != null) {
			session.close();
			session = null;
		}
	}

	/** A session that shows the monitor every request and answer. */
	private class Session extends HarpSession {

		Session(String baseUrl) {
			super(baseUrl);
		}

		@Override
		protected HttpResponse send(String method, String relativeUrl, HttpContent content) throws IOException {
			monitor.request(method, relativeUrl, content);
			HttpResponse res = super.send(method, relativeUrl, content);
			monitor.response(method, relativeUrl, res);
			return res;
		}

		/** Project path to MD5; empty when the project has no digest yet. */
		Map<String, ContentDigestDTO> digest(String projectKey) throws IOException {
			Map<String, ContentDigestDTO> digest = new HashMap<String, ContentDigestDTO>();
			try {
				HttpResponse res = send("GET", "rpc/sync/digest/" + projectKey + "/", null);
				JSONObject json = new JSONObject(res.parseAsString());
				res.disconnect();
				for (String path : json.keySet()) {
					digest.put(path, new ContentDigestDTO(json.getJSONObject(path).getString("md5")));
				}
			} catch (HttpResponseException e) {
				if (e.getStatusCode() != 404) {
					throw e;
				}
			}
			return digest;
		}

		HARPImportResult upload(String projectKey, String path, File file, List<HARPMetadataEntry> metadata, boolean reprocessAffectedFiles) throws IOException {
			return upload(projectKey, encodePath(path), new FileContent(null, file), metadata, reprocessAffectedFiles);
		}
	}
}
