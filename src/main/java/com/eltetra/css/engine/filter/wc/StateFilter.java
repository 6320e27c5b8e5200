package com.eltetra.css.engine.filter.wc;

import com.eltetra.cds.engine.filters.CommandLineWhereClause;
import com.eltetra.repo.IETaskResponse;
import com.eltetra.repo.RepoObject;
import com.eltetra.util.IOUtils;
import com.eltetra.util.StringUtils;

import java.util.Collection;

/**
 * A filter that allows objects in the specified state to pass
 * 
 * <pre>
 * Parameters:
 * state - comma separated states on which to filter objects (required)
 * excludeIfLaterRevision - [true|false] if true, will reject if there is a later revision
 * criteria - Additional where clause criteria to limit the object selection
 * includeMetadata - Comma separated metadata to retrieve with the query
 * syncSubfolders - true - to process subfolders as well 
 * </pre>
 */
public class StateFilter extends QueryFilter {
	
  /**
   * Comma-separated states from the required "state" parameter, matched as alternatives.
   */
  private String state;
  private boolean excludeIfLaterRevision;
  
  public void configure() throws Exception {
    
    super.configure();
    state = getRequiredParam("state");
    excludeIfLaterRevision = getParam("excludeIfLaterRevision", false);
    		
  }
  
  /**
   * Private, so this replaces rather than overrides QueryFilter.processFolder; query() below is
   * the override that calls it.
   */
  private void processFolder(String curFolder) throws Exception{
      // *************************************************************************************
      // Get Documents
      // *************************************************************************************
      StringBuffer where = new StringBuffer();
      
      where.append("(");
      where.append(this.getBasicWhereClause(curFolder));
            
      String[] states = state.split(",");
      
      String stateWhere = "";
      
      // For example state "INWORK,RELEASED" gives (state.state='INWORK')|(state.state='RELEASED').
      int counter=0;
      for (String curState : states)     	 
       {
    	  if (counter>0) stateWhere += "|"; 
		stateWhere +=  "(state.state=" + StringUtils.singleQuote(curState) + ")"; 
		counter++;
        }   
      
      where.append("&(" + stateWhere + ")");
      
      where.append(")");
      
      // command line where condition
      String clWhere = CommandLineWhereClause.getInstance().whereClause;
      
      // The command line clause is joined after the whole parenthesised basic-plus-state clause.
      if (clWhere != null && !clWhere.isEmpty())  {
      	where.append("&("+CommandLineWhereClause.getInstance().whereClause+")");
      }
             
      
      logger.debug("Where Clause - " + where);
      
      Collection<String> attrsCol = getRequiredAttributes();
      String[] attrs = attrsCol.toArray(new String[attrsCol.size()]);
      
      IETaskResponse response = null;
      // As in QueryFilter, an empty linked search adds nothing; the base search and the subfolder
      // walk still run.
      if(this.requiresLinkedMetadata()) {
    	  response = repository.executeLinkedSearch(objectType, where.toString(), attrs, containerRef, null,
                  null, null, null, this.sourceLinkType, this.sourceLinkDir);
    	  
    	  IETaskResponse searchResponse = response.getCollection("search");
    	  if (searchResponse.getCount()!=0) {
    	  IETaskResponse contentResponse = response.getCollection("content");
    	  addResults(searchResponse, contentResponse);    	 
    	  
    	  IETaskResponse linksResponse = response.getCollection("links");
    	 
    	  appendLinkResults(linksResponse, repository);
    	  }
      } 

     response = repository.executeBaseSearch(objectType, where.toString(), attrs, null,
    		  null, null, null, 1);
         
     logger.debug(response.getCount() + " objects returned by " + getName() + " filter");     
       
     addResults(response, repository, state);
      
      if(syncSubfolders != null && syncSubfolders.equalsIgnoreCase("true")) {
      //adding a folder option to process in a sub folders too
    	 	
    	String sFolderPath;
    	
		// With no folder configured the walk starts at "/Default"; recursion then passes non-null
		// curFolder paths ("/Sub", "/Sub/Sub2").
		if (curFolder == null) {
			sFolderPath = "/Default";
		} else {
			sFolderPath = IOUtils.appendToURL("/Default", curFolder);
		}
      
	  	  //subfolders check
	      String[] subFolders = repository.executeGetSubFolders(sFolderPath, containerRef);
	      for (int i = 0; i < subFolders.length; i++) {      	
		      	processFolder((curFolder == null ? "" : curFolder) + "/" +subFolders[i]);
	     }
    }
      
  }
  
  protected void query() throws Exception {
    
	  processFolder(folder);   

  }
  
  /**
   * With excludeIfLaterRevision set, an object is compared against the result already held for
   * its master: a later revision replaces the earlier one, an earlier or the same one is left out,
   * and an object with no held result is added.
   */
  protected void addResult(RepoObject repoObj) throws Exception { 
    if (excludeIfLaterRevision) {      
      if (hasResult(repoObj)) {  
    	logger.debug("Testing for exclusion of " + repoObj);
        RepoObject prevObj = getResult(repoObj.getMasterReference());
        // The longer revision is the later one ("AA" after "Z", "10" after "9"); same lengths
        // compare as strings.
        String rev = repoObj.getRevision(), prevRev = prevObj.getRevision();
        if ((rev.length() != prevRev.length() ? rev.length() - prevRev.length() : rev.compareTo(prevRev)) > 0) {
        	removeResult(prevObj);
        	logger.debug("Removing " + prevObj);        
        } else {
        	return;
        }
      }
    }
    super.addResult(repoObj);
    logger.debug("Adding " + repoObj);
  }

}
