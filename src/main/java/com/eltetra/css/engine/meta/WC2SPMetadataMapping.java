/*
 * Builds one SPField per mapping from a repository object's attributes, read from the object
 * itself or from the related object the sync cache returns when linking is configured. configure
 * reads the repository parameter and initialize looks it up as a WindchillRepository. Each target
 * must hold three parts separated by ~: the first two go to the SPField constructor with the
 * attribute value, and the third is parsed as an EFieldType.
 */
package com.eltetra.css.engine.meta;

import com.eltetra.repo.RepoObject;
import com.eltetra.repo.RepositoryManager;
import com.eltetra.repo.WindchillRepository;
import com.eltetra.repo.sp.EFieldType;
import com.eltetra.repo.sp.SPField;
import com.eltetra.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;

public class WC2SPMetadataMapping extends AbstractMetadataMapping {

	protected String repositoryName;
	protected WindchillRepository repository;
	
	public WC2SPMetadataMapping() {
		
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
	
	public Collection<SPField> getMappedValues(RepoObject repoObj) throws Exception {
		// first get the correct source object
		RepoObject sourceObj = repoObj;
		if (this.requiresLinkedMetadata()) {
			sourceObj = cache.getRelatedRepoObject(this.sourceLinkType, repoObj);
		}
		
		// then get the value for each of our mappings
		ArrayList<SPField> fields = new ArrayList<SPField>();
		for (Mapping mapping : this.mappings) {
			String sourceName = mapping.Source;
			// Unlike the Harp mapping, a quoted source gets no literal handling and is looked up
			// as an attribute name.
			String sourceValue = getMappedValue(sourceObj, sourceName);
			
			String targetField = mapping.Target;
			
			// A target a~b~c splits into a, b and c; String.split drops trailing empty parts, so
			// a~b~ gives two parts and fails the check.
			String[] parts = targetField.split("~");
			if (parts.length != 3) {
				String msg = "Invalid target metatdata value " + StringUtils.singleQuote(mapping.Target);
				// One bad target aborts the whole call, so no partial list is returned.
				throw new Exception(msg);
			}
			
			EFieldType type = EFieldType.fromString(parts[2]);
			
			SPField field = new SPField(parts[0], parts[1], sourceValue, type);
			
			fields.add(field);
		}
		
		return fields;
	}
	
	protected String getMappedValue(RepoObject sourceObj, String sourceName) {
		
		return sourceObj.getAttrValue(sourceName);
	}
	
}
