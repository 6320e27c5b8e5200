package com.eltetra.css.engine.collect;

import com.eltetra.css.engine.IComponent;
import com.eltetra.css.engine.SyncCacheManager;
import com.eltetra.repo.RepoObject;

import java.util.Collection;

/**
 * Interface for Collection components. A collection component will return a
 * result set of RepoObjects.
 * 
 */
public interface ICollection extends IComponent {

    /**
     * Returns the set of RepoObjects identified by this collection.
     * 
     * @return zero or more RepoObject instances
     * @throws Exception fault calling external API.
     */
    Collection<RepoObject> getResultSet() throws Exception;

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
