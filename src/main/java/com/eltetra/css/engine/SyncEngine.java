/*
 * Runs one named sync task against a DeliveryEngine, and answers sync-status queries for that task
 * from its sync cache. Both paths first call configure, which sets up the RepositoryManager and
 * loads Configuration from the resource and working folders only once per instance. execute
 * registers the engine in a per-thread holder for the length of the run, so code running inside
 * the task can reach it through getCurrentEngine. It then creates the task, initializes it, gives
 * it the delivery engine, runs it and cleans it up, in that order.
 */
package com.eltetra.css.engine;

import com.eltetra.cds.engine.DeliveryEngine;
import com.eltetra.css.engine.task.ITask;
import com.eltetra.repo.RepoObject;
import com.eltetra.repo.RepositoryManager;
import com.eltetra.repo.WindchillRepository;
import com.eltetra.util.StringUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncEngine {

    // =========================================================
    // Fields
    // =========================================================
    private Log logger = LogFactory.getLog(this.getClass());
    private String workingFolder;
    private String resourceFolder;
    private DeliveryEngine cde;
    private String taskName;
    /**
     * Set only after configure succeeds, so later execute or status calls on the same instance
     * skip reloading, while a failed configure is retried next time.
     */
    private boolean isConfigured;
    private ITask task;
    /**
     * Static and per-thread: each thread sees only the engine it is currently executing, and only
     * while execute is running.
     */
    private static ThreadLocal<SyncEngine> curEngine = new ThreadLocal<SyncEngine>();

    // =========================================================
    // Public Methods
    // =========================================================
    public SyncEngine(String taskName, String workingFolder, String resourceFolder) {
        // With no delivery engine, execute always throws, but status queries still work.
        this(taskName, workingFolder, resourceFolder, null);
    }

    public SyncEngine(String taskName, String workingFolder, String resourceFolder, DeliveryEngine cde) {
        this.workingFolder = workingFolder;
        this.cde = cde;
        this.taskName = taskName;
        this.resourceFolder = resourceFolder;
        this.isConfigured = false;
    }

    public String getWorkingFolder() {
        return workingFolder;
    }

    public String getResourceFolder() {
        return resourceFolder;
    }

    /**
     * Executes the task specified by the Sync Engine
     * 
     * @throws Exception
     */
    public void execute() throws Exception {
        // Checked before any configuration or thread-local setup, so a failure here leaves no
        // state behind.
        if (cde == null) {
            throw new Exception("DeliveryEngine is required but not defined.");
        }
        // Set before configure and task creation, so anything they call can already find this
        // engine through getCurrentEngine.
        curEngine.set(this);
        try {
            configure();
            // Replaces any task kept from an earlier call on this instance.
            this.task = EngineFactory.getTask(taskName);
            task.initialize();
            task.setDeliveryEngine(cde);
            task.execute();
            // Not in the finally block, so task cleanup is skipped when initialize or execute
            // throws.
            cleanup();
            logger.info("Completed sync");
        } finally {
            // Cleared even on failure, so the thread holds no reference to this engine afterwards.
            curEngine.remove();
        }
    }

    @Deprecated
    public boolean isInSync(String objid) throws Exception {
        configure();
        this.task = EngineFactory.getTask(taskName);
        logger.info("Getting sync status for " + taskName + "/" + objid);
        // The repository comes from the task's "repository" parameter, and the cast requires that
        // repository to be a WindchillRepository.
        String repoName = this.task.getParameters().getProperty("repository");
        WindchillRepository repository = (WindchillRepository) RepositoryManager.getRepository(repoName);
        RepoObject repoObject = repository.getRepoObjectForObjId(objid);
        // A new cache manager is built and configured on every call before it is queried.
        SyncCacheManager cache = new SyncCacheManager(this.taskName);
        cache.configure();
        boolean isInSync = cache.isInSync(repoObject);
        return isInSync;
    }

    public ETaskStatus getTaskSyncStatus() throws Exception {
        configure();
        this.task = EngineFactory.getTask(taskName);
        logger.info("Getting task status for " + StringUtils.singleQuote(taskName));
        SyncCacheManager cache = new SyncCacheManager(this.taskName);
        cache.configure();
        ETaskStatus status = cache.getTaskSyncStatus();
        return status;
    }

    private void cleanup() throws Exception {
        this.task.cleanup();
    }

    private void configure() throws Exception {
        if (this.isConfigured)
            return;
        RepositoryManager.configure(resourceFolder);
        Configuration.load(workingFolder, resourceFolder);
        this.isConfigured = true;
    }

    /**
     * Returns null on a thread that is not inside execute.
     */
    public static SyncEngine getCurrentEngine() {
        return curEngine.get();
    }

}
