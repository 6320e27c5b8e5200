package com.eltetra.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpRequest {

    protected Log logger = LogFactory.getLog(getClass());

    private DefaultHttpClient httpClient;


    /**
     * Requires connect() first, since httpClient is null until then.
     */
    public String uploadFile(String url, List<NameValuePair> parameters, String contentFilePath) throws Exception{
        HttpPost httppost = new HttpPost(url);
        
        if (parameters != null) {
        	httppost.setEntity(new UrlEncodedFormEntity(parameters));
        }

        File file = new File(contentFilePath);

        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("file", new FileBody(file));
        // This replaces any form entity set above, so parameters are never sent with the file.
        httppost.setEntity(reqEntity);

        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        // BasicResponseHandler throws for status 300 and above and returns the body as a string
        // otherwise.
        String responseBody= httpClient.execute(httppost, responseHandler, new BasicHttpContext());
        return responseBody;


        
    }

    public String uploadContent(String url, byte[] content, String filename, String mimeType) throws Exception{
        HttpPost httppost = new HttpPost(url);

        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("file", new ByteArrayBody(content, mimeType, filename));
        httppost.setEntity(reqEntity);

        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String responseBody= httpClient.execute(httppost, responseHandler, new BasicHttpContext());
        return responseBody;
    }

    /**
     * Sends an empty POST; any query must already be in the URL.
     */
    public String executePost(String url) throws Exception{
    	System.out.println("Executing: " + url);
    	HttpPost httppost = new HttpPost(url);
    	ResponseHandler<String> responseHandler = new BasicResponseHandler();
        String responseBody= httpClient.execute(httppost, responseHandler);
        return responseBody;
    }

    public void disconnect(){
        httpClient.getConnectionManager().shutdown();
    }

    /**
     * Each call replaces the client without shutting down the previous one, so call disconnect()
     * between connections.
     */
    public DefaultHttpClient connect(String username, String password){
        httpClient = new DefaultHttpClient();

        try{
            // AuthScope.ANY offers these credentials to every host and realm the client talks to.
            httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
        }catch(Exception e){
            System.out.println(e.getMessage());
            e.printStackTrace();
        }
        return httpClient;
    }
    
	public void saveBinaryContent(String urlLocation, File target) throws Exception{
    	HttpGet httpget = new HttpGet(urlLocation);
    	// The status code is not checked, so an error page body is written to target as if it were
    	// content.
    	HttpResponse response = httpClient.execute(httpget);
    	HttpEntity entity = response.getEntity();
    	if (entity != null) {
            InputStream instream = entity.getContent();
            OutputStream os = new FileOutputStream(target);
            try{
            	IOUtils.copy(instream, os);    		
            }catch(IOException ex){
	            throw ex;
	        } catch (RuntimeException ex) {
	            // Aborting on a runtime failure releases the connection instead of leaving it
	            // half-read.
	            httpget.abort();
	            throw ex;
	        } finally {
	            IOUtils.closeQuietly(instream);
	            IOUtils.closeQuietly(os);
	        }
    	}
    }
    
    public byte[] getBinaryContent(String url, List<NameValuePair> parameters) throws Exception{
    	HttpPost httppost = new HttpPost(url);
    	
    	if (parameters != null) {
        	httppost.setEntity(new UrlEncodedFormEntity(parameters));
        }
    	
    	// The status is not checked and a missing entity gives a NullPointerException on the next
    	// lines.
    	HttpResponse response = httpClient.execute(httppost);
    	HttpEntity entity = response.getEntity();
    	InputStream is = entity.getContent();
    	byte[] ba = IOUtils.toByteArray(is);
    	IOUtils.closeQuietly(is);
    	return ba;
    }
    
    public byte[] getBinaryContent(String urlLocation) throws Exception{
    	HttpGet httpget = new HttpGet(urlLocation);
    	HttpResponse response = httpClient.execute(httpget);
    	// The entity is consumed before throwing so the connection returns to the pool.
    	if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new Exception("Unable to download file - " + response.getStatusLine().getReasonPhrase());
        }
        HttpEntity entity = response.getEntity();
    	InputStream is = entity.getContent();
    	// The content length can be -1 when unknown, which this overload rejects.
    	byte[] ba = IOUtils.toByteArray(is, entity.getContentLength());
    	IOUtils.closeQuietly(is);
    	return ba;
    }

    public String executePost(String urlLocation, List<NameValuePair> parameters) throws Exception{
    	HttpPost httppost = new HttpPost(urlLocation);
    	
    	if (parameters != null) {
    		httppost.setEntity(new UrlEncodedFormEntity(parameters, HTTP.UTF_8));
    	}

    	HttpContext localContext = new BasicHttpContext();
    	HttpResponse response = httpClient.execute(httppost, localContext);
    
    	HttpEntity entity = response.getEntity();
    	// Without a charset header, EntityUtils falls back to ISO-8859-1, unlike getContent, which
    	// detects encoding from the bytes.
    	String responsebody = EntityUtils.toString(entity);
    	return responsebody;
    }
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
    	
    	byte[] bytes = IOUtils.toByteArray(entity.getContent());
    	
    	// Work out file encoding
    	return EncodingDetector.xmlToString(bytes);    	
    }

}
