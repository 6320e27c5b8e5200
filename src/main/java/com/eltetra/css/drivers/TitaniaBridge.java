/*
 * Wraps a Titania server behind a single enum instance that holds connection settings, search keys
 * and a list of context copies gathered across calls. Searches and context lookups use HTTP GETs,
 * each after a fresh form login, and return JSON pages that getTitaniaObjects flattens into
 * TitaniaObject results. File uploads and reprocessing go through a HarpSession that logs in for
 * each call and is closed afterwards. setConnection must run before any network method, and
 * setUpdateKey must run before setReprocessContexts or setUpdateDuplicates, which otherwise throw.
 * gatherContexts fills the shared context list that reprocessContexts then walks.
 */
package com.eltetra.css.drivers;

import com.eltetra.harp.client.HarpSession;
import com.eltetra.harp.client.dto.HARPFileIdentifier;
import com.eltetra.harp.client.dto.HARPFileProcessingInfo;
import com.eltetra.harp.client.dto.HARPImportMessage;
import com.eltetra.harp.client.dto.HARPImportResult;
import com.eltetra.harp.client.dto.HARPMetadataEntry;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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

/**
 * As a single-constant enum, every caller shares one INSTANCE and the mutable state held in its
 * fields.
 */
public enum TitaniaBridge{
	INSTANCE;
	private static Log log = LogFactory.getLog(TitaniaBridge.class);
	/**
	 * Set-Cookie headers from the latest logon response, set as headers on each later GET.
	 */
	private Header[] cookies;
	private String URL;
	private CloseableHttpClient httpClient;
	private String projectKey;
	/**
	 * Page size used only by existsInTitania; updateCopies and gatherContexts use their own page
	 * size of 20.
	 */
	private int maxResults = 200;
	private String updateKey;
	private String revisionKey;
	private String iterationKey;
	private String username;
	private String password;
	private boolean reprocessContexts = false;
	private boolean updateDuplicates = false;
	/**
	 * Distinct "projectKey:itemKey" strings added by gatherContexts; no code here clears it, so it
	 * grows across calls on the shared instance.
	 */
	private ArrayList<String> contexts = new ArrayList<String>();
	/**
	 * Together with the gap below this bounds the reprocess wait: with the defaults, 300 checks
	 * one second apart allow about five minutes before polling stops.
	 */
	private int reprocessContextMaxStatusCheckAttempts = 300;
	private int reprocessContextStatusCheckGap=1;
	
	public String getUpdateKey(){
		return this.updateKey;
	}
	
	public int getMaxResultsPerQuery(){
		return this.maxResults;
	}
	
	public String getRevisionKey(){
		return this.revisionKey;
	}
	
	public String getIterationKey(){
		return this.iterationKey;
	}
	
	/**
	 * Only stores the values; nothing connects until logon or a HarpSession call.
	 */
	public void setConnection(String url, String username, String password, String projectKey) throws Exception{
		this.projectKey = projectKey;
		this.username = username;
		this.password = password;
		this.URL = url;
	}
	
	public void setUpdateKey(String uk){
		this.updateKey = uk;
	}
	
	public void setRevisionKey(String vk){
		this.revisionKey = vk;
	}
	
	public void setIterationKey(String ik){
		this.iterationKey = ik;
	}
	
	/**
	 * Needs a non-empty updateKey set beforehand; otherwise it throws and leaves the flag
	 * unchanged.
	 */
	public void setReprocessContexts(boolean rpc) throws Exception{
		if(this.updateKey != null && !updateKey.isEmpty()){
			this.reprocessContexts = rpc;
		}else{
			throw new Exception("Reprocess contexts will not be executed becase an updateKey has not been set.");
		}
	}
	
	/**
	 * Same precondition as setReprocessContexts: call setUpdateKey first.
	 */
	public void setUpdateDuplicates(boolean upDup) throws Exception{
		if(this.updateKey != null && !updateKey.isEmpty()){
			this.updateDuplicates = upDup;
		}else{
			throw new Exception("Duplicates will not be updated becase an updateKey has not been set.");
		}
	}
	
	public boolean getUpdateDuplicates() throws Exception{
		return this.updateDuplicates;
	}
	
	/**
	 * Builds a fresh HTTP client (closing the previous one) and logs in on every call; each GET
	 * below calls this first, so cookies are always from the latest login.
	 */
	private void logon() throws Exception{
		if(this.httpClient != null){
			this.httpClient.close();
		}
		// A new client on every logon means no connections or cookie state carry over from earlier
		// calls.
		HttpClientBuilder clientBuilder = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build());
        String proxyHost = System.getProperty("http.proxyHost");
        String proxyPort = System.getProperty("http.proxyPort");
        String proxyUser = System.getProperty("http.proxyUser");
        String proxyPass = System.getProperty("http.proxyPassword");
        // Proxy settings come from the JVM's http.proxy* system properties; when http.proxyHost is
        // set, http.proxyPort must hold a number or parseInt throws out of logon.
        if(proxyHost != null && !proxyHost.isEmpty()){
            CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(new AuthScope(proxyHost,Integer.parseInt(proxyPort)), new UsernamePasswordCredentials(proxyUser,proxyPass));
            HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort), "http");
            DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
            clientBuilder.setRoutePlanner(routePlanner);
            clientBuilder.setDefaultCredentialsProvider(credentialsProvider);
            clientBuilder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy());
            log.trace("Proxy Set:" + proxyHost + ":" + proxyPort + ":" + proxyUser);
        }
        this.httpClient = clientBuilder.build();
        URI logonURI;
        if(this.URL.endsWith("/")){
        	logonURI = new URI(this.URL + "j_spring_security_check");
        }else{
        	logonURI = new URI(this.URL + "/j_spring_security_check");
        }
        HttpPost httpPost = new HttpPost(logonURI);
        List <NameValuePair> params = new ArrayList <NameValuePair>();
        params.add(new BasicNameValuePair("j_username", this.username));
        params.add(new BasicNameValuePair("j_password", this.password));
        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        HttpResponse response = this.httpClient.execute(httpPost);
        // Stored before the status is looked at, so even a failed login replaces the cookies used
        // by the next GET.
        this.cookies = response.getHeaders("Set-Cookie");
        HttpEntity respEntity = response.getEntity();
        // The status is only inspected when the reply has a body, and a failed login is only
        // traced, never thrown, so failure shows up in the later GET.
        if(respEntity != null){
        	EntityUtils.consumeQuietly(respEntity);
        	if(response.getStatusLine().getStatusCode()==200){
        		log.trace("Successfully logged into Titania...");
        	}else{
        		// A redirect to the home page also indicates a successful login; a reply without a
        		// Location header does not.
        		Header location = response.getFirstHeader("Location");
        		if(location == null || !StringUtils.endsWith(location.getValue(), "/ui/home")){
        			log.trace("Login may not have been successful(" + response.getStatusLine().getStatusCode() + ")...");
        		}
        	}
        }
	}
	
	/**
	 * Pages through every object whose updateKey metadata equals updateValue and uploads file over
	 * each one. For updateKey "docid" and value "42" the query is "docid_md:42". Paging stops when
	 * a response reports lastPage true.
	 */
	public void updateCopies(File file, String updateValue, String originalPath, List<HARPMetadataEntry> harpMeta) throws Exception{
		String query = this.updateKey + "_md:" + updateValue;
		int page = 0;
		int maxResults = 20;
		boolean lastPage = false;
		while(!lastPage){
			JSONObject responsePage = executeSearch(query,Integer.toString(maxResults),Integer.toString(page));
			// A failed or empty search ends updating instead of throwing.
			if(responsePage == null){
				break;
			}
			ArrayList<TitaniaObject> tObjs = getTitaniaObjects(responsePage);
			Iterator<TitaniaObject> tobIt = tObjs.iterator();
			while(tobIt.hasNext()){
				TitaniaObject tobj = tobIt.next();
				String pk = tobj.getProjectKey();
				String path = tobj.getMetadataString("path");
				// Skip the original file itself
				if(!originalPath.equals(path) || !pk.equals(this.projectKey)){
					updateFile(pk,path,file,harpMeta);
				}
			}
			lastPage = responsePage.getBoolean("lastPage");
			page++;
		}
	}
	
	/**
	 * Uploads file to projectPath in project pk through a new HarpSession, with the MIME type
	 * probed from the file and the given metadata. Import errors are printed, and any exception is
	 * printed and swallowed, so the method returns normally on failure.
	 */
	public void updateFile(String pk, String projectPath, File file,List<HARPMetadataEntry> harpMeta){
		try{
			System.out.println("Attempting to update file - " + pk + " - " + projectPath);
			String contentType = Files.probeContentType(file.toPath());
			HarpSession sess= new HarpSession(this.URL);
			HARPImportResult result;
			// The session is closed also when login or putFile throws.
			try{
				sess.login(this.username, this.password);
				result = sess.putFile(pk, projectPath, contentType, file,0,harpMeta);
			}finally{
				sess.close();
			}
			if(result!=null){
				List<HARPImportMessage> err = result.getErrors();
				if(err != null && err.size() > 0){
					Iterator<HARPImportMessage> errIt = err.iterator();
					while(errIt.hasNext()){
						HARPImportMessage errMessage = errIt.next();
						System.out.println("Update File Error-" + errMessage.getMessage());
					}
				}
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Builds "<URL>/rpc/contexts/<projectKey>/<itemKey>" and returns its JSON array. Returns null
	 * on a "[]" reply, on no body, or on any exception.
	 */
	public JSONArray getContexts(String projectKey, String itemKey){
		try{
			String contextUrl = this.URL;
			if(!contextUrl.endsWith("/")){
				contextUrl += "/";
			}
			contextUrl += "rpc/contexts/" + projectKey + "/" + itemKey;
			System.out.println("Getting Contexts -" + contextUrl);
			return this.executeGetJSONArray(contextUrl);
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Logs on again before the GET. Unlike executeGetJSONObj, it does not check the status code,
	 * so an error body that is not a JSON array throws from the parse.
	 */
	private JSONArray executeGetJSONArray(String searchURL) throws Exception{
		logon();
		HttpGet httpGet = new HttpGet(searchURL);
        httpGet.setHeaders(this.cookies);
        HttpResponse response = this.httpClient.execute(httpGet);
        HttpEntity respEntity = response.getEntity();
        if(respEntity != null){
        	String content = EntityUtils.toString(respEntity);
        	// An empty array "[]" is reported as null, the same as a reply with no body.
        	if(content != null && !content.equals("[]")){
        		JSONArray obj = new JSONArray(content);
        		EntityUtils.consumeQuietly(respEntity);
        		return obj;
        	}else{
        		return null;
        	}
        }else{
        	return null;
        }
	}
	
	/**
	 * Every entry of "content" holds a "results" array, and each result becomes one TitaniaObject,
	 * kept in response order. Entries lacking those keys, or elements that are not objects, throw.
	 */
	public static ArrayList<TitaniaObject> getTitaniaObjects(JSONObject response){
		JSONArray content = response.getJSONArray("content");
		Iterator<Object> conIt = content.iterator();
		ArrayList<TitaniaObject> titaniaObjects = new ArrayList<TitaniaObject>();
		while(conIt.hasNext()){
			JSONObject contentEntry = (JSONObject) conIt.next();
			JSONArray results = contentEntry.getJSONArray("results");
			Iterator<Object> resultIt = results.iterator();
			while(resultIt.hasNext()){
				JSONObject curResult = (JSONObject) resultIt.next();
				TitaniaObject tObj = new TitaniaObject(curResult);
				titaniaObjects.add(tObj);
			}
		}
		return titaniaObjects;
	}
	
	public JSONObject executeSearch(String query, String resultsPerPage, String page){
		try{
			String searchURL = this.URL;
			if(!searchURL.endsWith("/")){
				searchURL += "/";
			}
			// Only the query is URL-encoded; resultsPerPage and page are appended as given, so n
			// 20 and page 0 give "rpc/search?term=...&n=20&page=0".
			searchURL += "rpc/search?term=" + URLEncoder.encode(query, "UTF-8") + "&n=" + resultsPerPage + "&page=" + page;
			log.trace("Executing Search-" + searchURL);
			return executeGetJSONObj(searchURL);
		}catch(Exception ex){
			ex.printStackTrace();
			return null;
		}
	}
	
	private JSONObject executeGetJSONObj(String searchURL) throws Exception{
		logon();
		HttpGet httpGet = new HttpGet(searchURL);
        httpGet.setHeaders(this.cookies);
        HttpResponse response = this.httpClient.execute(httpGet);
        HttpEntity respEntity = response.getEntity();
        if(respEntity != null){
        	String content = EntityUtils.toString(respEntity);
        	log.trace("executeGetJSONObj-" + content);
        	// Any status other than 200 gives null, after the body has been read and traced.
        	if(response.getStatusLine().getStatusCode()!=200){
        		log.trace("Error: Invalid response from server for URL-" + searchURL);
        		return null;
        	}
        	if(content != null && !content.equals("[]")){
        		JSONObject obj = new JSONObject(content);
        		EntityUtils.consumeQuietly(respEntity);
        		return obj;
        	}else{
        		return null;
        	}	
        }else{
        	return null;
        }
	}
	
	public boolean getReprocessContexts(){
		return this.reprocessContexts;
	}
	
	/**
	 * Runs the same paged search as updateCopies, but with the query in parentheses. For each hit
	 * it fetches the contexts and adds each context's parentKey, as "projectKey:itemKey", to the
	 * shared list.
	 */
	public void gatherContexts(String updateVal){
		String query = "(" + this.updateKey + "_md:" + updateVal + ")";
		int page = 0;
		int maxResults = 20;
		boolean lastPage = false;
		while(!lastPage){
			JSONObject responsePage = executeSearch(query,Integer.toString(maxResults),Integer.toString(page));
			if(responsePage == null){
				break;
			}
			ArrayList<TitaniaObject> tObjs = getTitaniaObjects(responsePage);
			Iterator<TitaniaObject> tobIt = tObjs.iterator();
			while(tobIt.hasNext()){
				TitaniaObject tobj = tobIt.next();
				JSONArray contextData = this.getContexts(tobj.getProjectKey(), tobj.getItemKey());
				if(contextData != null){
					System.out.println(contextData.toString());
					Iterator<Object> contextJSONObjIt = contextData.iterator();
					while(contextJSONObjIt.hasNext()){
						JSONObject curContextObj = (JSONObject) contextJSONObjIt.next();
						JSONObject contextKeyObj = curContextObj.getJSONObject("key");
						JSONObject contextObj = contextKeyObj.getJSONObject("parentKey");
						log.trace("Context Copy found-projectKey:" + contextObj.getString("projectKey") + " itemKey:" + contextObj.getString("itemKey"));
						String curContextString = contextObj.getString("projectKey") + ":" + contextObj.getString("itemKey");
						// Repeats are dropped, so reprocessContexts handles each parent once even
						// when several hits share it.
						if(!contexts.contains(curContextString)){
							contexts.add(curContextString);
						}
					}
				}
			}
			lastPage = responsePage.getBoolean("lastPage");
			page++;
		}
	}
	
	/**
	 * Returns the first page from the given one that has results; null when none has, or when the
	 * search fails.
	 */
	public ArrayList<TitaniaObject> existsInTitania(String query, int page){
		boolean lastPage = false;
		while(!lastPage){
			JSONObject responsePage = executeSearch(query,Integer.toString(this.maxResults),Integer.toString(page));
			if(responsePage == null){
				return null;
			}
			// Read before the results are checked, so the loop still ends after the last page when
			// that page is empty.
			lastPage = responsePage.getBoolean("lastPage");
			
			ArrayList<TitaniaObject> titaniaObjectsPage = getTitaniaObjects(responsePage);
			log.info(titaniaObjectsPage.size() + " results found in Titania for " + query);
			
			if(titaniaObjectsPage!= null && titaniaObjectsPage.size()>0){
				return titaniaObjectsPage;
			}
			page++;
		}
		return null;
	}
	
	/**
	 * Schedules reprocessing of one item, then polls its phase every
	 * reprocessContextStatusCheckGap seconds. Polling stops when the phase reads "COMPLETE" or
	 * once more than reprocessContextMaxStatusCheckAttempts checks have run. Exceptions are traced
	 * and printed, and the session is closed on both the normal and the exception path.
	 */
	private boolean executeReprocess(String projectKey, String itemKey) throws Exception{
		HarpSession sess = null;
		try{
			sess = new HarpSession(this.URL);
			sess.login(this.username, this.password);
			HARPFileIdentifier fileId = new HARPFileIdentifier(projectKey, itemKey);
			sess.scheduleFileReprocessing(fileId);
			HARPFileProcessingInfo processingInfo = null;
			int count=0;
			// Poll until reprocessing completes or the attempt limit is reached
			while((processingInfo == null || !"COMPLETE".equals(processingInfo.getPhase()))){
				Thread.sleep(reprocessContextStatusCheckGap*1000);
				processingInfo = sess.getFileProcessingInfo(fileId);
				count++;
				// Throws if getFileProcessingInfo returns null, which lands in the catch.
				log.trace("Reprocessing Status:" + processingInfo.getPhase());
				if(count > reprocessContextMaxStatusCheckAttempts){
					// Integer division: 300 attempts with a 1-second gap print "5", while 30
					// attempts print "0".
					String minutes = Integer.toString(reprocessContextMaxStatusCheckAttempts*reprocessContextStatusCheckGap/60);
					System.out.println("dropping out of status loop since it taking too long. It may finish, it is just taking longer than " + minutes + " minutes...");
					break;
				}
			}
			sess.close();
			return false;
		}catch(Exception ex){
			log.trace(ex.getMessage());
			ex.printStackTrace();
			if(sess != null){
				sess.close();
			}
		}
		return false;
	}
	
	/**
	 * Each stored string is split at its first colon, so "P1:a:b" gives project key "P1" and item
	 * key "a:b". Items run one after another, each waiting out executeReprocess's polling.
	 */
	public void reprocessContexts() throws Exception{
		Iterator<String> cit = this.contexts.iterator();
		while(cit.hasNext()){
			String contextString = cit.next();
			String projectKey = contextString.substring(0,contextString.indexOf(':'));
			String itemKey = contextString.substring(contextString.indexOf(':')+1);
			System.out.println("Attempting to reprocess object(projectKey:" + projectKey + " - itemKey:" + itemKey + ").");
			executeReprocess(projectKey, itemKey);
			System.out.println("Done reprocessing object.");
		}
	}
	
	/**
	 * Input that does not parse, including null, leaves the current setting unchanged.
	 */
	public void setReprocessContextMaxStatusCheckAttempts(String reprocessContextMaxStatusCheckAttempts){
		try{
			this.reprocessContextMaxStatusCheckAttempts = Integer.parseInt(reprocessContextMaxStatusCheckAttempts);
		}catch(Exception ex){
			System.out.println("Unable to parse reprocessContextMaxStatusChecks. Defaulting to " + reprocessContextMaxStatusCheckAttempts);
		}
	}
	
	/**
	 * As above, input that does not parse leaves the current gap unchanged.
	 */
	public void setReprocessContextStatusCheckGap(String reprocessContextStatusCheckGap){
		try{
			this.reprocessContextStatusCheckGap = Integer.parseInt(reprocessContextStatusCheckGap);
		}catch(Exception ex){
			System.out.println("Unable to parse reprocessContextStatusCheckGap. Defaulting to " + reprocessContextStatusCheckGap);
		}
	}
}
