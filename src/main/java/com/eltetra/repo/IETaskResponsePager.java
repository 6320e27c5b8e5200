package com.eltetra.repo;

import com.eltetra.util.DOMUtils;
import com.eltetra.util.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IETaskResponsePager {
	
	/**
	 * This is a mutable static, so changing it affects every pager.
	 */
	public static int MaxPageSize = 1000;
	
	private HttpRequest httpRequest;
	
	private String url;
	
	private List<NameValuePair> parameters;

	protected Log logger = LogFactory.getLog(this.getClass());
	
	public IETaskResponsePager(HttpRequest httpRequest, String urlLocation, List<NameValuePair> parameters) {
		this.httpRequest = httpRequest;
		this.url = urlLocation;
		this.parameters = parameters;
	}
	
	public IETaskResponse execute() throws Exception {
		Document responseDoc = null;
		int pageOffset = 0;
		boolean bDone = false;

		while (!bDone) {
			// re-run the query until a page returns fewer records than the page size.

			// dupe the parameters for this run -- so we don't need to re-add the paging params over and over
			List<NameValuePair> localParams = new ArrayList<NameValuePair>();
			// A fresh list is built for each page so the paging parameters do not pile up in the
			// caller's list.
			localParams.addAll(parameters);
			localParams.add(new BasicNameValuePair("pageCount", String.valueOf(MaxPageSize)));
			localParams.add(new BasicNameValuePair("pageOffset", String.valueOf(pageOffset)));
			
			// execute the post
			String responseBody = httpRequest.executePost(url, localParams);

			// trace the raw response
			logger.trace(responseBody);
			
			// check to see if the response was ok
			IETaskResponse pageResponse = new IETaskResponse(url, responseBody);
			pageResponse.ensureValidResponse(localParams);

			// add all individual items to the original dataset
			if (responseDoc == null) {
				responseDoc = pageResponse.getDocument();
			} else {
				// Only wc:INSTANCE nodes from later pages are kept; everything else in them is
				// dropped.
				appendResponse(responseDoc, pageResponse);
			}

			pageOffset += MaxPageSize;
			// A page of exactly MaxPageSize always causes one more request. For example 2000
			// records take three requests, the last one empty.
			bDone = (pageResponse.getCount() < MaxPageSize);
		}

		String responseStr = DOMUtils.convert(responseDoc);
		// Reparsing gives a fresh instance list covering all the merged pages.
		IETaskResponse response = new IETaskResponse(url, responseStr);
		return response;
	}
	
	/**
	 * Appends the responses.
	 * @param responseDoc
	 * @param pageResponse
	 */
	private void appendResponse(Document responseDoc, IETaskResponse pageResponse) {
		// get the root node
		Node root = responseDoc.getDocumentElement();
		
		// will append all the instance nodes to this one
		NodeList instanceList = pageResponse.getDocument().getElementsByTagName("wc:INSTANCE");
		for(int i = 0; i < instanceList.getLength(); i++) {
			Node instanceNode = instanceList.item(i);
			Node newChild = responseDoc.importNode(instanceNode, true);
			root.appendChild(newChild);
		}
	}
	
	
	

}
