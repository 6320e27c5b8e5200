/*
 * Wraps one HttpClient 4 DefaultHttpClient for a session with a server: connect creates it with
 * credentials, the other methods send uploads, posts and downloads through it, and disconnect
 * shuts its connection manager down. connect must run first, since every other method uses the
 * client held in the field. Downloads accept only status 200 and drain any other response before
 * throwing. The string-returning posts rely on BasicResponseHandler, which throws for statuses of
 * 300 and above.
 */
package com.eltetra.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpRequest {

    protected Log logger = LogFactory.getLog(getClass());

    /**
     * Null until connect; shared by every request, so calls on one instance use the same
     * connection manager and credentials.
     */
    private DefaultHttpClient httpClient;


    /**
     * Sends a multipart POST and returns the response body as text; the file is read only while
     * the request is sent, so a missing path fails inside execute.
     */
    public String uploadFile(String url, List<NameValuePair> parameters, String contentFilePath) throws Exception{
        HttpPost httppost = new HttpPost(url);
        MultipartEntity reqEntity = new MultipartEntity();
        
        // The parameters go as parts of the multipart entity, beside the file.
        if (parameters != null) {
        	for (NameValuePair parameter : parameters) {
        		reqEntity.addPart(parameter.getName(), new StringBody(parameter.getValue(), StandardCharsets.UTF_8));
        	}
        }

        File file = new File(contentFilePath);

        reqEntity.addPart("file", new FileBody(file));
        httppost.setEntity(reqEntity);

        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        return httpClient.execute(httppost, responseHandler, new BasicHttpContext());


        
    }

    /**
     * Same as uploadFile, but the single "file" part comes from memory, labelled with the given
     * filename and MIME type.
     */
    public String uploadContent(String url, byte[] content, String filename, String mimeType) throws Exception{
        HttpPost httppost = new HttpPost(url);

        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("file", new ByteArrayBody(content, mimeType, filename));
        httppost.setEntity(reqEntity);

        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        return httpClient.execute(httppost, responseHandler, new BasicHttpContext());
    }

    /**
     * POST with no body; the URL is echoed to standard output first.
     */
    public String executePost(String url) throws Exception{
    	System.out.println("Executing: " + url);
    	HttpPost httppost = new HttpPost(url);
    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
        return httpClient.execute(httppost, responseHandler);
    }

    /**
     * After shutdown this client's connections are closed; call connect again before further
     * requests.
     */
    public void disconnect(){
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * Builds a new client on every call and stores it in the field; if the url cannot be parsed,
     * the error is printed and the client is returned without credentials.
     */
    public DefaultHttpClient connect(String url, String username, String password){
        httpClient = new DefaultHttpClient();

        try{
            // The credentials are offered only to the host of the server's url (on any port when
            // the url names none), not to another host a request is aimed or redirected at.
            HttpHost host = URIUtils.extractHost(new URI(url));
            httpClient.getCredentialsProvider().setCredentials(new AuthScope(host.getHostName(), host.getPort()), new UsernamePasswordCredentials(username, password));
        }catch(Exception e){
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return httpClient;
    }
    
	/**
	 * GETs urlLocation into target, overwriting it; when the 200 response has no entity, nothing
	 * is written and target is not created.
	 */
	public void saveBinaryContent(String urlLocation, File target) throws Exception{
    	HttpGet httpget = new HttpGet(urlLocation);
    	HttpResponse response = httpClient.execute(httpget);
    	// An error status throws before target is opened, so no error page is written as content.
    	if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            // Draining the entity frees the connection so later requests on this client can use
            // it.
            EntityUtils.consumeQuietly(response.getEntity());
            throw new Exception("Unable to download file - " + response.getStatusLine().getReasonPhrase());
        }
    	HttpEntity entity = response.getEntity();
    	if (entity != null) {
            InputStream instream = entity.getContent();
            OutputStream os = new FileOutputStream(target);
            try{
            	IOUtils.copy(instream, os);    		
            }catch(IOException ex){
	            throw ex;
	        } catch (RuntimeException ex) {
	            // Aborting drops the half-read connection instead of returning it for reuse.
	            httpget.abort();
	            throw ex;
	        } finally {
	            IOUtils.closeQuietly(instream);
	            IOUtils.closeQuietly(os);
	        }
    	}
    }
    
    /**
     * POSTs parameters form-encoded and returns the raw body; no charset is passed here, so
     * UrlEncodedFormEntity's default applies, unlike executePost below.
     */
    public byte[] getBinaryContent(String url, List<NameValuePair> parameters) throws Exception{
    	HttpPost httppost = new HttpPost(url);
    	
    	if (parameters != null) {
        	httppost.setEntity(new UrlEncodedFormEntity(parameters));
        }
    	
    	HttpResponse response = httpClient.execute(httppost);
    	// Only a 200 is read; it always carries an entity, even an empty one.
    	if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new Exception("Unable to download file - " + response.getStatusLine().getReasonPhrase());
        }
    	HttpEntity entity = response.getEntity();
    	InputStream is = entity.getContent();
    	try{
    		return IOUtils.toByteArray(is);
    	}finally{
    		IOUtils.closeQuietly(is);
    	}
    }
    
    /**
     * GET counterpart of the method above, with the same 200-only rule.
     */
    public byte[] getBinaryContent(String urlLocation) throws Exception{
    	HttpGet httpget = new HttpGet(urlLocation);
    	HttpResponse response = httpClient.execute(httpget);
    	if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new Exception("Unable to download file - " + response.getStatusLine().getReasonPhrase());
        }
        HttpEntity entity = response.getEntity();
    	InputStream is = entity.getContent();
    	// Read to the end: the content length is -1 when unknown (e.g. chunked).
    	try{
    		return IOUtils.toByteArray(is);
    	}finally{
    		IOUtils.closeQuietly(is);
    	}
    }

    /**
     * The body is read before the status check so a failure message carries the server's reply;
     * parameters are UTF-8 form encoded, and null sends an empty POST.
     */
    public String executePost(String urlLocation, List<NameValuePair> parameters) throws Exception{
    	HttpPost httppost = new HttpPost(urlLocation);
    	
    	if (parameters != null) {
    		httppost.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
    	}

    	HttpContext localContext = new BasicHttpContext();
    	HttpResponse response = httpClient.execute(httppost, localContext);
    
    	HttpEntity entity = response.getEntity();
    	String responsebody = EntityUtils.toString(entity);
    	if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
    		throw new Exception("Unable to execute " + urlLocation + " - " + response.getStatusLine().getReasonPhrase() + "\n" + responsebody);
    	}
    	return responsebody;
    }
    /**
     * Downloads the whole body as bytes and hands them to EncodingDetector.xmlToString, returning
     * its string; the URL is printed first.
     */
    public String getContent(String urlLocation) throws Exception{
    	System.out.println("URL:" + urlLocation);
    	HttpGet httpget = new HttpGet(urlLocation);
    	HttpContext localContext = new BasicHttpContext();
    	HttpResponse response = httpClient.execute(httpget, localContext);
    	if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new Exception("Unable to download file - " + response.getStatusLine().getReasonPhrase());
        }
    	HttpEntity entity = response.getEntity();
    	
    	InputStream is = entity.getContent();
    	byte[] bytes;
    	try{
    		bytes = IOUtils.toByteArray(is);
    	}finally{
    		IOUtils.closeQuietly(is);
    	}
    	
    	// Work out file encoding
    	return EncodingDetector.xmlToString(bytes);    	
    }

}
