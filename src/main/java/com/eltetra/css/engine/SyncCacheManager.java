/*
 * Keeps a per-task sync cache in an embedded HSQLDB file database. It records each synchronised
 * object's status, repository timestamp and local file name, along with dependency links and
 * serialized repository objects. Callers build it with a task name, then call configure to open
 * the connection and create the schema and task row if they are missing. After that, initialize
 * resets state before objects are evaluated with analyze and read back by status. One shared
 * connection runs in auto-commit, except inside the two setup transactions, which turn it off and
 * restore it in finally. Rows are keyed by master reference, and their status moves from
 * PENDING_EVAL (after a reset) to PENDING_ADD (first insert) or PENDING_UPDATE, then to
 * SYNC_COMPLETE.
 */
package com.eltetra.css.engine;

import static com.eltetra.util.StringUtils.singleQuote;

import com.eltetra.css.engine.util.LoggerUtils;
import com.eltetra.repo.RepoObject;
import com.eltetra.util.SQLUtils;
import com.eltetra.util.StringUtils;
import com.eltetra.util.WCUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.http.impl.cookie.DateUtils;

public class SyncCacheManager {
	
	/**
	 * Sub-folder of the working folder that holds one database folder per task.
	 */
	private static final String CACHE_FOLDER = ".cache";
	
	private String taskName;
	private Log logger;
	/**
	 * Null until configure opens it, so every method that touches the database must run after
	 * configure and before cleanup.
	 */
	private Connection conn;
	private String workingFolder;
	
	private SyncCacheManager() { }
	
	/**
	 * The working folder is read once, here; configure rejects an empty value rather than opening
	 * a database in an unexpected place.
	 */
	public SyncCacheManager(String taskName) {
		this.taskName = taskName;
		this.workingFolder = Configuration.getWorkingFolder();
		this.logger = LoggerUtils.getLogger(taskName, getClass());
	}
	
	/**
	 * Without force, only the previous task status is logged, for example a run left at
	 * INITIALIZING. With force, DependentObjects and SyncObjects are emptied first, in auto-commit
	 * outside the reset transaction. Either way the reset transaction runs afterwards, so
	 * configure must already have been called.
	 */
	public void initialize(boolean forceInit) throws Exception {
		if (!forceInit) {
			ETaskStatus taskStatus = this.getTaskSyncStatus();
			logger.info("Previous task sync status: " + taskStatus.getText());
		}
		else {
			logger.info("Force initialization.");
			deleteAllDependentObject();
			deleteAllSyncObject();
		}
		logger.info("Initialzing new sync.");
		initializeTaskTransaction();
	}	

	/**
	 * Runs the reset as one unit: marks the task INITIALIZING, moves every cached object to
	 * PENDING_EVAL, and empties RepoObjects and RelatedRepoObjects. Any failure rolls all of it
	 * back and rethrows. The finally block restores auto-commit, because the other methods in this
	 * class issue no commit of their own.
	 */
	private void initializeTaskTransaction() throws Exception {
		conn.setAutoCommit(false);
		try {
			this.setTaskStatus(ETaskStatus.INITIALIZING);
			setAllToPendingEval();
			deleteAllRepoObject();
			deleteAllRelatedRepoObject();
			
			conn.commit();
		}
		catch (Exception e) {
			conn.rollback();
			throw e;
		}
		finally {
			conn.setAutoCommit(true);
		}	
	}
	
	
	
	/**
	 * For working folder /w and task T, the database files live at /w/.cache/T/T_db. The
	 * connection uses user SA with an empty password.
	 */
	public void configure() throws Exception {
		if (StringUtils.isEmpty(workingFolder)) {
			throw new Exception("Working folder has not be set");
		}
		File dbFile = getDatabaseFile();
		
		try {
			//Dynamically load the database driver
			Class.forName("org.hsqldb.jdbc.JDBCDriver");
		}
		catch(Exception e) {
			logger.fatal("ERROR: failed to load HSQLDB JDBC driver.", e);
			throw e;
		}
		// HSQLDB's file mode takes the absolute path without an extension and creates the database
		// files next to it on first connect.
		String dbPath = dbFile.getAbsolutePath();
		logger.debug("Connecting to cache " + singleQuote(dbPath));
		conn = DriverManager.getConnection("jdbc:hsqldb:file:" + dbPath, "SA", "");
		conn.setAutoCommit(true);
		// On a first open this creates the tables and the task row; on later opens it leaves
		// existing data as it is.
		prepareDatabaseTransaction();
		
	}
	
	/**
	 * A missing row leaves the status at NOT_CACHED, which returns false. Only a stored
	 * SYNC_COMPLETE returns true. The loop keeps the last row read, but the unique index on
	 * MasterReference allows at most one.
	 */
	public boolean isSyncComplete(String masterReference) throws Exception {
		//check if object is already in sync
		String sql = "SELECT Status FROM SyncObjects WHERE masterReference=?";
		ResultSet results = executeQuery(sql, masterReference);
		ESyncStatus syncStatus = ESyncStatus.NOT_CACHED;
		while (results.next()) {
			String sStatus = results.getString("Status");
			syncStatus = ESyncStatus.fromString(sStatus);
		}
		results.close();
		return syncStatus == ESyncStatus.SYNC_COMPLETE;
	}
	
	
	
	/**
	 * Wraps the repository object in a SyncObject so the same status and cache comparison applies.
	 */
	@Deprecated
	public boolean isInSync(RepoObject ro) throws Exception {
		SyncObject so = new SyncObject(ro);
		return isInSync(so);
	}
	
	/**
	 * Unlike isSyncComplete, this also requires isSameAsCache to pass. That call can set the old
	 * target file name on so as a side effect.
	 */
	@Deprecated
	public boolean isInSync(SyncObject so) throws Exception {
		logger.debug("Testing if obj is in sync: " + so);
		
		//check if object is already in sync
		String sql = "SELECT Status FROM SyncObjects WHERE masterReference=?";
		ResultSet results = executeQuery(sql, so.getMasterReference());
		ESyncStatus syncStatus = ESyncStatus.NOT_CACHED;
		while (results.next()) {
			String sStatus = results.getString("Status");
			syncStatus = ESyncStatus.fromString(sStatus);
		}
		results.close();
		logger.debug("Sync status: " + syncStatus);
		
		//check if object is same as cache
		boolean bIsSame = isSameAsCache(so);
		logger.debug("Sync status: " + bIsSame);
		
		return syncStatus == ESyncStatus.SYNC_COMPLETE && bIsSame;
	}
	
	/**
	 * Returns COMPLETE when the Task table has no row, so a missing task row reads as a finished
	 * run.
	 */
	public ETaskStatus getTaskSyncStatus() throws Exception {
		String sql = "SELECT Status FROM Task";
		ResultSet results = SQLUtils.executeQuery(conn, sql);
		ETaskStatus syncStatus = ETaskStatus.COMPLETE;
		while (results.next()) {
			String sStatus = results.getString("Status");
			syncStatus = ETaskStatus.fromString(sStatus);
		}
		results.close();
		return syncStatus;
	}
	
	/**
	 * A new object is inserted as PENDING_ADD and left there. An existing one becomes
	 * SYNC_COMPLETE if it matches the cache and no update is forced; otherwise it becomes
	 * PENDING_UPDATE. isSameAsCache is the left operand, so it runs even when alwaysUpdate is
	 * true. That records the old local file name on obj before updateToPendingUpdate writes it to
	 * OldLocalFileName.
	 */
	public void analyze(SyncObject obj, boolean alwaysUpdate) throws Exception {
		//ensure the sync object exists in db
		boolean exists = ensureSyncObject(obj);
		
		//if object is new abort
		if (!exists) {
			logger.debug("Object has new: " + obj);
			return;
		}				
		
		//if object is in sync, set to sync complete
		if (isSameAsCache(obj) && !alwaysUpdate) {
			logger.debug("Object already in sync: " + obj);
			updateToSyncComplete(obj);
		}
		else {
			logger.debug("Object will be updated: " + obj);
			updateToPendingUpdate(obj);
		}
		
		
		
	}
	
	/**
	 * Records the link first, then marks obj dependent before ensureSyncObject, so a newly
	 * inserted row stores IsDependent=true. An existing row keeps its stored IsDependent flag,
	 * because ensureSyncObject writes nothing in that case. Either way the status ends at
	 * SYNC_COMPLETE.
	 */
	public void addNewDependent(SyncObject obj, String refByMasterRef) throws Exception {
		logger.debug("Adding new dependent: " + obj);
		ensureDependentObjectExists(obj.getMasterReference(), refByMasterRef);
		obj.setDependent(true);
		ensureSyncObject(obj);
		updateToSyncComplete(obj);
	}
	
	
	
	/**
	 * Returns false when no row is cached. Otherwise the object matches only if both the timestamp
	 * check and the exact local-path check pass. When the path differs, the cached name is copied
	 * to obj's old target file name so a later update can persist it.
	 */
	public boolean isSameAsCache(SyncObject obj) throws Exception {
		//get the last modified date of file in cache
		String sql = "SELECT * FROM SyncObjects WHERE masterReference=?";
		ResultSet results = executeQuery(sql, obj.getMasterReference());
		
		//if no cache exists, return false
		if (!results.next()) {
			results.close();
			return false;
		}
		
		Date cacheLastModified = SQLUtils.convertToDate(results.getTimestamp("RepoLastModified"));
		boolean sameLastModified = isSameAsCacheLastModified(obj, cacheLastModified);
		String cacheFileName = results.getString("LocalFileName");
		boolean sameFilePath = isSameAsCacheLocalFile(obj.getTargetFileName(), cacheFileName);
		
		results.close();
		
		if (!sameFilePath) {
			logger.info("Object has different folder path: " + obj);
			obj.setOldTargetFileName(cacheFileName);
		}
		
		
		return sameLastModified && sameFilePath;
	}
	
	/**
	 * The object counts as in sync unless the cached time is strictly earlier. For example, a
	 * cache time of 10:00 against a repository time of 10:05 gives compareTo < 0, so the result is
	 * false; a repository time of 09:55 or 10:00 gives true.
	 */
	public boolean isSameAsCacheLastModified(SyncObject obj, Date cacheLastModified) throws Exception {
		boolean isInSync = false;
		logger.debug("Cache Last Modified=" + DateUtils.formatDate(cacheLastModified));
		logger.debug("Server Last Modified=" + DateUtils.formatDate(obj.getRepoLastModified()));
		
		if (cacheLastModified.compareTo(obj.getRepoLastModified()) < 0) {
			logger.info("Object has newer version: " + obj);
			isInSync = false;
		}
		else {
			logger.debug("Object is in sync: " + obj);
			isInSync = true;
		}
		return isInSync;
	}
	
	/**
	 * Uses exact, case-sensitive equality. targetFileName must not be null, while a null cached
	 * name simply yields false.
	 */
	public boolean isSameAsCacheLocalFile(String targetFileName, String cacheLocalFile) throws Exception {
		boolean isInSync = true;
		logger.debug("Cache Local File=" + cacheLocalFile);
		if (!targetFileName.equals(cacheLocalFile)) {
			isInSync = false;
		}
		return isInSync;
	}
	
	/**
	 * True when any row has this master reference.
	 */
	public boolean syncObjectExists(String masterRef) throws Exception {
		String sql = "SELECT * FROM SyncObjects WHERE masterReference=?";
		return exists(sql, masterRef);
	}
	
	public Collection<SyncObject> getAllSyncObjects() throws Exception {
		String sql = "SELECT * FROM SyncObjects";
		ResultSet results = SQLUtils.executeQuery(conn, sql);
		ArrayList<SyncObject> list = new ArrayList<SyncObject>();
		while (results.next()) {
			SyncObject syncObject = createSyncObject(results);
			list.add(syncObject);
		}
		results.close();
		return list;
	}
	
	/**
	 * Returns only rows stored with IsDependent set, as added through addNewDependent for new
	 * objects.
	 */
	public Collection<SyncObject> getAllDependentSyncObjects() throws Exception {
		String sql = "SELECT * FROM SyncObjects WHERE IsDependent=true";
		ResultSet results = SQLUtils.executeQuery(conn, sql);
		ArrayList<SyncObject> list = new ArrayList<SyncObject>();
		while (results.next()) {
			SyncObject syncObject = createSyncObject(results);
			list.add(syncObject);
		}
		results.close();
		return list;
	}
	
	/**
	 * The result of next is not checked, so callers should confirm the reference first, for
	 * example with syncObjectExists.
	 */
	public SyncObject getSyncObject(String masterReference) throws Exception {
		String sql = "SELECT * FROM SyncObjects WHERE masterReference=?";
		ResultSet results = executeQuery(sql, masterReference);
		results.next();
		SyncObject syncObject = createSyncObject(results);
		results.close();
		return syncObject;
	}
	
	/**
	 * LocalFileName has a non-unique index, so when several rows share a name only the first
	 * returned is mapped. Returns null when none match.
	 */
	public SyncObject getSyncObjectByLocalFileName(String localFileName) throws Exception {
		String sql = "SELECT * FROM SyncObjects WHERE LocalFileName=?";
		ResultSet results = executeQuery(sql, localFileName);
		SyncObject syncObject = null;
		if (results.next()) {
			syncObject = createSyncObject(results);
		}
		results.close();
		return syncObject;
	}
	
	/**
	 * LocalFileName maps to the target file name and OldLocalFileName to the old target file name.
	 * Status and LastSynced are not copied onto the SyncObject.
	 */
	private SyncObject createSyncObject(ResultSet results) throws SQLException {
		Timestamp ts = results.getTimestamp("RepoLastModified");
		SyncObject syncObject = new SyncObject();
		syncObject.setMasterReference(results.getString("MasterReference"));
		syncObject.setName(results.getString("Name"));
		syncObject.setCADName(results.getString("CADName"));
		syncObject.setFileName(results.getString("FileName"));
		syncObject.setTargetFileName(results.getString("LocalFileName"));
		syncObject.setOldTargetFileName(results.getString("OldLocalFileName"));
		syncObject.setRepoLastModified(SQLUtils.convertToDate(ts));
		syncObject.setObjectId(results.getString("ObjectId"));
		syncObject.setDocumentNumber(results.getString("DocumentNumber"));
		syncObject.setVersion(results.getString("Version"));
		syncObject.setDependent(results.getBoolean("IsDependent"));
		return syncObject;
	}
	
	public Collection<SyncObject> getPendingUpdates() throws Exception {
		return getSyncObjectsByStatus(ESyncStatus.PENDING_UPDATE);
	}
	
	/**
	 * The status text comes from the enum's toString and is quoted into the SQL instead of being
	 * bound as a parameter.
	 */
	private Collection<SyncObject> getSyncObjectsByStatus(ESyncStatus status) throws Exception {
		String sql = "SELECT * FROM SyncObjects WHERE Status=" + singleQuote(status.toString());
		ResultSet results = SQLUtils.executeQuery(conn, sql);
		ArrayList<SyncObject> list = new ArrayList<SyncObject>();
		while (results.next()) {
			SyncObject syncObject = createSyncObject(results);
			list.add(syncObject);
		}
		results.close();
		return list;
	}
	
	public Collection<SyncObject> getPendingEval() throws Exception {
		return getSyncObjectsByStatus(ESyncStatus.PENDING_EVAL);
	}
	
	public Collection<SyncObject> getPendingAdd() throws Exception {
		return getSyncObjectsByStatus(ESyncStatus.PENDING_ADD);
	}
	
	public Collection<SyncObject> getSyncComplete() throws Exception {
		return getSyncObjectsByStatus(ESyncStatus.SYNC_COMPLETE);
	}
	
	/**
	 * The result means "already existed", not "exists now". After a false return the row has just
	 * been inserted as PENDING_ADD.
	 */
	public boolean ensureSyncObject(SyncObject obj) throws Exception {
		boolean exists = syncObjectExists(obj.getMasterReference());
		if (exists) {
			return true;
		}
		logger.info("Object is new: " + obj);
		insertNew(obj);
		return false;
	}
	
	/**
	 * Overwrites the repository timestamp, status, version, object id, local and old local file
	 * names, and name. CADName, FileName, DocumentNumber, IsDependent and LastSynced are left
	 * untouched. idx runs from 1 to 8 in the same order as the placeholders, so reordering the SQL
	 * means reordering these setters.
	 */
	private void updateSyncObject(SyncObject obj, ESyncStatus status) throws Exception {
		String syncStatus = status.toString();
		int idx = 1;
		String sql = "UPDATE SyncObjects SET RepoLastModified=?, Status=?, Version=?, ObjectId=?, LocalFileName=?, Name=?, OldLocalFileName=? "
				+ " WHERE MasterReference=?";
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setTimestamp(idx++, SQLUtils.convertToTimestamp(obj.getRepoLastModified()));
		ps.setString(idx++, syncStatus);
		ps.setString(idx++, obj.getVersion());
		ps.setString(idx++, obj.getObjectId());
		
		ps.setString(idx++, obj.getTargetFileName());
		ps.setString(idx++, obj.getName());
		ps.setString(idx++, obj.getOldTargetFileName());
		
		ps.setString(idx++, obj.getMasterReference());
		
		try {
			SQLUtils.execute(conn, ps);
		}
		catch (Exception e) {
			logger.error("Error occured attempting to update cached object " + obj.getDocumentNumber());
			throw e;
		}
	}
	
	public void updateToPendingUpdate(SyncObject obj) throws Exception {
		updateSyncObject(obj, ESyncStatus.PENDING_UPDATE);
	}
	
	public void updateToPendingAdd(SyncObject obj) throws Exception {
		updateSyncObject(obj, ESyncStatus.PENDING_ADD);
	}
	
	/**
	 * After this the connection is closed and every database method of this instance fails.
	 */
	public void cleanup() throws Exception {
		conn.close();
	}
	
	
	
	/**
	 * Changes only the status and the LastSynced time. Cached metadata such as the timestamp or
	 * file name is not refreshed on this path, unlike updateSyncObject.
	 */
	public void updateToSyncComplete(SyncObject obj) throws Exception {
		int idx = 1;
		PreparedStatement ps = conn.prepareStatement("UPDATE SyncObjects SET Status=?, LastSynced=? WHERE MasterReference=?");
		ps.setString(idx++, ESyncStatus.SYNC_COMPLETE.toString());
		ps.setTimestamp(idx++, SQLUtils.getNow());
		ps.setString(idx++, obj.getMasterReference());
		SQLUtils.execute(conn, ps);
	}
	
	/**
	 * New rows always start as PENDING_ADD, with OldLocalFileName and LastSynced left null. A
	 * duplicate master reference fails on the unique index, and the error is logged and rethrown.
	 */
	private void insertNew(SyncObject obj) throws Exception {
		String sql = "INSERT INTO SyncObjects ("
				+ "MasterReference, Name, CADName, FileName, LocalFileName, Status, RepoLastModified, ObjectId, DocumentNumber, Version, IsDependent) VALUES "
				+ "(?,?,?,?,?,?,?,?,?,?,?)";
		int idx = 1;
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(idx++, obj.getMasterReference());
		ps.setString(idx++, obj.getName());
		ps.setString(idx++, obj.getCADName());
		ps.setString(idx++, obj.getFileName());
		ps.setString(idx++, obj.getTargetFileName());
		ps.setString(idx++, ESyncStatus.PENDING_ADD.toString());
		ps.setTimestamp(idx++, SQLUtils.convertToTimestamp(obj.getRepoLastModified()));
		ps.setString(idx++, obj.getObjectId());
		ps.setString(idx++, obj.getDocumentNumber());
		ps.setString(idx++, obj.getVersion());
		ps.setBoolean(idx++, obj.isDependent());
		try {
			SQLUtils.execute(conn, ps);
		}
		catch (Exception e) {
			logger.error("Error occured attempting to insert cached object " + obj.getDocumentNumber());
			throw e;
		}
	}
	
	/**
	 * A pair that is already stored violates the I_PRIMARY unique index, which is why callers go
	 * through ensureDependentObjectExists.
	 */
	private void insertDependentObject(String masterRef, String referencedBy) throws Exception {
		String sql = "INSERT INTO DependentObjects ("
				+ "MasterReference, ReferencedBy) VALUES "
				+ "(?,?)";
		int idx = 1;
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(idx++, masterRef);
		ps.setString(idx++, referencedBy);
		try {
			SQLUtils.execute(conn, ps);
		}
		catch (Exception e) {
			logger.error("Error occured attempting to insert dependent object " + masterRef + "/" + referencedBy);
			throw e;
		}
	}
	
	public boolean dependentObjectExists(String masterRef, String referencedBy) throws Exception {
		String sql = "SELECT * FROM DependentObjects WHERE MasterReference=? AND ReferencedBy=?";
		return exists(sql, masterRef, referencedBy);
	}
	
	/**
	 * True when the reference has any referrer at all.
	 */
	public boolean dependentObjectExists(String masterRef) throws Exception {
		String sql = "SELECT * FROM DependentObjects WHERE MasterReference=?";
		return exists(sql, masterRef);
	}
	
	/**
	 * Makes the insert idempotent for a given (dependent, referencing) pair.
	 */
	public void ensureDependentObjectExists(String masterRef, String referencedBy) throws Exception {
		if (!dependentObjectExists(masterRef, referencedBy)) {
			insertDependentObject(masterRef, referencedBy);
		}
	}
	
	public void deleteDependentObject(String masterRef, String referencedBy) throws Exception {
		String sql = "DELETE FROM DependentObjects WHERE MasterReference=? AND ReferencedBy=?";
		SQLUtils.execute(conn, prepare(sql, masterRef, referencedBy));
	}
	
	public void deleteSyncObject(SyncObject obj) throws Exception {
		deleteSyncObject(obj.getMasterReference());
	}
	
	/**
	 * Removes only the SyncObjects row; any DependentObjects links and RepoObjects row for the
	 * same reference remain.
	 */
	public void deleteSyncObject(String masterRef) throws Exception {
		String sql = "DELETE FROM SyncObjects WHERE MasterReference=?";
		SQLUtils.execute(conn, prepare(sql, masterRef));
	}
	
	
	/**
	 * There is no WHERE clause, so every Task row is updated. createTask inserts only one row per
	 * database.
	 */
	public void setTaskStatus(ETaskStatus taskStatus) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE Task");
		sb.append(" SET Status=" + singleQuote(taskStatus.toString()));
		SQLUtils.execute(conn, sb.toString());
	}
	
	/**
	 * Also stamps LastRun with the current time, which setTaskStatus never sets.
	 */
	public void setTaskStatusComplete() throws Exception {
		int idx = 1;
		PreparedStatement ps = conn.prepareStatement("UPDATE Task SET Status=?, LastRun=?");
		ps.setString(idx++, ETaskStatus.COMPLETE.toString());
		ps.setTimestamp(idx++, SQLUtils.convertToTimestamp(new Date()));
		SQLUtils.execute(conn, ps);
	}
	
	/**
	 * Applies to every cached object, so analyze must then move each one seen this run to another
	 * status.
	 */
	private void setAllToPendingEval() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE SyncObjects");
		sb.append(" SET Status=" + singleQuote(ESyncStatus.PENDING_EVAL.toString()));
		SQLUtils.execute(conn, sb.toString());
	}
	
	private File getDatabaseFile() {
		String cacheFolderPath = FilenameUtils.concat(workingFolder, CACHE_FOLDER);
		String dbFolderPath = FilenameUtils.concat(cacheFolderPath, taskName);
		File dbFolder = new File(dbFolderPath);
		String dbName = taskName + "_db";
		File dbFile = new File(dbFolder, dbName);
		return dbFile;
	}
	
	/**
	 * CACHED makes HSQLDB keep table data on disk rather than in memory. It has to be set before
	 * the CREATE TABLE statements to affect them.
	 */
	private void createTables() throws Exception {
		String sql = "SET DATABASE DEFAULT TABLE TYPE CACHED";
		SQLUtils.execute(conn, sql);
		
		sql = "CREATE TABLE Task ("
				+ "TaskName VARCHAR(50), "
				+ "Status VARCHAR(15), "
				+ "LastRun TIMESTAMP"
				+ " );";
		SQLUtils.execute(conn, sql);
		
		sql = "CREATE UNIQUE INDEX I_TASKNAME ON Task (TaskName);";
		SQLUtils.execute(conn, sql);
		
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE SyncObjects (");
		sb.append("MasterReference VARCHAR(1024)");
		sb.append(", Name VARCHAR(255)");
		sb.append(", CADName VARCHAR(255)");
		sb.append(", FileName VARCHAR(255)");
		sb.append(", RepoLastModified TIMESTAMP");
		sb.append(", LastSynced TIMESTAMP");
		sb.append(", OldLocalFileName VARCHAR(255)");
		sb.append(", LocalFileName VARCHAR(255)");
		sb.append(", Status VARCHAR(15)");
		sb.append(", ObjectId VARCHAR(1024)");
		sb.append(", Version VARCHAR(10)");
		sb.append(", DocumentNumber VARCHAR(50)");
		sb.append(", IsDependent BOOLEAN");
		sb.append(")");
		SQLUtils.execute(conn, sb.toString());
		
		// Makes MasterReference the key for all lookups; an insert with a duplicate value fails.
		sql = "CREATE UNIQUE INDEX I_MASTERREFERENCE ON SyncObjects (MasterReference);";
		SQLUtils.execute(conn, sql);
		
		sql = "CREATE INDEX I_LOCALFILENAME ON SyncObjects (LocalFileName);";
		SQLUtils.execute(conn, sql);
		
		sql = "CREATE INDEX I_STATUS ON SyncObjects (Status);";
		SQLUtils.execute(conn, sql);
		
		sql = "CREATE INDEX I_ISDEPENDENT ON SyncObjects (IsDependent);";
		SQLUtils.execute(conn, sql);
		
		createRepoObjectTable();
		createRelatedRepoObjectTable();
		createDependentObjectTable();
	}
	
	private void createDependentObjectTable() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE DependentObjects (");
		sb.append("MasterReference VARCHAR(1024)");
		sb.append(", ReferencedBy VARCHAR(1024)");
		sb.append(")");
		SQLUtils.execute(conn, sb.toString());
		
		String sql = "CREATE UNIQUE INDEX I_PRIMARY ON DependentObjects (MasterReference, ReferencedBy);";
		SQLUtils.execute(conn, sql);
		
		sql = "CREATE INDEX I_REFBY ON DependentObjects (ReferencedBy);";
		SQLUtils.execute(conn, sql);
	}

	/**
	 * Schema creation and the task row share one transaction and are rolled back together on
	 * failure. Only SyncObjects is checked, so the other tables are assumed present whenever it
	 * exists.
	 */
	private void prepareDatabaseTransaction() throws Exception {
		conn.setAutoCommit(false);
		try {
			if (!this.isDatabaseInitialized()) {
				createTables();
			}
			
			if (!this.taskExists()) {
				createTask();
			}
		
			conn.commit();
		}
		catch (Exception e) {
			conn.rollback();
			throw e;
		}
		finally {
			conn.setAutoCommit(true);
		}
	}
	
	/**
	 * HSQLDB stores unquoted identifiers in upper case, so the table created as SyncObjects is
	 * matched as SYNCOBJECTS.
	 */
	private boolean isDatabaseInitialized() throws Exception {
		String sql = "SELECT * SCHEMA_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA='PUBLIC' AND TABLE_TYPE='BASE TABLE' AND TABLE_NAME='SYNCOBJECTS'";
		return SQLUtils.exists(conn, sql);
	}
	
	/**
	 * The new task starts as COMPLETE with LastRun null, so the first initialize logs a finished
	 * previous run.
	 */
	private void createTask() throws Exception {
		String sql = "INSERT INTO Task (TaskName, Status) VALUES (?,?)";
		SQLUtils.execute(conn, prepare(sql, taskName, ETaskStatus.COMPLETE.toString()));
	}
	
	/**
	 * Binds every argument as a string to positions 1..n in order. The caller owns the returned
	 * statement.
	 */
	private PreparedStatement prepare(String sql, String... params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setString(i + 1, params[i]);
		}
		return ps;
	}
	
	/**
	 * The statement closes itself when the caller closes the result set.
	 */
	private ResultSet executeQuery(String sql, String... params) throws SQLException {
		// Callers that return early, such as isSameAsCache and getRepoObject, close the result set
		// on every path so the statement is released too.
		PreparedStatement ps = prepare(sql, params);
		ps.closeOnCompletion();
		return ps.executeQuery();
	}
	
	/**
	 * The nested finally blocks close the result set and then the statement, even if next throws.
	 * The result is true when at least one row matches.
	 */
	private boolean exists(String sql, String... params) throws SQLException {
		PreparedStatement ps = prepare(sql, params);
		try {
			ResultSet rs = ps.executeQuery();
			try {
				return rs.next();
			}
			finally {
				rs.close();
			}
		}
		finally {
			ps.close();
		}
	}
	
	/**
	 * Any row counts, whatever its task name.
	 */
	private boolean taskExists() throws Exception {
		String sql = "SELECT TaskName FROM Task";
		return SQLUtils.exists(conn, sql);
	}
	
	private void createRepoObjectTable() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE RepoObjects (");
		sb.append("MasterReference VARCHAR(1024)");
		// JSON is capped at 40K characters, so a longer serialization is rejected when inserted.
		sb.append(",JSON VARCHAR(40K)");
		sb.append(")");
		SQLUtils.execute(conn, sb.toString());
		
		String sql = "CREATE UNIQUE INDEX I_REPOOBJ_MASTERREFERENCE ON RepoObjects (MasterReference);";
		SQLUtils.execute(conn, sql);
	}
	
	private void createRelatedRepoObjectTable() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("CREATE TABLE RelatedRepoObjects (");
		sb.append("RelationType VARCHAR(50)");
		sb.append(",SourceObid VARCHAR(1024)");
		sb.append(",RelatedObid VARCHAR(1024)");
		sb.append(",JSON VARCHAR(40K)");
		sb.append(")");
		SQLUtils.execute(conn, sb.toString());
		
		// Allows at most one related object per relation type and source. A second add for the
		// same pair fails rather than replacing the first.
		String sql = "CREATE UNIQUE INDEX I_RELREPOOBJ_RELTYPE_SOURCEOBID ON RelatedRepoObjects (RelationType, SourceObid);";
		SQLUtils.execute(conn, sql);
	}
	
	/**
	 * Does no existence check; a repeated master reference fails on the unique index, and
	 * ensureRepoObjectExists guards against that.
	 */
	public void addRepoObject(RepoObject obj) throws Exception {
		String sql = "INSERT INTO RepoObjects (MasterReference, JSON) VALUES (?,?)";
		String json = obj.serializeToJSON();
		int idx = 1;
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(idx++, obj.getMasterReference());
		ps.setString(idx++, json);
		SQLUtils.execute(conn, ps);
	}
	
	public void ensureRepoObjectExists(RepoObject obj) throws Exception {
		if (!repoObjectExists(obj.getMasterReference())) {
			addRepoObject(obj);
		}
	}
	
	public boolean repoObjectExists(String masterReference) throws Exception {
		String sql = "SELECT MasterReference, JSON FROM RepoObjects WHERE MasterReference=?";
		return exists(sql, masterReference);
	}
	
	public RepoObject getRepoObject(String masterReference) throws Exception {
		String sql = "SELECT MasterReference, JSON FROM RepoObjects WHERE MasterReference=?";
		ResultSet results = executeQuery(sql, masterReference);
		if (!results.next()) {
			results.close();
			return null;
		}
		String json = results.getString("JSON");
		RepoObject repoObject = RepoObject.getInstance(json);
		results.close();
		return repoObject;
	}
	
	public Collection<RepoObject> getAllRepoObjects() throws Exception {
		String sql = "SELECT MasterReference, JSON FROM RepoObjects";
		ResultSet results = SQLUtils.executeQuery(conn, sql);
		ArrayList<RepoObject> list = new ArrayList<RepoObject>();
		while (results.next()) {
			String json = results.getString("JSON");
			RepoObject repoObject = RepoObject.getInstance(json);
			list.add(repoObject);
		}
		results.close();
		return list;
	}
	
	public void deleteRepoObject(String masterReference) throws Exception {
		String sql = "DELETE FROM RepoObjects WHERE MasterReference=?";
		SQLUtils.execute(conn, prepare(sql, masterReference));
	}
	
	public void deleteAllRepoObject() throws Exception {
		String sql = "DELETE FROM RepoObjects";
		SQLUtils.executeQuery(conn, sql);
	}
	
	public void deleteAllDependentObject() throws Exception {
		String sql = "DELETE FROM DependentObjects";
		SQLUtils.executeQuery(conn, sql);
	}
	
	public void deleteAllSyncObject() throws Exception {
		String sql = "DELETE FROM SyncObjects";
		SQLUtils.executeQuery(conn, sql);
	}
	
	/**
	 * SourceObid stores the value returned by WCUtils.getObjectIdentifier, so the lookups and
	 * deletes that filter on SourceObid match only when given that same form.
	 */
	public void addRelatedRepoObject(String relationType, String sourceObid, RepoObject relatedObj) throws Exception {
		String sql = "INSERT INTO RelatedRepoObjects (RelationType,  SourceObid, RelatedObid, JSON) VALUES (?,?,?,?)";
		String json = relatedObj.serializeToJSON();
		String sourceObjectIdentifier = WCUtils.getObjectIdentifier(sourceObid);
		
		int idx = 1;
		PreparedStatement ps = conn.prepareStatement(sql);
		ps.setString(idx++, relationType);
		ps.setString(idx++, sourceObjectIdentifier);
		ps.setString(idx++, relatedObj.getObjectId());
		ps.setString(idx++, json);
		SQLUtils.execute(conn, ps);
	}
	
	/**
	 * Matches on the source object's getObjectId value, compared against the stored SourceObid.
	 */
	public boolean relatedRepoObjectExists(String relationType, RepoObject sourceObj) throws Exception {
		String sql = "SELECT RelationType, SourceObid FROM RelatedRepoObjects WHERE RelationType=? and SourceObid=?";
		return exists(sql, relationType, sourceObj.getObjectId());
	}
	
	public RepoObject getRelatedRepoObject(String relationType, RepoObject sourceObj) throws Exception {
		return getRelatedRepoObject(relationType, sourceObj.getObjectId());
	}
	
	/**
	 * Returns null when no row matches, instead of throwing.
	 */
	public RepoObject getRelatedRepoObject(String relationType, String objectIdentifier) throws Exception {
		String sql = "SELECT RelationType, SourceObid, JSON FROM RelatedRepoObjects WHERE RelationType=? and SourceObid=?";
		ResultSet results = executeQuery(sql, relationType, objectIdentifier);
		if (!results.next()) {
			results.close();
			return null;
		}
		String json = results.getString("JSON");
		RepoObject repoObject = RepoObject.getInstance(json);
		results.close();
		return repoObject;
	}
	
	/**
	 * Gathers the related objects of one relation type across all sources, in whatever order the
	 * database returns them.
	 */
	public Collection<RepoObject> getAllRelatedRepoObjects(String relationType) throws Exception {
		String sql = "SELECT JSON FROM RelatedRepoObjects WHERE RelationType=?";
		ResultSet results = executeQuery(sql, relationType);
		ArrayList<RepoObject> list = new ArrayList<RepoObject>();
		while (results.next()) {
			String json = results.getString("JSON");
			RepoObject repoObject = RepoObject.getInstance(json);
			list.add(repoObject);
		}
		results.close();
		return list;
	}
	
	/**
	 * DISTINCT collapses a reference linked from several referrers into one entry.
	 */
	public Collection<String> getAllDependentObjectsMasterRef() throws Exception {
		String sql = "SELECT distinct(MasterReference) FROM DependentObjects";
		ResultSet results = SQLUtils.executeQuery(conn, sql);
		ArrayList<String> list = new ArrayList<String>();
		while (results.next()) {
			String masterRef = results.getString("MasterReference");
			list.add(masterRef);
		}
		results.close();
		return list;
	}
	
	/**
	 * Returns one entry per stored (dependent, referencing) pair, so a reference appears once for
	 * each referrer.
	 */
	public Collection<DependentObject> getAllDependentObjects() throws Exception {
		String sql = "SELECT * FROM DependentObjects";
		ResultSet results = SQLUtils.executeQuery(conn, sql);
		ArrayList<DependentObject> list = new ArrayList<DependentObject>();
		while (results.next()) {
			String masterRef = results.getString("MasterReference");
			String refBy = results.getString("ReferencedBy");
			DependentObject dpo = new DependentObject(masterRef, refBy);
			list.add(dpo);
		}
		results.close();
		return list;
	}
	
	/**
	 * Matches the source by getObjectId, as in relatedRepoObjectExists.
	 */
	public void deleteRelatedRepoObject(String relationType, RepoObject sourceObj) throws Exception {
		String sql = "DELETE FROM RelatedRepoObjects WHERE RelationType=? and SourceObid=?";
		SQLUtils.execute(conn, prepare(sql, relationType, sourceObj.getObjectId()));
	}
	
	/**
	 * Also called inside initializeTaskTransaction, so related objects are rebuilt on every run.
	 */
	public void deleteAllRelatedRepoObject() throws Exception {
		String sql = "DELETE FROM RelatedRepoObjects";
		SQLUtils.executeQuery(conn, sql);
	}
}
