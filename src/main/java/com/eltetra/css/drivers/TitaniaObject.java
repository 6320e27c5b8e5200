/*
 * Wraps one search-result JSON object. It copies itemKey, projectKey and contextKey at
 * construction and keeps the whole object for later lookups of top-level properties and "_md"
 * metadata fields.
 */
package com.eltetra.css.drivers;

import org.json.JSONArray;
import org.json.JSONObject;

public class TitaniaObject{
	private String itemKey;
	private String projectKey;
	private String contextKey;
	private JSONObject curResult;
	/**
	 * Throws if any of the three keys is missing; each construction prints the keys to standard
	 * output.
	 */
	public TitaniaObject(JSONObject cResult){
		this.itemKey = cResult.getString("itemKey");
    	this.projectKey = cResult.getString("projectKey");
    	this.contextKey = cResult.getString("contextKey");
    	this.curResult = cResult;
		System.out.println("Titania Object Loaded:{itemKey:" + this.itemKey + ",projectKey:" + this.projectKey + ",contextKey:" + this.contextKey + "}");
	}
    
    public String getPropertyVal(String propertyName){
    	return this.curResult.getString(propertyName);
    }
    
    /**
     * Reads fieldName plus "_md" under "metadata", so "path" reads metadata.path_md. A one-element
     * array yields its element, and any other length throws.
     */
    public String getMetadataString(String fieldName) throws Exception{
    	try{
    		return this.curResult.getJSONObject("metadata").getString(fieldName + "_md");
    	}catch(Exception e){
    		// The value may come back as a single-element array
    		JSONArray arr = this.curResult.getJSONObject("metadata").getJSONArray(fieldName + "_md");
    		if(arr.length() == 1){
    			return arr.getString(0);
    		}
    		throw new Exception("Invalid values returned from server for(" + this.itemKey + ")...");
    	}
    }
    
    public String getProjectKey(){
    	return this.projectKey;
    }
    
    public String getItemKey(){
    	return this.itemKey;
    }
}
