/*
 * Turns a repository object's attributes into a Properties set keyed by each mapping's target
 * name. configure adds the repository parameter, and initialize looks that name up as a
 * WindchillRepository. getMappedValues reads from the object itself or, when linking is
 * configured, from the related object the sync cache returns for the link type, so setSyncCache
 * must be called first in that case.
 */
package com.eltetra.css.engine.meta;

import com.eltetra.repo.RepoObject;
import com.eltetra.repo.RepositoryManager;
import com.eltetra.repo.WindchillRepository;

import java.util.Collection;
import java.util.Properties;

import org.w3c.dom.Element;

public class WC2HarpMetadataMapping extends AbstractMetadataMapping {

	protected String repositoryName;
	protected WindchillRepository repository;
	
	public WC2HarpMetadataMapping() {
		
	}
	
	public void configure(Element configEle) throws Exception {
		super.configure(configEle);
		
		this.repositoryName = getParam("repository");
	}

	public void initialize() throws Exception {
		super.initialize();
		
		//  get the repository from the repository manager
		this.repository = (WindchillRepository)RepositoryManager.getRepository(this.repositoryName);
	}
	
	public Collection<Mapping> getMappings() {
		return this.mappings;
	}
	
	public Properties getMappedValues(RepoObject repoObj) throws Exception {
		// first get the correct source object
		RepoObject sourceObj = repoObj;
		if (this.requiresLinkedMetadata()) {
			sourceObj = cache.getRelatedRepoObject(this.sourceLinkType, repoObj);
		}
		
		// then get the value for each of our mappings
		Properties fields = new Properties();
		for (Mapping mapping : this.mappings) {
			String sourceName = mapping.Source;
			String sourceValue = "";
			
			// strip single quotes
			if (sourceName.startsWith("'")) {
				// A source starting with a single quote is a literal: its first and last
				// characters are dropped, so 'Draft' yields Draft with no attribute lookup.
				sourceValue = sourceName.substring(1, sourceName.length() - 1);
			}  else {
				sourceValue = getMappedValue(sourceObj, sourceName);
			}
			
			String harpName = mapping.Target;

			// add the field
			fields.put(harpName, sourceValue);
		}
		
		return fields;
	}
	
	protected String getMappedValue(RepoObject sourceObj, String sourceName) {
		
		return sourceObj.getAttrValue(sourceName);
	}
	
	
}
