package com.eltetra.css.engine.filter;

import com.eltetra.css.engine.IComponent;
import com.eltetra.css.engine.SyncCacheManager;

import java.util.Collection;

/**
 * Interface for Filter components. A filter is reusable task component that
 * identifies RepoObjects that should be synced. A filter can be dependent on
 * the results from other filters.
 * 
 */
public interface IFilter extends IComponent {

    /**
     * Set the sync cache manager
     * 
     * @param cache
     */
    void setSyncCache(SyncCacheManager cache);

    /**
     * Adds additional metadata attributes to the required attributes of the
     * RepoObject.
     * 
     * @param attrs
     */
    void addRequiredAttributes(Collection<String> attrs);

    /**
     * Sets the filter's Source Link Type. This method should be called before
     * execute.
     * 
     * @param sourceLinkType
     */
    void setSourceLinkType(String sourceLinkType);

    /**
     * Sets the filter's Source Link Direction. This method should be called
     * before execute.
     * 
     * @param sourceLinkDir
     */
    void setSourceLinkDir(String sourceLinkDir);

}
