/*
 * Client for a content server's HTTP API. It logs in with form credentials, optionally through a
 * proxy taken from system properties, then uploads files with metadata passed as query parameters,
 * searches, reads file records, properties and digests, and starts and polls reprocessing. logon
 * must run first, because it sets the base URL and the credentials that every later re-login
 * reuses. Each request method calls customAPIAccessLogon before sending, so the shared HTTP client
 * and cookie headers are rebuilt at most once every five minutes. A typical upload runs
 * updateFile, then getFileRecord and getFileProperties, then the MD5 and revision checks, then
 * putFile. putFile records the project key in projectKeys and the file name in the manifest, which
 * reprocessAllProjectsUploadedTo, reprocessTopDocs and writeManifestToReport use later.
 */
package com.eltetra;

import com.eltetra.harp.client.dto.HARPFileIdentifier;
import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.dto.HARPProjectInfo;
import com.eltetra.harp.client.utils.MD5Util;
import com.eltetra.reporting.ReportGenerator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.ProxyAuthenticationStrategy;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TDApi {

	/**
	 * Set-Cookie headers from the last login response; the GET helpers copy them onto their
	 * requests as request headers.
	 */
	private Header[] cookies;
	
	/**
	 * Base server address given to logon; every request URL is built from it, with a slash added
	 * when it lacks a trailing one.
	 */
	private String URL;
	/**
	 * Replaced on each re-login; the old instance is closed first, so callers must not keep a
	 * reference to it.
	 */
	private CloseableHttpClient httpClient;
	private String username;
	private String password;
	/**
	 * Names of the metadata entries whose first values versionsMatch compares between the local
	 * and server copies; set through setRevisionID and setIterationID.
	 */
	private String revisionIDKey;
	private String iterationIDKey;
	/**
	 * Names of server metadata entries that updateFile must not carry over; when this list is
	 * empty, only names in carryOverMetadata are carried over.
	 */
	private ArrayList<String> metadataToDrop = new ArrayList<>();
	/**
	 * Names of server metadata entries that updateFile copies onto a new upload when the local
	 * metadata lacks them.
	 */
	private ArrayList<String> carryOverMetadata = new ArrayList<>();
	private static Log log = LogFactory.getLog(TDApi.class);
	/**
	 * Milliseconds to sleep before search, file-property and account requests; zero means no
	 * pause.
	 */
	private int requestDelay = 0;
	private int reprocessDelay = 0;//delay between requests for reprocess
	/**
	 * Limit on the reprocessFile status loop, which polls about once a second, so the default 20
	 * allows 1200 polls.
	 */
	private int maxReprocessWaitMinutes = 20;
	/**
	 * Milliseconds to sleep after each upload made by updateFile; values of zero or less skip the
	 * sleep.
	 */
	private int delayAfterUpload = 0;
	/**
	 * Text file listing uploaded file names, one per line; manifest methods do nothing useful
	 * until setManifest has been called.
	 */
	private File manifest;
	
	/**
	 * Projects that received a successful upload or a reprocess request, each listed once; the
	 * batch reprocess methods walk this list.
	 */
	public ArrayList<String> projectKeys = new ArrayList<>();

	
    /*------------------------------------------------------------------------
	METHODS
	-------------------------------------------------------------------------*/

	public void logon(String url, String username, String password) throws Exception{
		// The credentials are kept so that customAPIAccessLogon can log in again later without the
		// caller; a failed first login throws straight to the caller.
		this.URL = url;
		this.username = username;
		this.password = password;
		customAPIAccessLogon();
	}
    
    /**
     * Keeps the caller's list itself, so later changes the caller makes to it also affect
     * updateFile.
     */
    public void setMetadataToDrop(ArrayList<String> metadataToDrop){
    	this.metadataToDrop = metadataToDrop;
    }
    
    public void setCarryOverMetadata(ArrayList<String> carryOverMetadata){
    	this.carryOverMetadata = carryOverMetadata;
    }
	
	public void logout() throws IOException{
	}
	
	
	private long loginTime = 0;
	private static final long loginInterval = 5 * 60 * 1000;//5 Mins
	
	//Logs in again only when the last login is older than loginInterval.
	void customAPIAccessLogon() throws Exception{
		long currentTime = System.currentTimeMillis();
		long elapsedTime = currentTime - loginTime;
		
		// loginTime is zero until the first successful login, so the first call always logs in;
		// after that a new client and session are built at most once every five minutes (300000 ms).
		if(loginTime > 0 && elapsedTime < loginInterval){
			return;
		}
		
		log.trace("Logging in again after " + elapsedTime + " milliseconds.");
		
		// The STANDARD cookie spec lets the client keep the session cookies set by the login
		// response.
		HttpClientBuilder clientBuilder = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build()); 

		//Let's first check if the proxy has been specified.
		String proxyHost=System.getProperty("http.proxyHost");
		String proxyPort=System.getProperty("http.proxyPort");
		String proxyUser=System.getProperty("http.proxyUser");
		String proxyPass=System.getProperty("http.proxyPassword");
		
		// Proxy settings come from the standard JVM system properties; when a host is set,
		// proxyPort must parse as an integer or the login fails with NumberFormatException.
		if(proxyHost!= null && !proxyHost.isEmpty())
		{
			CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
			credentialsProvider.setCredentials(new AuthScope(proxyHost, Integer.parseInt(proxyPort)), new UsernamePasswordCredentials(proxyUser, proxyPass));
			
			HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort), "http");			
			DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
			clientBuilder.setRoutePlanner(routePlanner);
			
			clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
			clientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());

			log.trace("Proxy Set:" + proxyHost + ":" + proxyPort + ":" + proxyUser);
		}
				
		// The previous client and its connections are released before the new one is built.
		if(httpClient != null)
			httpClient.close();
		httpClient = clientBuilder.build();

		URI logonURI = null;
		if(URL.endsWith("/"))
			logonURI = new URI(URL + "j_spring_security_check");
		else
			logonURI = new URI(URL + "/j_spring_security_check");
		
		HttpPost httpPost = new HttpPost(logonURI);
	        
		List <NameValuePair> params = new ArrayList <NameValuePair>();
		params.add(new BasicNameValuePair("j_username", this.username));
		params.add(new BasicNameValuePair("j_password", this.password));
		params.add(new BasicNameValuePair("api", "true"));

		httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));

		HttpResponse response = httpClient.execute(httpPost);
		
		// Captured before the status is checked, so even a failed attempt replaces the stored
		// cookie headers.
		cookies = response.getHeaders("Set-Cookie");
		
		HttpEntity respEntity = response.getEntity();
		if (respEntity != null) {
			if(response.getStatusLine().getStatusCode() == 200){
				log.trace("Successfully logged into Titania...");
				EntityUtils.consumeQuietly(respEntity);
			}else if(response.getStatusLine().getStatusCode() == 500){
				log.error(EntityUtils.toString(response.getEntity()));
				EntityUtils.consumeQuietly(respEntity);
				throw new Exception("Unable to log in...");
			}else{
				// Any status other than 200 or 500 is expected to be a redirect; one that does not
				// end in "/ui/home", or has no Location header, is a failed login.
				Header location = response.getFirstHeader("Location");
				EntityUtils.consumeQuietly(respEntity);
				if(location == null || !StringUtils.endsWith(location.getValue(), "/ui/home")){
					log.error("Login was not successful(" + response.getStatusLine().getStatusCode() + ")...");
					throw new Exception("Unable to log in...");
				}
			}
		}
		// The timestamp is set only after a successful login, so a failed one is tried again at
		// the next call.
		loginTime = currentTime;
	}
	
	
	/**
	 * Encodes each path segment for use in a URL while keeping '/' separators and literal plus
	 * signs; "a b/c+d" gives "/a%20b/c+d", and null gives "".
	 */
	private String encodePath(String path){
		if(path == null)
			return "";

		//Preserve any plus signs
		path = path.replace("+", "--PLUS--");
		
		// StringUtils.split drops empty tokens, so leading, trailing or doubled slashes collapse,
		// e.g. "//x/" becomes "/x".
		String[] arr = StringUtils.split(path, '/');
	
	    StringBuilder sb = new StringBuilder();
	
	    for (String s : arr) {
	        sb.append('/');
			try {
				sb.append(URLEncoder.encode(s, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
	    }
    
		// URLEncoder turns spaces into '+', which is rewritten to %20 here; the real plus signs
		// are still hidden behind the marker at this point, so they are not affected.
		String newPath = sb.toString().replace("+", "%20");
		
		//Bring back the plus signs
		newPath = newPath.replace("--PLUS--", "+");
		
		return newPath;
	}
	
	/**
	 * Sends a reprocess request for every project in projectKeys, pausing reprocessDelay ms before
	 * each; a failure is logged and reported, and the loop moves on to the next project.
	 */
	public void reprocessAllProjectsUploadedTo(){
		ReportGenerator.INSTANCE.writeInfoDiv(projectKeys.size() + " were updated");
		log.info(projectKeys.size() + " to process.");
		
		// reprocessProject adds a key only when it is missing, and every key here is already in
		// the list, so the list does not change during this iteration.
		Iterator<String> it = projectKeys.iterator();
		while(it.hasNext()){
			String projectKey = it.next();
			try{
				Thread.sleep(reprocessDelay);//Wait between reprocess requests
				reprocessProject(projectKey);
			}catch(Exception ex){
				log.warn("Failed to reprocess project - " + projectKey + "...\n" + ex.getMessage());
				ReportGenerator.INSTANCE.writeInfoDiv("Failed to process " + projectKey);
			    ex.printStackTrace();
			}
		}
	}
	
	public void reprocessShellmapsInProject(String projectKey) throws Exception{
		// Finds every item in the project whose topdocno_md field holds any value, using the range
		// term [* TO *].
		String query = "(projectKey:" + projectKey + ")AND(topdocno_md:[* TO *])";
		
		boolean lastPage = false;
		int page = 0;
		int maxResults = 20;
		// Fetches 20 results per page, starting at page 0, until the server marks a page as
		// lastPage.
		while(!lastPage){
			JSONObject responsePage = executeSearch(query, Integer.toString(maxResults), Integer.toString(page));
			lastPage = responsePage.getBoolean("lastPage");
			
			ArrayList<TitaniaObject> titaniaObjectsPage = getTitaniaObjects(responsePage);
			log.info(titaniaObjectsPage.size() + " results found in Titania for " + query);
			Iterator<TitaniaObject> tObIt = titaniaObjectsPage.iterator();
			while(tObIt.hasNext()){
				TitaniaObject tObj = tObIt.next();
				// reprocessFile catches its own errors, so one failing item does not stop the rest
				// of the page.
				reprocessFile(projectKey, tObj.getItemKey());
			}
			page++;
		}
	}

	public void reprocessFile(String projectKey, String itemKey) throws Exception{
		try{
            //rpc/projects/{projectKey}/items/{itemKey}/reprocess
			String putUrl = URL;
			if(!URL.endsWith("/"))
    			putUrl += "/";
    		putUrl += String.format("rpc/projects/%s/items/%s/reprocess", projectKey, itemKey);
    		
    		
			log.info(putUrl);
			HttpPost httpPost = new HttpPost(putUrl);
		
			customAPIAccessLogon();
			HttpResponse response = httpClient.execute(httpPost);
			
			HttpEntity respEntity = response.getEntity();
			if (respEntity != null) {
				String content = EntityUtils.toString(respEntity);
				if(response.getStatusLine().getStatusCode() != 200){
					log.error("Error: Invalid response from server for URL-" + putUrl);
					log.error("reprocessProject-" + content);
					ReportGenerator.INSTANCE.writeErrorDiv("Failed to process " + projectKey + " / " + itemKey);
				}else{
	                
					log.info("Reprocessing Kicked off-" + content);
	                
					// Waits three seconds after the request is accepted before the first status
					// read.
					Thread.sleep(3000);
					
	                String phase = getFileProcessingInfo(projectKey, itemKey);
	                if(phase == null)
	                	throw new Exception("Unable to get processing info for " + projectKey + " / " + itemKey + ".");
	                
	                //Polls the status about once per second.
	                int count = 0;
					log.trace("Processing Status:" + phase);
					// Polls until the phase is "COMPLETE"; with the default of 20 minutes it gives
					// up after 1201 polls, warns in the report and returns without an error.
					while(!"COMPLETE".equals(phase)){
						Thread.sleep(1000);

						phase = getFileProcessingInfo(projectKey, itemKey);
						 if(phase == null)
			                	throw new Exception("Unable to get processing info for " + projectKey + " / " + itemKey + ".");
						
						count++;
						log.trace("Processing Status:" + phase);
						if(count > (maxReprocessWaitMinutes * 60)){
							log.info("dropping out of status loop... taking too long.");
							ReportGenerator.INSTANCE.writeWarnDiv("Reprocessing is taking a long time so the code is moving on to the next file(" + projectKey + " / " + itemKey + ")...");
							break;
						}
					}
				}
				
			}
		}catch(Exception ex){
			// A null phase, a non-200 status or a failed request all end up here and become an
			// error entry in the report, so this method does not pass them on.
			ex.printStackTrace();
			log.warn(ex.getMessage());
			ReportGenerator.INSTANCE.writeErrorDiv("Error reprocessing file(" + projectKey + " / " + itemKey + ")" + ex.getMessage());
		}
	}
	
	
	/**
	 * PUT or POST /projects/{projectKey}/metadata/{itemKey}
	 * @param projectKey
	 * @param itemKey
	 * @param metadata
	 * @throws Exception
	 */
	
	public void updateMetadata(String projectKey, String itemKey, List<HARPMetadataEntry> metadata) throws Exception{
		 //rpc/projects/{projectKey}/metadata/{itemKey}
		String putUrl = URL;
		
		if(!URL.endsWith("/"))
			putUrl += "/";
		
		// The query string starts with "?", and every parameter is then added with a leading "&".
		putUrl += String.format("rpc/projects/%s/metadata/%s?", projectKey, itemKey);

		//Here we're going to add all the metadata to the URL
		//e.g. &md.Chapter=chapter3&md.Chapter.cascades=false
		
        if(metadata != null){
	        for(HARPMetadataEntry entry:metadata){
	        	Set<Object> values = entry.getValue();
	        	Iterator<Object> valIt = values.iterator();

	        	while(valIt.hasNext()){
		        	Object val = valIt.next();
		        	
		        	// A multi-valued entry adds one md.<name> pair per value, so the values {a, b}
		        	// give md.X=a and md.X=b, each followed by its own cascades flag; only the
		        	// value is URL-encoded.
		        	String key = "md." + entry.getName();
		        	putUrl = putUrl + "&" + key + "=" + URLEncoder.encode(val.toString(), "UTF-8");
		        	// Always sends cascades=false here, whatever the entry's own flag says.
		        	putUrl = putUrl + "&" + key + ".cascades=" + false;
	        	}
	        }
        }
        
		log.info(putUrl);

		HttpPut put = new HttpPut(putUrl);
		
		customAPIAccessLogon();
		HttpResponse response = httpClient.execute(put);
		
		HttpEntity respEntity = response.getEntity();
		if (respEntity != null) {
			String content = EntityUtils.toString(respEntity);
			if(response.getStatusLine().getStatusCode() != 200){
				log.error("Error: Invalid response from server for URL-" + putUrl);
				log.error("updateMetadata-" + content);
			}else
				log.info("Metadata updated-" + content);
		}
		
	}

	//Return the phase	
	private String getFileProcessingInfo(String projectKey, String itemKey) {
		try{
			String getUrl = URL;
			if(!URL.endsWith("/"))
				getUrl += "/";
			// Asks the item's status endpoint for the processing phase.
			getUrl += String.format("rpc/projects/%s/items/%s/status", projectKey, itemKey);
			
			log.trace("Executing status call-" + getUrl);
			
			JSONObject result = executeGetJSONObj(getUrl);
			// A missing "phase" key, or a null result from executeGetJSONObj, throws here and
			// leads to a null return.
			return result.getString("phase");
		}catch(Exception ex){
			ex.printStackTrace();
			log.warn(ex.getMessage());
		}
		return null;
	}

	public void reprocessProject(String projectKey) throws Exception{
		customAPIAccessLogon();
		// Fixed request flags: only children marked as modified are reprocessed, and the search
		// index is kept.
		String childrenModifiedOnly =  "true";
		String deleteSearchIndex = "false";
		
		String putUrl = URL;
		
		if(!URL.endsWith("/"))
			putUrl += "/";
		// The project is recorded before the request is sent, so it stays in projectKeys even if
		// the request fails.
		if(!projectKeys.contains(projectKey))
			projectKeys.add(projectKey);
		
		putUrl += String.format("rpc/projects/%s/reprocessAll?childrenModifiedOnly=%s&deleteSearchIndex=%s", projectKey, childrenModifiedOnly, deleteSearchIndex);

		log.info(putUrl);
		HttpPost httpPost = new HttpPost(putUrl);

		HttpResponse response = httpClient.execute(httpPost);
				
		HttpEntity respEntity = response.getEntity();
		if (respEntity != null) {
			String content = EntityUtils.toString(respEntity);
			if(response.getStatusLine().getStatusCode() != 200){
				log.error("Error: Invalid response from server for URL-" + putUrl);
				log.error("reprocessProject-" + content);
			}else
				log.info("Project successfully Reprocessed-" + content);
		}
		
	}
	
	//upload/rpc/{project-key}/{path-to-file}?overwrite=true
	public boolean putFile(String projectKey, String projectPath, String contentType, File data, List<HARPMetadataEntry> metadata) throws Exception{
		customAPIAccessLogon();
		String putUrl = URL;
		if(!URL.endsWith("/"))
			putUrl += "/";
		
		// With projectKey "P" and path "docs/a b.xml" the URL becomes
		// "<base>/upload/rpc/P/docs/a%20b.xml?overwrite=true&…", followed by the fixed flags and
		// the metadata pairs.
		putUrl += String.format("upload/rpc/%s%s", projectKey, encodePath(projectPath));
		putUrl += "?overwrite=true";
		putUrl += "&mkdirs=true";
		putUrl += "&extract=false";
		putUrl += "&reprocessAffectedFiles=false";
		putUrl += "&keepMissingMetadata=true";
		putUrl += "&mergeItemMetadata=false";

		//Here we're going to add all the metadata to the URL
		//e.g. &md.Chapter=chapter3&md.Chapter.cascades=false
        if(metadata != null){
	        for(HARPMetadataEntry entry:metadata){
	        	Set<Object> values = entry.getValue();
	        	Iterator<Object> valIt = values.iterator();

	        	while(valIt.hasNext()){
		        	Object val = valIt.next();
		        	
		        	String key = "md." + entry.getName();
		        	putUrl = putUrl + "&" + key + "=" + URLEncoder.encode(val.toString(), "UTF-8");
		        	// Unlike updateMetadata, each entry's own cascades flag is sent.
		        	putUrl = putUrl + "&" + key + ".cascades=" + entry.isCascades();
	        	}
	        }
        }
        
		log.trace(putUrl);
		HttpPost httpPost = new HttpPost(putUrl);
		// The file's raw bytes form the request body.
		httpPost.setEntity(new FileEntity(data));
		
		HttpResponse response = httpClient.execute(httpPost);
		
		HttpEntity respEntity = response.getEntity();
		if (respEntity != null) {
			// Returns true only for status 200; any other status returns false after logging the
			// response body.
			String content = EntityUtils.toString(respEntity);
			if(response.getStatusLine().getStatusCode() != 200){
				log.error("Error: Invalid response from server for URL-" + putUrl);
				log.error("ContextDATA" + content);
				return false;
			}else{
				log.info("File Successfully Uploaded-" + content);
				// Only the file's bare name goes to the manifest, so files with the same name in
				// different folders share one manifest line.
				addFileToManifest(data.getName());
				if(!projectKeys.contains(projectKey))
					projectKeys.add(projectKey);
				return true;
			}
		}
		// A response without an entity counts as a failed upload.
		return false;
	}
	
	public void updateFile(String pk, String projectPath, File file, List<HARPMetadataEntry> newMetadata){
		try{
			log.info("Attempting to update file-" + pk + " - " + projectPath);
			// Probed from the file name, passed through to putFile.
			String contentType = Files.probeContentType(file.toPath());
			
			// Server metadata is gathered in three steps: the file record by path, then its
			// identifier, then its properties; a failure at any step leaves titaniaEntries null
			// and nothing is merged.
			JSONObject record = getFileRecord(pk, projectPath);
			List<HARPMetadataEntry> titaniaEntries = null;
			
			if(record != null){
				HARPFileIdentifier id = getIdentifier(record);
				if(id != null){
					JSONObject props = getFileProperties(id);
					if(props != null){
						log.info("Existing server metadata found.");
						titaniaEntries = getMetadataEntries(props);
					}
				}
			}else{
				log.trace("No existing server metadata found.");
			}
				
			// Uploads when the server has no digest for the path or its MD5 differs from the local
			// file's.
			if(!versionExistsInTitania(pk, projectPath, file)){
				//Add metadata from Titania that doesn't already exist in newMetadata
				
				//Boilerplate Noise to ignore
				ArrayList<String> metadataToIgnore = new ArrayList<>();
				
				//md:contentType
				metadataToIgnore.add("contentType");
				
				//md:"thePersistInfo.updateStamp"
				metadataToIgnore.add("thePersistInfo.updateStamp");
				
				//md:extension
				metadataToIgnore.add("extension");
				
				//md:filename
				metadataToIgnore.add("filename");
				
				//md:path
				metadataToIgnore.add("path");
				
				//md:basename
				metadataToIgnore.add("basename");
				
				// md:format
				metadataToIgnore.add("format");
				
				// md:rootTag
				metadataToIgnore.add("rootTag");

				// md:systemId
				metadataToIgnore.add("systemId");

				// md:publicId
				metadataToIgnore.add("publicId");
				

				
				//Let's not lose any metadata.
				if(titaniaEntries != null){
					// For example, with carryOverMetadata [Author] and metadataToDrop [Draft],
					// server entries Author, Draft, Status and path, and local Status, only Author
					// is appended: Draft is on the drop list, Status already exists locally, and
					// path is ignored.
					for(HARPMetadataEntry entry:titaniaEntries){
						if(carryOverMetadata.contains(entry.getName())
								&& !metadataToIgnore.contains(entry.getName())
								&& !metadataExists(entry, newMetadata)){
							log.trace("Appending existing metadata(" + entry.getName() + ")");
							newMetadata.add(entry);
						}else if(metadataToDrop != null && metadataToDrop.size() > 0){
							if(!metadataToDrop.contains(entry.getName())
									&& !metadataToIgnore.contains(entry.getName())
									&& !metadataExists(entry, newMetadata)){
								log.trace("Appending existing metadata(" + entry.getName() + ")");
								newMetadata.add(entry);
							}
						}								
						
					}
				}
				
				// The upload result is not checked, so the path is recorded with UploadTracker
				// even when putFile returns false.
				putFile(pk, projectPath, contentType, file, newMetadata);
				UploadTracker.INSTANCE.addReference(pk, projectPath);
				
				//Basic Throttling
				if(delayAfterUpload > 0)
					Thread.sleep(delayAfterUpload);
			}else if(!versionsMatch(newMetadata, titaniaEntries)){
				// Reached when the content is identical but the revision or iteration values
				// differ; the same merge and upload as above runs again so the new metadata is
				// stored.
				log.info("Updating metadata " + pk + "-" + projectPath);
				//Boilerplate Noise to ignore
				ArrayList<String> metadataToIgnore = new ArrayList<>();
				
				//md:contentType
				metadataToIgnore.add("contentType");
				
				//md:"thePersistInfo.updateStamp"
				metadataToIgnore.add("thePersistInfo.updateStamp");
				
				//md:extension
				metadataToIgnore.add("extension");
				
				//md:filename
				metadataToIgnore.add("filename");
				
				//md:path
				metadataToIgnore.add("path");
				
				//md:basename
				metadataToIgnore.add("basename");
				
				// md:format
				metadataToIgnore.add("format");
				
				// md:rootTag
				metadataToIgnore.add("rootTag");

				// md:systemId
				metadataToIgnore.add("systemId");

				// md:publicId
				metadataToIgnore.add("publicId");
				

				//Let's not lose any metadata.
				if(titaniaEntries != null){
					for(HARPMetadataEntry entry:titaniaEntries){
						if(carryOverMetadata.contains(entry.getName())
								&&!metadataToIgnore.contains(entry.getName())
								&& !metadataExists(entry, newMetadata)){
							log.trace("Appending existing metadata(" + entry.getName() + ")");
							newMetadata.add(entry);
						}else if(metadataToDrop != null && metadataToDrop.size() > 0){
							if(!metadataToDrop.contains(entry.getName())
									&& !metadataToIgnore.contains(entry.getName())
									&& !metadataExists(entry, newMetadata)){
								log.trace("Appending existing metadata(" + entry.getName() + ")");
								newMetadata.add(entry);
							}
						}
					}
				}
				
				putFile(pk, projectPath, contentType, file, newMetadata);
				UploadTracker.INSTANCE.addReference(pk, projectPath);
				
				//Basic Throttling
				if(delayAfterUpload > 0)
					Thread.sleep(delayAfterUpload);
			}else{
				// Same content and matching revision and iteration, so nothing is sent, but the
				// path is still recorded with UploadTracker.
				log.info("Skipping object " + pk + "-" + projectPath + " because it already exists.");
				UploadTracker.INSTANCE.addReference(pk,  projectPath);
			}
		}catch(Exception ex){
			log.error(ex.getMessage());
			ReportGenerator.INSTANCE.writeWarnDiv("Error sending file to Titania:" + projectPath);
			ex.printStackTrace();
		}
	}
	
	public JSONObject getContentEngineStats(){
		try{
			String getUrl = URL;
			if(!URL.endsWith("/"))
				getUrl += "/";
			getUrl += String.format("rpc/monitor/stats");
			return executeGetJSONObj(getUrl);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Matches by entry name only, ignoring values, so a local entry of the same name always wins
	 * over the server's one.
	 */
	private boolean metadataExists(HARPMetadataEntry entry, List<HARPMetadataEntry> targetTitaniaMeta){
		Iterator<HARPMetadataEntry> tmIt = targetTitaniaMeta.iterator();
		
		while(tmIt.hasNext()){
			HARPMetadataEntry targetMeta = tmIt.next();

			if(targetMeta.getName().equals(entry.getName())){
				return true;
			}
		}
		//No entry with this name exists in the target list.
		return false;
	}
	
	public boolean versionsMatch(List<HARPMetadataEntry> localMetadata, List<HARPMetadataEntry> titaniaMetadata){
		try{
			//Compare Local to returned metadata.
			String localRevisionID = "";
			String localIterationID = "";
			
			// Without local metadata there is nothing to compare, so the versions are treated as
			// different and the file is uploaded.
			if(localMetadata == null){
				log.warn("No Local Metadata...");
				return false;
			}
			
			//Get Revision ID and Iteration ID
			Iterator<HARPMetadataEntry> localIt = localMetadata.iterator();
			while(localIt.hasNext()){
				HARPMetadataEntry entry = localIt.next();
				// Takes whichever element the value set yields first; an empty set throws, and the
				// catch below turns that into false.
				if(entry.getName().equals(iterationIDKey)){
					localIterationID = (String)entry.getValue().toArray()[0];
				}else if(entry.getName().equals(revisionIDKey)){
					localRevisionID = (String)entry.getValue().toArray()[0];
				}
				
				// Stops scanning once both values are found; later entries with the same names are
				// ignored.
				if(!localIterationID.isEmpty() && !localRevisionID.isEmpty()){
					break;
				}
			}
			
			if(titaniaMetadata != null){
				String revisionId = "";
				String iterationId = "";
				
				Iterator<HARPMetadataEntry> titaniaIt = titaniaMetadata.iterator();
				while(titaniaIt.hasNext()){
					HARPMetadataEntry entry = titaniaIt.next();
					if(entry.getName().equals(iterationIDKey)){
						iterationId = (String)entry.getValue().toArray()[0];
					}else if(entry.getName().equals(revisionIDKey)){
						revisionId = (String)entry.getValue().toArray()[0];
					}
					
					if(!iterationId.isEmpty() && !revisionId.isEmpty()){
						break;
					}
				}
				
				log.info("RevIt(WC:" + localRevisionID + "." + localIterationID + ")(TD:" + revisionId + "." + iterationId + ")");
				// Compared without regard to case; when neither list carries the two keys, all
				// four values stay empty and count as a match.
				if(localIterationID.equalsIgnoreCase(iterationId) && localRevisionID.equalsIgnoreCase(revisionId))
				{
					return true;
				}else
					return false;				
			}

		}catch(Exception ex){
			log.error(ex.getMessage());
			ex.printStackTrace();
		}
		// Also returned when the server metadata list is null.
		return false;
	}
	
	public boolean versionExistsInTitania(String pk, String projectPath, File fileToUpload){
		try{
			// A null digest means the server has no record of this path, so the local file is
			// treated as new.
			String serverMd5 = getMD5(pk, projectPath);
			log.trace("Comparing(" + serverMd5 + ")(" + MD5Util.computeMD5(fileToUpload) + ").");

			if(serverMd5 == null){
				log.trace("Null server MD5.");
				return false;
			}

			//Also accept a server digest that has a leading zero the local digest lacks.
			if((MD5Util.computeMD5(fileToUpload).equalsIgnoreCase(serverMd5)) || ("0" + MD5Util.computeMD5(fileToUpload)).equalsIgnoreCase(serverMd5)){
				log.trace("File Already Exists.");
				return true;
			}else{
				return false;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;
	}
	
	private String getMD5(String projectKey, String projectPath){
		try{
			JSONObject digest = getDigest(projectKey, projectPath);
			// The digest JSON is keyed by project path, and each entry holds an "md5" string; a
			// null digest or a missing path throws and gives null.
			JSONObject file = digest.getJSONObject(projectPath);
			return file.getString("md5");
		}catch(Exception ex){
			log.warn("ErrorDigest-" + ex.getMessage());
		}
		return null;
	}

	private JSONObject getDigest(String projectKey, String projectPath) throws Exception{
		//Check if object already exists using filesystem digest.
		customAPIAccessLogon();
		String getUrl = URL;
		if(!URL.endsWith("/"))
			getUrl += "/";
		
		// Fetches the digest for the whole project, not just one file, so every call transfers all
		// paths in the project.
		getUrl += String.format("rpc/sync/digest/%s/", projectKey);
		
		HttpGet httpGet = new HttpGet(getUrl);
		httpGet.setHeaders(cookies);

		HttpResponse response = httpClient.execute(httpGet);
		
		HttpEntity respEntity = response.getEntity();
		if (respEntity != null) {
			String content = EntityUtils.toString(respEntity);
			if(response.getStatusLine().getStatusCode() != 200){
				if(response.getStatusLine().getStatusCode() == 404){
					log.info("NoDigest-" + projectKey);
				}else{
					log.error("Error: Invalid response from server for URL-" + getUrl);
					log.error("getMd5-" + content);
				}
			}else if(content != null && !content.equals("[]")){
				// Returns null for 404, other errors, an empty "[]" body or no entity.
				JSONObject obj = new JSONObject(content);
				EntityUtils.consumeQuietly(respEntity);
				return obj;
			}
		}
		return null;		
	}

	//Returns an HARPFileIdentifier for a JSON File Record
	private HARPFileIdentifier getIdentifier(JSONObject record){
		try{
			// Builds the identifier from the record's "projectKey" and "key" fields; if either is
			// missing, the method returns null.
			return new HARPFileIdentifier(record.getString("projectKey"), record.getString("key"));
		}catch(Exception ex){
			log.warn(ex.getMessage());
		}
		return null;
	}
	
	private List<HARPMetadataEntry> getMetadataEntries(JSONObject props){
		try{
			ArrayList<HARPMetadataEntry> entries = new ArrayList<>();
			
			// A properties object without "metadataEntries" gives an empty list, not null.
			if(props.has("metadataEntries")){
				JSONArray metadata = props.getJSONArray("metadataEntries");
				
				for(int i = 0; i < metadata.length(); i++){
					JSONObject metValues = metadata.getJSONObject(i);
					String name = metValues.getString("name");

					log.trace("Adding TDMetField:" + name);

					JSONArray metadataValues = metValues.getJSONArray("value");
					Set<Object> vals = new HashSet<>();
					
					for(int j = 0; j < metadataValues.length(); j++){
						log.trace("Adding TDMet:" + metadataValues.get(j));

						vals.add(metadataValues.get(j));
					}
					
					HARPMetadataEntry entry = new HARPMetadataEntry(name, vals);
					// The cascades flag is read from the server, and every entry loaded here is
					// marked as not calculated.
					entry.setCascades(metValues.getBoolean("cascades"));
					entry.setCalculated(false);
					entries.add(entry);
				}
				
			}
			return entries;
		}catch(Exception ex){
			log.warn(ex.getMessage());
			log.warn("No Metadata:" + props);
		}
		// Null only when the JSON has an unexpected shape, such as a missing name, value array or
		// cascades flag.
		return null;
	}

	private JSONObject getFileProperties(HARPFileIdentifier id){
		try{
			String getUrl = URL;
			if(!URL.endsWith("/"))
				getUrl += "/";
			
			getUrl += String.format("rpc/projects/%s/items/%s/properties", id.getProjectKey(), id.getItemKey());
			
			log.info("Getting FileProps-" + getUrl);
			
			// Throttled by requestDelay before the request is sent.
			Thread.sleep(requestDelay);//Let's throttle the requests
			
			return executeGetJSONObj(getUrl);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	public boolean referenceFileExistsInTitania(String path, String projectKey){
		// The path goes into the query inside double quotes so it is matched as one phrase.
		String query = "(path:\"" + path + "\")AND(projectKey:" + projectKey + ")";
		
		boolean lastPage = false;
		int page = 0;
		int maxResults = 20;
		while(!lastPage){
			JSONObject responsePage = executeSearch(query, Integer.toString(maxResults), Integer.toString(page));
			// A failed or empty search finds nothing.
			if(responsePage == null)
				return false;
			lastPage = responsePage.getBoolean("lastPage");
			
			ArrayList<TitaniaObject> titaniaObjectsPage = getTitaniaObjects(responsePage);
			log.info(titaniaObjectsPage.size() + " results found in Titania for " + query);
			Iterator<TitaniaObject> tObIt = titaniaObjectsPage.iterator();
			// Returns true at the first page with any result; pages are only walked further while
			// they come back empty and not last.
			if(tObIt.hasNext()){
				return true;
			}
			page++;
		}
		return false;
	}
	
	public boolean existsInTitania(String updateKey, String updateVal,
			String projectKey){
		// With updateKey "docno", value "X1" and project "P" the query is
		// "((docno_md:X1)OR(basename_md:*X1*))AND(projectKey:P)", so a base name containing the
		// value also counts as a match.
		String query = "((" + updateKey + "_md:" + updateVal + ")OR(basename_md:*" + updateVal + "*))AND(projectKey:" + projectKey + ")";
		
		boolean lastPage = false;
		int page = 0;
		int maxResults = 20;
		while(!lastPage){
			JSONObject responsePage = executeSearch(query, Integer.toString(maxResults), Integer.toString(page));
			// A failed or empty search finds nothing.
			if(responsePage == null)
				return false;
			lastPage = responsePage.getBoolean("lastPage");
			
			ArrayList<TitaniaObject> titaniaObjectsPage = getTitaniaObjects(responsePage);
			log.info(titaniaObjectsPage.size() + " results found in Titania for " + query);
			Iterator<TitaniaObject> tObIt = titaniaObjectsPage.iterator();
			if(tObIt.hasNext()){
				return true;
			}
			page++;
		}
		return false;
	}

	/**
	 * Flattens the page's "content" groups into one list of result objects, keeping their order; a
	 * missing key throws JSONException.
	 */
	public static ArrayList<TitaniaObject> getTitaniaObjects(JSONObject response){
	    JSONArray content = response.getJSONArray("content");
	    Iterator<Object> conIt = content.iterator();
	    
	    ArrayList<TitaniaObject> titaniaObjects = new ArrayList<>();
	    
	    while(conIt.hasNext()){
	    	JSONObject curContent = (JSONObject)conIt.next();
	    	JSONArray results = curContent.getJSONArray("results");
	    	
	    	Iterator<Object> resultIt = results.iterator();
	    	while(resultIt.hasNext()){	
	    		JSONObject curResult = (JSONObject)resultIt.next();
	    		TitaniaObject tObj = new TitaniaObject(curResult);
	    		titaniaObjects.add(tObj);
	    	}
	    }
	    
		return titaniaObjects;
	}
	
	public JSONObject executeSearch(String query, String resultsPerPage, String page){
		//GET rpc/search?term={query}&n={resultsPerPage}&page={page}
		try{
			String searchURL = URL;
			
			// Only logged; the query is still sent.
			if(query.contains(" "))
				log.warn("Space found in Query(" + query + ")...");
			
			if(!URL.endsWith("/"))
				searchURL += "/";

			// Only the query term is URL-encoded; the page size and page number are sent as given.
			searchURL += "rpc/search?term=" + URLEncoder.encode(query, "UTF-8") + "&n=" + resultsPerPage + "&page=" + page;
			
			log.info("Executing Search-" + searchURL);
			
			Thread.sleep(requestDelay);//Let's throttle the requests
			
			return executeGetJSONObj(searchURL);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Looks up a file's record by its project path; returns null for 404, other errors or an empty
	 * "[]" body.
	 */
	private JSONObject getFileRecord(String projectKey, String itemPath)throws Exception{
		customAPIAccessLogon();
		String getUrl = URL;
		if(!URL.endsWith("/"))
			getUrl += "/";
		
		//rpc/projects/{projectKey}/byPath/{element}/{element/...}
		getUrl += String.format("rpc/projects/%s/byPath%s", projectKey, encodePath(itemPath));

		// The path goes through encodePath so that spaces and other special characters survive in
		// the URL.
		HttpGet httpGet = new HttpGet(getUrl);
		httpGet.setHeaders(cookies);

		HttpResponse response = httpClient.execute(httpGet);
		
		HttpEntity respEntity = response.getEntity();
		if (respEntity != null) {
			String content = EntityUtils.toString(respEntity);
			if(response.getStatusLine().getStatusCode() != 200){
				if(response.getStatusLine().getStatusCode() == 404){
					log.info("File does not exist-" + projectKey + ":" + itemPath);
				}else{
					log.error("Error: Invalid response from server for URL-" + getUrl);
					log.error("getFileRecordDATA" + content);
				}
			}else if(content != null && !content.equals("[]")){
				log.trace("getFileRecord-" + content);
				JSONObject obj = new JSONObject(content);
				EntityUtils.consumeQuietly(respEntity);
				return obj;
			}
		}
		return null;		
	}
	
	private JSONObject executeGetJSONObj(String searchURL) throws Exception{
		customAPIAccessLogon();
		HttpGet httpGet = new HttpGet(searchURL);
		// setHeaders replaces any headers already on the request with the stored cookie headers.
		httpGet.setHeaders(cookies);

		HttpResponse response = httpClient.execute(httpGet);
		
		HttpEntity respEntity = response.getEntity();
		if (respEntity != null) {
			String content = EntityUtils.toString(respEntity, StandardCharsets.UTF_8);
			// Non-200 responses are logged at info level only, and the caller gets null.
			if(response.getStatusLine().getStatusCode() != 200){
				log.info("Error: Invalid response from server for URL-" + searchURL);
				log.info("ContextDATA" + content);
			}else if(content != null && !content.equals("[]")){
				log.trace("JSONData-" + content);
				// The body must be a JSON object; any other body makes the constructor throw to
				// the caller.
				JSONObject obj = new JSONObject(content);
				EntityUtils.consumeQuietly(respEntity);
				return obj;
			}
		}
		return null;		
	}
	
	public String createOrgProject(String bookTitle, String orgKey) throws Exception{
	   //rpc/projects/asOrg/<ORG_KEY> POST
		customAPIAccessLogon();
		String putUrl = URL;
		if(!URL.endsWith("/"))
			putUrl += "/";
		// Only the project name is set before the info is serialised into the JSON body.
		HARPProjectInfo newProj = new HARPProjectInfo();
		newProj.setName(bookTitle);
				
		putUrl += String.format("rpc/projects/asOrg/%s", orgKey);

		HttpPost httpPost = new HttpPost(putUrl);
		httpPost.setEntity(new StringEntity(newProj.toJSON(), "UTF-8"));
		// Sends the project description as a JSON body.
		httpPost.addHeader("content-type", "application/json");

		HttpResponse response = httpClient.execute(httpPost);
				
		HttpEntity respEntity = response.getEntity();
		if (respEntity != null) {
			String content = EntityUtils.toString(respEntity);
			if(response.getStatusLine().getStatusCode() != 200){
				log.error("Error: Invalid response from server for URL-" + putUrl);
				log.error("createOrgProjectDATA" + content);
				throw new Exception("Unable to create project " + bookTitle + " - " + content);
			}else{
				log.info("Project Successfully Uploaded-" + content);
				JSONObject obj = new JSONObject(content);
				// Returns the new project's key from the response; a non-200 status throws
				// instead, carrying the response body.
				return obj.getString("key");
			}
		}
		return null;
	}

	/**
	 * Parses milliseconds; null, empty or non-numeric input leaves the earlier value, and
	 * non-numeric input is also logged. setDelayAfterUpload and setReprocessDelay below follow the
	 * same rule.
	 */
	public void setDelay(String paramValue) {
		try{
			if(paramValue != null && !paramValue.isEmpty()){
				requestDelay = Integer.parseInt(paramValue);
			}
		}catch(Exception ex){
			log.error("requestDelay not set " + paramValue);
		}
	}
	
	public void setDelayAfterUpload(String paramValue) {
		try{
			if(paramValue != null && !paramValue.isEmpty()){
				delayAfterUpload = Integer.parseInt(paramValue);
			}
		}catch(Exception ex){
			log.error("delayAfterUpload not set " + paramValue);
		}
	}
	
	public void setReprocessDelay(String paramValue) {
		try{
			if(paramValue != null && !paramValue.isEmpty()){
				reprocessDelay = Integer.parseInt(paramValue);
			}
		}catch(Exception ex){
			log.error("reprocessDelay not set " + paramValue);
		}
	}
	
	/**
	 * Minutes, not milliseconds; reprocessFile multiplies this by 60 to get its poll limit.
	 */
	public void setMaxReprocessWaitMinutes(String paramValue) {
		try{
			if(paramValue != null && !paramValue.isEmpty()){
				maxReprocessWaitMinutes = Integer.parseInt(paramValue);
			}
		}catch(Exception ex){
			log.error("maxReprocessMapWaitMinutes not set " + paramValue);
		}
	}
	
	/**
	 * Name of a metadata entry, not a value; versionsMatch looks it up on both sides.
	 */
	public void setRevisionID(String paramValue) {
		this.revisionIDKey = paramValue;
	}
	
	public void setIterationID(String paramValue) {
		this.iterationIDKey = paramValue;
	}

	public JSONObject getAccountDetails() {
		try{
			String getUrl = URL;
			
			if(!URL.endsWith("/"))
				getUrl += "/";
			getUrl += "rpc/userInfo";
			
			log.info("AccountDetails-" + getUrl);

			Thread.sleep(requestDelay);//Let's throttle the requests

			return executeGetJSONObj(getUrl);
		}catch(Exception ex){
			ex.printStackTrace();
		}

		return null;
	}

	public void setManifest(File m){
		// Creates the parent folders now, so that the file can later be opened for appending.
		m.getParentFile().mkdirs();
		manifest = m;
	}
	
	public void writeManifestToReport(){
		try{
			// If no manifest was set, the exception thrown here is caught below and only logged.
			if(!manifest.exists())
				return;
			
			InputStream is;
			is = new FileInputStream(manifest);
			// Each line becomes one HTML list item in the report, wrapped in an opening and
			// closing div.
			Scanner sc = new Scanner(is, StandardCharsets.UTF_8.name());
			ReportGenerator.INSTANCE.writeLine("<div><div>The follow files were uploaded to Titania Delivery</div><ul>");
			while (sc.hasNextLine()) 
	        {
				ReportGenerator.INSTANCE.writeLine("<li>" + sc.nextLine() + "</li>");
	        }
			ReportGenerator.INSTANCE.writeLine("</ul></div>");
			sc.close();
		}catch(Exception ex){
			log.warn("Error reading from manifest-" + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Linear scan of the manifest for a line equal to the whole name; returns false when the file
	 * is missing or cannot be read.
	 */
	public boolean manifestHasFile(String filename){
		try{
			if(!manifest.exists())
				return false;
			
			InputStream is;
			is = new FileInputStream(manifest);
			Scanner sc = new Scanner(is, StandardCharsets.UTF_8.name());
			while (sc.hasNextLine()) 
	        {
				// Each line holds one file name, which must match whole.
				if(sc.nextLine().equals(filename)){
					// The scanner is closed on this early return as well as at the end of the
					// scan.
					sc.close();

					return true;
					}
	        }
			
			sc.close();
		}catch(Exception ex){
			log.warn("Error reading from manifest-" + ex.getMessage());
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Appends the name only when it is not already listed, so each name appears once; with no
	 * manifest set this does nothing.
	 */
	public void addFileToManifest(String filename){
		try{
			if(manifest != null){
				if(!manifestHasFile(filename)){
					//path appears not to be in manifest.
				    Writer output = new BufferedWriter(new FileWriter(manifest, true));
				    // FileWriter opened in append mode keeps the earlier lines.
				    output.append(filename + "\n");
				    output.close();
				    
				}
			}
		}catch(Exception ex){
			log.warn("Error writing to manifest-" + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * For each project in projectKeys, waits until the content engine queue is empty and then
	 * reprocesses the items that have a topdocno value; failures are reported, and the loop moves
	 * on.
	 */
	public void reprocessTopDocs() {
	
		log.info("Beginning reprocess TopDoc.");
		log.info(projectKeys.size() + " to process.");
		
		Iterator<String> it = projectKeys.iterator();
		while(it.hasNext()){
			String projectKey = it.next();
			try{
				// If the wait gives up after too many errors, this project is skipped, and the
				// next project starts a fresh wait.
				if(waitToReprocess())
				{
					reprocessShellmapsInProject(projectKey);
				}
			}catch(Exception ex){
				log.warn("Failed to reprocess Shellmaps - " + projectKey + "...\n" + ex.getMessage());
				ReportGenerator.INSTANCE.writeWarnDiv("Failed to reprocess Shellmaps - " + projectKey + "..." + ex.getMessage());
			    ex.printStackTrace();
			}
		}
	}
	
	//Waits until the content engine queue is empty; gives up after too many errors.
	private boolean waitToReprocess(){
		// Only thrown exceptions count toward the threshold of 100; a null stats result just leads
		// to another wait.
		int brokenStatus = 0;
		int brokenStatusThreshold = 100;
		while(true){
			try{
				log.trace("Waiting 30 Seconds...");
				// Sleeps before every check, including the first, so even an idle engine costs 30
				// seconds per project.
				TimeUnit.SECONDS.sleep(30);

				JSONObject stats = getContentEngineStats();
				if(stats != null){
					JSONArray samples = stats.getJSONArray("samples");
					// Uses the newest sample, the last one in the array; an empty array throws and
					// counts as an error.
					JSONObject sample = samples.getJSONObject(samples.length() - 1);
					
					int queueSize = sample.getInt("queueSize");
					if(queueSize <= 0){
						log.info("CE should be idle.");
						return true;
					}else{
						log.info("QueueSize:" + queueSize);
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
				log.trace(ex.getMessage());
				
				// With 100 errors at 30 seconds or more each, the wait lasts at least 50 minutes
				// before giving up.
				brokenStatus++;
				if(brokenStatus >= brokenStatusThreshold){
					log.error("Reached Broken Status Threshold(" + brokenStatus + " errors), dropping out...");
					return false;
				}				
			}
		}
	}
}
