/*
 * Base metadata-mapping component that turns a configuration element into a list of source, target
 * and cascades triples plus optional source-link settings. Subclasses read the mappings list, the
 * cache set through setSyncCache and the link parameters to pull values from repository objects.
 * configure must run before getMappings or getRequiredAttributes, since mappings stays null until
 * then. The component's names come from the parent's name.
 */
package com.eltetra.css.engine.meta;

import com.eltetra.css.engine.AbstractComponent;
import com.eltetra.css.engine.SyncCacheManager;
import com.eltetra.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class AbstractMetadataMapping extends AbstractComponent implements IMetadataMapping {

	public static final String CONFIGURATION_DEF_NAME = "MetadataMappingDef";
	
	protected ArrayList<Mapping> mappings;
	
	protected SyncCacheManager cache;
	
	protected String sourceLinkType;
	protected String sourceLinkDir;
	
	public AbstractMetadataMapping() {
		
	}
	
	public String getTaskName() {
		return parent.getName();
	}
	
	public String getComponentDescription() {
		return getTaskName() + " Metadata Mapping";
	}
	
	public String getName() {
		// For a parent named Export this yields ExportMetadataMapping, while the description gives
		// Export Metadata Mapping.
		return getTaskName() + "MetadataMapping";
	}

	public String getComponentDefName() {
		return CONFIGURATION_DEF_NAME;
	}
	
	public void configure(Element configEle) throws Exception {
		super.configure(configEle);
		
		// read our mappings
		mappings = new ArrayList<Mapping>();
		
		// getElementsByTagName matches descendants at any depth, not only direct children, so
		// nested Mapping elements are read too, in document order.
		NodeList mappingNodes = configEle.getElementsByTagName("Mapping");
		for (int i = 0; i < mappingNodes.getLength(); i++) {
			Element mappingEle = (Element)mappingNodes.item(i);
			String source = mappingEle.getAttribute("source");
			String target = mappingEle.getAttribute("target");
			// The DOM returns an empty string for an absent attribute, so a Mapping without
			// cascades gets an empty Cascades rather than null.
			String cascades = mappingEle.getAttribute("cascades");
			
			Mapping mapping = new Mapping();
			mapping.Source = source;
			mapping.Target = target;
			mapping.Cascades = cascades;
			
			this.mappings.add(mapping);
		}
		
		// see if we need a sourceLink
		this.sourceLinkType = getParam("sourceLinkType", "");
		// Both settings default to empty, which keeps linking off unless the configuration
		// supplies both.
		this.sourceLinkDir = getParam("sourceLinkDir", "");
	}
	
	public void execute() throws Exception {
		
	}
	
	public void setSyncCache(SyncCacheManager cache) {
		this.cache = cache;
	}
	
	public void collectResults() throws Exception {
		
	}
	
	public Collection<Mapping> getMappings() {
		return this.mappings;
	}

	/**
	 * Source names come back in mapping order with duplicates kept, and quoted literal sources are
	 * included as written.
	 */
	public Collection<String> getRequiredAttributes( ) {
		ArrayList<String> sourceAttrs = new ArrayList<String>();
		
		for (Mapping mapping : this.mappings) {
			sourceAttrs.add(mapping.Source);
		}
		
		return sourceAttrs;
	}
	
	public boolean requiresLinkedMetadata() {
		// Linking counts as required only when neither setting is empty by StringUtils.isEmpty, so
		// setting just one leaves it off.
		return !StringUtils.isEmpty(this.sourceLinkType) && !StringUtils.isEmpty(this.sourceLinkDir);
	}

	public String getSourceLinkType() {
		return this.sourceLinkType;
	}
	
	public String getSourceLinkDir() {
		return this.sourceLinkDir;
	}
}
