/*
 * Contract for components that expose configured mappings, take a sync cache, collect results, and
 * report whether values come from a linked object named by a link type and directory.
 */
package com.eltetra.css.engine.meta;

import com.eltetra.css.engine.IComponent;
import com.eltetra.css.engine.SyncCacheManager;

import java.util.Collection;

public interface IMetadataMapping extends IComponent  {

	Collection<Mapping> getMappings();
	
	void setSyncCache(SyncCacheManager cache);
	
	void collectResults() throws Exception;
	
	boolean requiresLinkedMetadata();
	String getSourceLinkType();
	String getSourceLinkDir();
}
