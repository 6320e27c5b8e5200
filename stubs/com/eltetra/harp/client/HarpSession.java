// Stands in for the TD client library (com.eltetra.harp.client): a session with a Titania Delivery
// server over its HTTP API. The login's session cookie is kept here and sent with every request.
package com.eltetra.harp.client;

import com.eltetra.harp.client.dto.HARPFileHeaders;
import com.eltetra.harp.client.dto.HARPFileIdentifier;
import com.eltetra.harp.client.dto.HARPFileProcessingInfo;
import com.eltetra.harp.client.dto.HARPFileProperties;
import com.eltetra.harp.client.dto.HARPFileRecord;
import com.eltetra.harp.client.dto.HARPImportMessage;
import com.eltetra.harp.client.dto.HARPImportResult;
import com.eltetra.harp.client.dto.HARPMetadataEntry;

import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HarpSession {

	private static final HttpTransport TRANSPORT = new NetHttpTransport();

	private final String baseUrl;
	private String cookie;
	private int requestTimeout;

	public HarpSession(String baseUrl) {
		this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
	}

	/** Milliseconds for connecting and for reading each answer; 0 keeps the default. */
	public void setRequestTimeout(int requestTimeout) {
		this.requestTimeout = requestTimeout;
	}

	/** Throws HttpResponseException when the server refuses the credentials. */
	public void login(String user, String pw) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		form.put("j_username", user);
		form.put("j_password", pw);
		form.put("api", "true");
		HttpResponse res = send("POST", "j_spring_security_check", new UrlEncodedContent(form));
		List<String> setCookies = res.getHeaders().getHeaderStringValues("Set-Cookie");
		res.disconnect();
		if (setCookies.isEmpty()) {
			throw new IOException("No session cookie from " + baseUrl);
		}
		StringBuilder sb = new StringBuilder();
		for (String setCookie : setCookies) {
			sb.append(sb.length() > 0 ? "; " : "").append(setCookie.split(";", 2)[0]);
		}
		cookie = sb.toString();
	}

	/** Client side only: the session cookie is dropped. */
	public void logout() {
		cookie = null;
	}

	public void close() {
		cookie = null;
	}

	public void reprocessProjectContent(String projectKey, boolean modifiedOnly) throws IOException {
		json("POST", String.format("rpc/projects/%s/reprocessAll?childrenModifiedOnly=%s&deleteSearchIndex=false", projectKey, modifiedOnly), null);
	}

	/** Null when there is no such file. */
	public HARPFileHeaders getFileHeaders(String projectKey, String path) throws IOException {
		return getFileRecord(projectKey, path) == null ? null : new HARPFileHeaders();
	}

	/** Null when there is no such file; the path is not encoded yet. */
	public HARPFileRecord getFileRecord(String projectKey, String path) throws IOException {
		try {
			return record((JSONObject) json("GET", "rpc/projects/" + projectKey + "/byPath" + encodePath(path), null));
		} catch (HttpResponseException e) {
			if (e.getStatusCode() == 404) {
				return null;
			}
			throw e;
		}
	}

	public void deleteFile(HARPFileIdentifier id) throws IOException {
		json("DELETE", String.format("rpc/projects/%s/items/%s", id.getProjectKey(), id.getItemKey()), null);
	}

	public List<HARPFileRecord> getProjectRoots(String projectKey) throws IOException {
		return records("rpc/projects/" + projectKey + "/children");
	}

	public List<HARPFileRecord> getFolderContents(HARPFileIdentifier id) throws IOException {
		return records(String.format("rpc/projects/%s/children?parent=%s", id.getProjectKey(), id.getItemKey()));
	}

	/** The path must already be URI-encoded. */
	public HARPImportResult putFile(String projectKey, String path, String mimeType, InputStream in, long size, int n) throws IOException {
		return upload(projectKey, path, new InputStreamContent(mimeType, in).setLength(size), null, false);
	}

	public HARPImportResult putFile(String projectKey, String path, String contentType, File file, int n, List<HARPMetadataEntry> metadata) throws IOException {
		return upload(projectKey, encodePath(path), new FileContent(contentType, file), metadata, false);
	}

	public HARPFileProcessingInfo getFileProcessingInfo(HARPFileIdentifier id) throws IOException {
		JSONObject status = (JSONObject) json("GET", itemPath(id) + "/status", null);
		return new HARPFileProcessingInfo(status.getString("phase"));
	}

	public HARPFileProperties getFileProperties(HARPFileIdentifier id) throws IOException {
		JSONArray fields = ((JSONObject) json("GET", itemPath(id) + "/properties", null)).getJSONArray("metadataEntries");
		List<HARPMetadataEntry> entries = new ArrayList<HARPMetadataEntry>();
		for (int i = 0; i < fields.length(); i++) {
			JSONObject field = fields.getJSONObject(i);
			HARPMetadataEntry entry = new HARPMetadataEntry(field.getString("name"), new HashSet<Object>(field.getJSONArray("value").toList()));
			entry.setCascades(field.getBoolean("cascades"));
			entries.add(entry);
		}
		return new HARPFileProperties(entries);
	}

	/** The item's metadata becomes exactly these entries. */
	public void setFileMetadata(HARPFileIdentifier id, List<HARPMetadataEntry> metadata) throws IOException {
		json("PUT", String.format("rpc/projects/%s/metadata/%s?", id.getProjectKey(), id.getItemKey()) + metadataParams(metadata), null);
	}

	public void scheduleFileReprocessing(HARPFileIdentifier id) throws IOException {
		json("POST", itemPath(id) + "/reprocess", null);
	}

	/** Uploads to an encoded project path, with each metadata value as md.name and md.name.cascades. */
	protected HARPImportResult upload(String projectKey, String encodedPath, HttpContent content, List<HARPMetadataEntry> metadata, boolean reprocessAffectedFiles) throws IOException {
		JSONObject answer = (JSONObject) json("POST", "upload/rpc/" + projectKey + encodedPath + "?overwrite=true&mkdirs=true&extract=false&reprocessAffectedFiles="
				+ reprocessAffectedFiles + "&keepMissingMetadata=true&mergeItemMetadata=false" + metadataParams(metadata), content);
		List<HARPFileRecord> items = new ArrayList<HARPFileRecord>();
		for (Object item : answer.getJSONArray("items")) {
			items.add(record((JSONObject) item));
		}
		List<HARPImportMessage> errors = new ArrayList<HARPImportMessage>();
		for (Object error : answer.getJSONArray("errors")) {
			errors.add(new HARPImportMessage(((JSONObject) error).getString("message")));
		}
		return new HARPImportResult(items, errors);
	}

	/** Every request goes through here; an answer other than 2xx throws HttpResponseException. */
	protected HttpResponse send(String method, String relativeUrl, HttpContent content) throws IOException {
		HttpRequest req = TRANSPORT.createRequestFactory().buildRequest(method, new GenericUrl(baseUrl + relativeUrl, true), content);
		if (cookie != null) {
			req.getHeaders().setCookie(cookie);
		}
		if (requestTimeout > 0) {
			req.setConnectTimeout(requestTimeout).setReadTimeout(requestTimeout);
		}
		return req.setFollowRedirects(false).execute();
	}

	/** Each segment percent-encoded, "/" before each: "a b/c" gives "/a%20b/c". */
	protected static String encodePath(String path) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (String segment : path.split("/")) {
			if (!segment.isEmpty()) {
				sb.append('/').append(URLEncoder.encode(segment, "UTF-8").replace("+", "%20"));
			}
		}
		return sb.toString();
	}

	private Object json(String method, String relativeUrl, HttpContent content) throws IOException {
		HttpResponse res = send(method, relativeUrl, content);
		try {
			String body = res.parseAsString();
			return body.isEmpty() ? null : new JSONTokener(body).nextValue();
		} finally {
			res.disconnect();
		}
	}

	private List<HARPFileRecord> records(String relativeUrl) throws IOException {
		List<HARPFileRecord> records = new ArrayList<HARPFileRecord>();
		for (Object record : (JSONArray) json("GET", relativeUrl, null)) {
			records.add(record((JSONObject) record));
		}
		return records;
	}

	private static HARPFileRecord record(JSONObject json) {
		return new HARPFileRecord(new HARPFileIdentifier(json.getString("projectKey"), json.getString("key")), json.getBoolean("folder"), json.getString("path"));
	}

	private static String itemPath(HARPFileIdentifier id) {
		return String.format("rpc/projects/%s/items/%s", id.getProjectKey(), id.getItemKey());
	}

	private static String metadataParams(List<HARPMetadataEntry> metadata) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		if (metadata != null) {
			for (HARPMetadataEntry entry : metadata) {
				String key = "&" + URLEncoder.encode("md." + entry.getName(), "UTF-8");
				for (Object value : entry.getValue()) {
					sb.append(key).append('=').append(URLEncoder.encode(value.toString(), "UTF-8"));
					sb.append(key).append(".cascades=").append(entry.isCascades());
				}
			}
		}
		return sb.toString();
	}
}
