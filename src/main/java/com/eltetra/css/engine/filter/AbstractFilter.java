/*
 * Gives filters shared result handling on top of a SyncCacheManager. Results are keyed by master
 * reference, so adding an object that is already present replaces it. Link query results are
 * stored as related objects under the source link type, keyed by the id of their source object.
 * requiredAttrs is created in initialize, so addRequiredAttributes only works after initialize;
 * link settings must be set before execute.
 */
package com.eltetra.css.engine.filter;

import com.eltetra.css.engine.AbstractComponent;
import com.eltetra.css.engine.SyncCacheManager;
import com.eltetra.css.engine.collect.AbstractCollection;
import com.eltetra.repo.IETaskResponse;
import com.eltetra.repo.RepoObject;
import com.eltetra.repo.WindchillRepository;
import com.eltetra.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Element;

/**
 * An AbstractFilter provides base functionality required by filters
 * implementations.
 */
public abstract class AbstractFilter extends AbstractComponent implements IFilter {

    // =========================================================
    // Fields
    // =========================================================
    protected String collectionName;
    protected SyncCacheManager cache;
    /**
     * Null until initialize runs.
     */
    protected Collection<String> requiredAttrs;
    protected String sourceLinkType;
    protected String sourceLinkDir;

    // =========================================================
    // Helper Methods
    // =========================================================
    protected void addResult(RepoObject repoObj) throws Exception {
        // Removing first keeps at most one entry per master reference, and the newest object wins.
        if (hasResult(repoObj)) {
            removeResult(repoObj);
        }

        this.cache.addRepoObject(repoObj);
    }

    protected void removeResult(RepoObject repoObj) throws Exception {
        this.cache.deleteRepoObject(repoObj.getMasterReference());
    }

    protected boolean hasResult(RepoObject repoObj) throws Exception {
        return hasResult(repoObj.getMasterReference());
    }

    protected boolean hasResult(String masterRef) throws Exception {
        return this.cache.repoObjectExists(masterRef);
    }

    protected RepoObject getResult(String masterRef) throws Exception {
        return this.cache.getRepoObject(masterRef);
    }

    /**
     * Helper Method to add a set of results. All the results to a single value
     * for the state.
     * 
     * @param response
     * @param repo
     * @param stateFilter
     * @throws Exception
     */
    protected void addResults(IETaskResponse response, WindchillRepository repo, String stateFilter) throws Exception {
        // Indices run from 0 to count minus 1, and every object gets the same state. A response
        // with 3 instances adds 3 entries, each with state equal to stateFilter.
        for (int i = 0; i < response.getCount(); i++) {
            RepoObject obj = RepoObject.getInstance(response, i, repo);
            obj.state = stateFilter;
            addResult(obj);
        }
    }

    @Override
    public String getTaskName() {
        // The cast requires the parent to be an AbstractCollection, which holds when the filter
        // was created by AbstractCollection.configure.
        return ((AbstractCollection) parent).getTaskName();
    }

    @Override
    public void execute() throws Exception {
        // The base version only logs; subclasses run the actual query.
        taskLogger.info("Executing Filter " + this.getName());
    }

    @Override
    public String getComponentDescription() {
        return this.name + " Filter";
    }

    @Override
    public String getComponentDefName() {
        return "FilterDef";
    }

    @Override
    public void setSyncCache(SyncCacheManager cache) {
        this.cache = cache;
    }

    @Override
    public void addRequiredAttributes(Collection<String> attrs) {
        // Kept in a list, so duplicate attribute names are not merged.
        requiredAttrs.addAll(attrs);
    }

    @Override
    public void initialize() throws Exception {
        super.initialize();
        // Recreated on every initialize, dropping attributes added before.
        requiredAttrs = new ArrayList<String>();
    }

    @Override
    public void setSourceLinkType(String sourceLinkType) {
        this.sourceLinkType = sourceLinkType;
    }

    @Override
    public void setSourceLinkDir(String sourceLinkDir) {
        this.sourceLinkDir = sourceLinkDir;
    }

    /**
     * Returns true, when the sync source and link direction are properly
     * defined to query for links.
     * 
     * @return true when link metadata is available, otherwise false.
     */
    protected boolean requiresLinkedMetadata() {

        // Link queries need both the link type and the direction; if either is empty, no link
        // metadata is fetched.
        if (StringUtils.isEmpty(this.sourceLinkType) || StringUtils.isEmpty(this.sourceLinkDir)) {
            return false;
        }

        return true;
    }

    protected void appendLinkResults(IETaskResponse response, WindchillRepository repo) throws Exception {

        logger.trace("Link Results:" + response.getCount());
        for (int i = 0; i < response.getCount(); i++) {
            Element instance = response.getInstanceNode(i);

            // Get Related Instance
            String sourceObid = response.getAttrValue("wt.representation.PublishedContentLink.publishedContentHolder",
                    instance);

            RepoObject relatedRepoObject = RepoObject.getInstance(response, i, repo);
            // Related objects are grouped by sourceLinkType, so this depends on setSourceLinkType
            // having been called.
            this.cache.addRelatedRepoObject(sourceLinkType, sourceObid, relatedRepoObject);

        }
    }
}
