/*
 * Sends document-library operations through a native bridge library, using connection settings
 * read from the repository's parameters. connect only copies the URL, credentials and optional
 * domain into fields, so it must run before any operation. Each operation object is built with
 * those settings, serialized to JSON and handed to one of three native entry points by operation
 * type. The textual results are wrapped in OperationResponse, and export returns raw bytes. The
 * JSON carries the password, so every debug log line passes through redact first.
 */
package com.eltetra.repo;

import com.eltetra.repo.sp.DeleteOperation;
import com.eltetra.repo.sp.ExportOperation;
import com.eltetra.repo.sp.OperationResponse;
import com.eltetra.repo.sp.QueryOperation;
import com.eltetra.repo.sp.SPField;
import com.eltetra.repo.sp.StubOperation;
import com.eltetra.repo.sp.UploadOperation;

import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SharePointRepository extends AbstractRepository {

	private Log logger = LogFactory.getLog(getClass());

	static {
		// The native library loads when the class is initialized; if it cannot be found, the class
		// fails to load with UnsatisfiedLinkError.
		System.loadLibrary("SharePointBridge");
	}

	private String url;
	private String username;
	private String password;
	private String domain;

	private boolean isConnected = false;
	
	/**
	 * The first entry point returns a text result, the second also sends content bytes for an
	 * upload, and the third returns content bytes for an export.
	 */
	public static native String executeOperation1(String type, String json);
	public static native String executeOperation2(String type, String json, byte[] content);
	public static native byte[] executeOperation3(String type, String json);

	@Override
	public void connect() throws Exception {
		// don't do anything if we've already connected
		if (isConnected) {
			return;
		}
		
		// url, username and password are required parameters, while domain may be absent.
		url = this.getRequiredParam("url");
		username = this.getRequiredParam("username");
		password = this.getRequiredParam("password");
		domain = this.getParam("domain");		
	}

	@Override
	public void disconnect() throws Exception {

	}

	// masks the password in operation JSON before it is logged
	private String redact(String json) {
		// Replaces every occurrence of the password text, e.g. password "pw" turns "pw123" into
		// "****123". JSON is returned unchanged when there is no password to mask.
		if (json == null || password == null || password.isEmpty()) {
			return json;
		}
		return json.replace(password, "****");
	}
	
	public String stub() throws Exception{
		// Passes fixed literal site and library values rather than caller-supplied ones.
		StubOperation op = new StubOperation(url, "site", "libraryName", "libraryTitle", username, password, domain);
		String json = op.serializeToJSON();
		String result = SharePointRepository.executeOperation1("stub", json);
		return result;
	}

	public OperationResponse upload(String site, String libraryName, String libraryTitle, String filename, String path, byte[] content, Collection<SPField> fields)
			throws Exception {
		UploadOperation op = new UploadOperation(url, site, libraryName, libraryTitle, username, password, domain);
		op.setFilename(filename);
		op.setPath(path);
		op.addFields(fields);
		
		String json = op.serializeToJSON();
		logger.debug("Upload: "+redact(json));
		// execute the operation
		logger.debug(redact(json));
		// The file bytes travel beside the JSON rather than inside it.
		String opResult = SharePointRepository.executeOperation2(op.getType(), json, content);
		OperationResponse response = new OperationResponse(opResult);
		return response;
	}
	
	public byte[] export(String site, String libraryName, String libraryTitle, String filename)
			throws Exception {
		ExportOperation op = new ExportOperation(url, site, libraryName, libraryTitle, username, password, domain);
		op.setFilename(filename);
		
		String json = op.serializeToJSON();
		logger.debug("Export: "+redact(json));
		// execute the operation
		logger.debug(redact(json));
		// Export returns the file bytes directly, with no OperationResponse wrapper.
		byte[] content = SharePointRepository.executeOperation3(op.getType(), json);

		return content;
	}

	public OperationResponse query(String site, String libraryName, String libraryTitle, String query) throws Exception {
		QueryOperation op = new QueryOperation(url, site, libraryName, libraryTitle, username, password, domain);
		op.setQuery(query);
		
		String json = op.serializeToJSON();
		logger.debug("Query: "+redact(json));
		// execute the operation
		String opResult = SharePointRepository.executeOperation1(op.getType(), json);
		OperationResponse response = new OperationResponse(opResult);
		return response;
	}
	
	public OperationResponse delete(String site, String libraryName, String libraryTitle, String query) throws Exception {
		DeleteOperation op = new DeleteOperation(url, site, libraryName, libraryTitle, username, password, domain);
		op.setQuery(query);
		
		String json = op.serializeToJSON();
		// Delete selects its targets with a query, the same way query does.
		logger.debug("Query: "+redact(json));
		// execute the operation
		String opResult = SharePointRepository.executeOperation1(op.getType(), json);
		OperationResponse response = new OperationResponse(opResult);
		return response;
	}

	public RepoObject getObjectForObjId(String obid) throws Exception {
		throw new Exception("Not implemented");
	}
}
