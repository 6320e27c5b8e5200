/*
 * Selects repository objects for export by running where-clause searches against a Windchill
 * repository and collecting the hits as filter results. The calls must run in the order configure,
 * initialize, execute. configure reads the parameters. initialize resolves the repository and adds
 * the includeMetadata names to the required attributes. execute resolves the container id into
 * containerRef, which every later query reads, and then calls query. processFolder then builds the
 * where clause and runs an optional linked search and the base search. When syncSubfolders is
 * "true" it repeats for each subfolder of a non-empty folder.
 */
package com.eltetra.css.engine.filter.wc;

import com.eltetra.cds.engine.filters.CommandLineWhereClause;
import com.eltetra.css.engine.filter.AbstractFilter;
import com.eltetra.repo.IETaskResponse;
import com.eltetra.repo.RepoObject;
import com.eltetra.repo.RepositoryManager;
import com.eltetra.repo.TDRepository;
import com.eltetra.repo.WindchillRepository;
import com.eltetra.reporting.ReportGenerator;
import com.eltetra.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * A filter that queries Windchill for objects
 */
public class QueryFilter extends AbstractFilter {
	
	protected String objectType;
	protected String containerType;
	protected String containerName;
	protected String containerRef;		
	protected String folder;				
	protected String criteria;
	protected String repositoryName;
	protected String includeMetadata;
	protected String syncSubfolders;
	protected String stateFilter;
	protected String exclusionClasses;
	
	protected WindchillRepository repository;
	

	public void configure() throws Exception {
				
		super.configure();
            
		objectType = getParam("objectType","WCTYPE|wt.epm.EPMDocument");
        containerType = getParam("containerType","wt.inf.library.WTLibrary");
        containerName = getParam("containerName");
        folder = getParam("folder");       
        criteria = getParam("criteria");  
        // The repository name is the only required parameter. initialize uses it to look up the
        // WindchillRepository that every search goes through.
        repositoryName = getRequiredParam("repository");
        includeMetadata = getParam("includeMetadata");
        syncSubfolders = getParam("syncSubfolders");
        stateFilter = getParam("state");
        exclusionClasses = getParam("exclusionClasses");
        
    // execute looks the container id up by both name and type, so a name given without a type is
    // rejected here before any query runs.
    if (!StringUtils.isEmpty(containerName) && StringUtils.isEmpty(containerType))
      throw new Exception("containerType must be valued if containerName is valued");
    
	}

	public void initialize() throws Exception {
		super.initialize();
		// The cast assumes the repository registered under this name is a WindchillRepository; any
		// other kind fails here with a ClassCastException.
		repository = (WindchillRepository) RepositoryManager.getRepository(repositoryName);
		
		String titaniaRepository = getParam("titaniaRepository");
		String downloadReferences = getParam("downloadReferences","true");
		String resolveIfNotInTitania = getParam("resolveIfNotInTitania","false");
		 
		TDRepository repository;
		if (downloadReferences.equals("false") && resolveIfNotInTitania.equals("true")) {
			repository = (TDRepository) RepositoryManager.getRepository(titaniaRepository);
		}
		
		   // add required metadata for the metadata definitions in this task
        if (!StringUtils.isEmpty(includeMetadata)) {
          // Each comma-separated name, trimmed, becomes a required attribute fetched with every
          // search.
          String[] names = includeMetadata.split(",");
          for (String metadataName : names) {
            requiredAttrs.add(metadataName.trim());
          }         
        }
		
	}

	public void execute() throws Exception {
    // *************************************************************************************
    // Get the container object id
    // *************************************************************************************		
    if (!StringUtils.isEmpty(containerName))
    	containerRef = repository.getObjectId(containerName, containerType);
		
	query();
	
	}
	
	
	 /**
	  * Builds the base clause as parenthesised terms joined by "&": checked-in state, then parent
	  * folder if a folder is given, then container if containerRef is set, then the raw criteria
	  * text. For example, with criteria "name='A'" and no folder or container, this gives the
	  * checked-in term followed by "&(name='A')". The criteria string is inserted unchanged, so it
	  * must already be valid where-clause syntax.
	  */
	 protected String getBasicWhereClause(String curFolder) throws Exception {
		 StringBuffer where = new StringBuffer();
		// do not query versions that are checked out
	    where.append("(checkoutInfo.state=" + StringUtils.singleQuote("c/i") + ")");
	      
	       if (!StringUtils.isEmpty(curFolder)) {
	    	   
	    	  	// Folders are looked up under "/Default" inside containerRef, so the container
	    	  	// must already be resolved by execute.
	    	  	String sFolderPath = combinePaths("/Default",curFolder);
			    String folderObid = repository.executeGetFolder(sFolderPath, containerRef);
					
			   where.append("&(folderingInfo.parentFolder=" + StringUtils.singleQuote(folderObid) + ")");		      
	      }    
	      
	      if(containerRef != null && !containerRef.isEmpty())
	      where.append("&(containerReference='" + containerRef + "')");
	      
	      if (!StringUtils.isEmpty(criteria))
     		where.append("&(" + criteria + ")");

	      return where.toString();
      
	}
	/**
	 * A null or empty folder leaves the clause without a folder term and stops any subfolder
	 * recursion in processFolder.
	 */
	protected void query() throws Exception {    

      // *************************************************************************************
      // Get Documents
      // ************************************************************************************* 
      processFolder(folder);     
    } 
    
    private void processFolder(String curFolder) throws Exception{
    	
    	String where;
    	where = getBasicWhereClause(curFolder);
            
      // command line where condition
      String clWhere = CommandLineWhereClause.getInstance().whereClause;
      // The command-line clause is ANDed with the whole base clause, and each side gets its own
      // parentheses.
      if (clWhere != null && !clWhere.isEmpty())  {
      	where = "(" + where + ")&("+CommandLineWhereClause.getInstance().whereClause+")";    
      }
      
      if (stateFilter != null && !stateFilter.isEmpty())  {
        	// The configured state text is turned into a clause by
        	// WindchillRepository.getStateFilter and appended exactly as returned.
        	String finalStateFilter = WindchillRepository.getStateFilter(stateFilter);      	 
        	where = "(" + where + ")&" + finalStateFilter;  
        	logger.debug("State Filter - " + finalStateFilter);
       }
      
       logger.debug("Where Clause - " + where);
      
      Collection<String> attrsCol = getRequiredAttributes();
      // The list holds the RepoObject default attributes followed by the includeMetadata names
      // added in initialize.
      String[] attrs = attrsCol.toArray(new String[attrsCol.size()]);
      IETaskResponse response = null;
      
      // Linked metadata is searched in addition to, not instead of, the base search below; an
      // empty linked search adds nothing, and the base search and the subfolders still run.
      if(this.requiresLinkedMetadata()) {
    	  // The linked search returns named collections. In each, the "search" and "content"
    	  // entries line up by index, and the "links" entry is handed on to appendLinkResults.
    	  response = repository.executeLinkedSearch(objectType, where, attrs, containerRef, null,
                  null, null, null, this.sourceLinkType, this.sourceLinkDir);
    	  
    	  IETaskResponse searchResponse = response.getCollection("search");
    	  if (searchResponse.getCount()!=0) {
    	  IETaskResponse contentResponse = response.getCollection("content");
    	  addResults(searchResponse, contentResponse);
    	  
    	  IETaskResponse linksResponse = response.getCollection("links");
    	  
    	 appendLinkResults(linksResponse, repository);
    	  }
      } 
      
       response = repository.executeBaseSearch(objectType, where, attrs, null,
              null, null, null, 1);
      
       logger.debug(response.getCount() + " objects returned by " + getName() + " filter");
      
       // This report line is written once per folder visited, so a recursive walk produces several
       // counts.
       ReportGenerator.INSTANCE.writeInfoDiv(response.getCount() + " files identified for export.");
      
      addResults(response, repository, stateFilter);
      
     // Recursion needs a non-empty curFolder and syncSubfolders equal to "true", ignoring case.
     // Each subfolder name is appended with "/", so "Parts" with subfolder "Bolts" recurses on
     // "Parts/Bolts". Each level is resolved again under "/Default".
     if (curFolder != null && !curFolder.isEmpty()) {
    	   
    	   String sFolderPath = combinePaths("/Default",curFolder);
		    if(syncSubfolders != null && syncSubfolders.equalsIgnoreCase("true")) {
					
				String[] subFolders = repository.executeGetSubFolders(sFolderPath, containerRef);
				for (int i = 0; i < subFolders.length; i++) {
			      	processFolder(curFolder + "/" +subFolders[i]);				
				}	
		  }   
     }  
   }  
    
    /**
     * Removes at most one trailing slash from path1 and one leading slash from path2, then joins
     * them with a single slash. For example, ("/Default", "/Parts") and ("/Default/", "Parts")
     * both give "/Default/Parts", while ("/Default", "//Parts") gives "/Default//Parts". A null
     * argument throws IllegalArgumentException.
     */
    public static String combinePaths(String path1, String path2) {
        if (path1 == null || path2 == null) {
            throw new IllegalArgumentException("Paths cannot be null");
        }
        
        // Remove trailing slash from path1
        if (path1.endsWith("/")) {
            path1 = path1.substring(0, path1.length() - 1);
        }
        
        // Remove leading slash from path2
        if (path2.startsWith("/")) {
            path2 = path2.substring(1);
        }
            
        // Append path2 to path1
        return path1 + "/" + path2;
    }

    
    /**
     * Pairs search row i with content row i, so the content collection must hold at least as many
     * instances as the search collection. Each object gets its container name and the content
     * row's fileName before it is added.
     */
    protected void addResults(
            IETaskResponse searchResponse, IETaskResponse contentResponse)
            throws Exception {    
        
      logger.trace("Results:" + contentResponse.getCount());
      for (int i = 0; i < searchResponse.getCount(); i++) {
        RepoObject obj = RepoObject.getInstance(searchResponse,i,repository);
        obj.setContainerName(repository);
        Element instanceNode = contentResponse.getInstanceNode(i);
        String fileName = contentResponse.getAttrValue("fileName", instanceNode);
        obj.addAttribute("fileName", fileName);
        addResult(obj);
      }
    }

    protected void addResult(RepoObject repoObj) throws Exception {
      super.addResult(repoObj);
      logger.debug("Adding " + repoObj);
    }

    /**
     * Builds a new list on every call, with the RepoObject defaults first and then the configured
     * names. Duplicates are kept.
     */
    @Override
    public Collection<String> getRequiredAttributes() {
      ArrayList<String> attrs = new ArrayList<String>();
      attrs.addAll(Arrays.asList(RepoObject.IETaskRequiredAttributes));
      attrs.addAll(requiredAttrs);
      return attrs;
    }

	
}
