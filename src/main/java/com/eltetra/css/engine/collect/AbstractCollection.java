/*
 * A collection component whose filters come from configuration under the collection's name. Cache,
 * attribute and link settings are passed on to every filter, and each filter is initialized and
 * run in turn. Results are not kept here: filters write into the shared SyncCacheManager, and
 * getResultSet reads everything back from it. configure must run first, since it creates the
 * filter list that every other method loops over.
 */
package com.eltetra.css.engine.collect;

import com.eltetra.css.engine.AbstractComponent;
import com.eltetra.css.engine.Configuration;
import com.eltetra.css.engine.EngineFactory;
import com.eltetra.css.engine.SyncCacheManager;
import com.eltetra.css.engine.filter.IFilter;
import com.eltetra.repo.RepoObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An Abstract implementation for collections that aggregate the results of
 * their filters.
 */
public abstract class AbstractCollection extends AbstractComponent implements ICollection {

    /**
     * Null until configure runs.
     */
    public ArrayList<IFilter> filters;

    protected SyncCacheManager cache;

    /**
     * Returns all RepoObjects held in the sync cache.
     */
    @Override
    public Collection<RepoObject> getResultSet() throws Exception {
        // Returns every object in the cache, not only those added by this collection's filters.
        // setSyncCache must have been called first.
        return this.cache.getAllRepoObjects();
    }

    @Override
    public void configure() throws Exception {
        super.configure();

        // Rebuilt on each configure, so a second call replaces the earlier filters.
        filters = new ArrayList<IFilter>();
        Collection<String> filterNames = Configuration.getCollectionFilterNames(name);
        for (String filterName : filterNames) {
            // Each filter gets this collection as its parent, which AbstractFilter.getTaskName
            // relies on.
            IFilter filter = EngineFactory.getFilter(filterName, this);
            filters.add(filter);
        }
    }

    @Override
    public void initialize() throws Exception {
        super.initialize();
        for (IFilter filter : filters) {
            filter.initialize();
        }
    }

    @Override
    public void execute() throws Exception {
        taskLogger.info("Collecting Objects");
        // Filters run one after another in configured order, so a later filter can see results
        // that earlier ones put in the cache.
        for (IFilter filter : filters) {
            filter.execute();
        }
    }

    @Override
    public String getTaskName() {
        return parent.getName();
    }

    @Override
    public String getComponentDescription() {
        return name + " Collection";
    }

    @Override
    public String getComponentDefName() {
        return "CollectionDef";
    }

    @Override
    public void setSyncCache(SyncCacheManager cache) {
        this.cache = cache;
        // All filters share the one cache instance.
        for (IFilter filter : filters) {
            filter.setSyncCache(cache);
        }
    }

    @Override
    public void addRequiredAttributes(Collection<String> attrs) {
        for (IFilter filter : filters) {
            filter.addRequiredAttributes(attrs);
        }
    }

    @Override
    public void setSourceLinkType(String sourceLinkType) {
        for (IFilter filter : filters) {
            filter.setSourceLinkType(sourceLinkType);
        }
    }

    @Override
    public void setSourceLinkDir(String sourceLinkDir) {
        for (IFilter filter : filters) {
            filter.setSourceLinkDir(sourceLinkDir);
        }
    }
}
