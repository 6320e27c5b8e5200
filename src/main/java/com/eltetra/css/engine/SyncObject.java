/*
 * Carries one repository object through a sync: its identity and metadata copied from a
 * RepoObject, plus the name of the file it is written to at the target. setTargetFileName keeps
 * the previous target name in oldFileName. targetFileHasMoved then compares that name with the
 * current one to tell whether the target location changed. isDependent marks an object as a
 * dependent; it is false unless set.
 */
package com.eltetra.css.engine;

import com.eltetra.repo.RepoObject;
import com.eltetra.util.StringUtils;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.impl.cookie.DateUtils;

/**
 * A Synchronization Object represents a reference to an external repository
 * objects and it's associated sync metadata.
 * <p>
 * The SyncObj is passed through the components to synchronize the object from
 * repository to the external location.
 * 
 */
public class SyncObject {

    // =========================================================
    // Fields
    // =========================================================
    private Log logger = LogFactory.getLog(this.getClass());
    private String name;
    private String masterReference;
    private String cadName;
    private String sourceFileName;
    private Date repoLastModified;
    private String targetFileName;
    /**
     * Empty means no earlier target name is known, and targetFileHasMoved reports false while it
     * stays empty.
     */
    private String oldFileName = "";
    private String documentNumber;
    private String version;
    private String objectid;
    private boolean isDependent = false;

    // =========================================================
    // Getters / Setters
    // =========================================================
    public SyncObject() {
    }

    /**
     * Only repository metadata is copied, so targetFileName stays null and oldFileName stays empty
     * until they are set.
     */
    public SyncObject(RepoObject repoObject) {
        this.name = repoObject.getName();
        this.masterReference = repoObject.getMasterReference();
        this.cadName = repoObject.getCADName();
        this.sourceFileName = repoObject.getFileName();
        this.repoLastModified = repoObject.getLastModifiedDate();
        this.documentNumber = repoObject.getNumber();
        this.version = repoObject.getVersion();
        this.objectid = repoObject.getObjectId();
    }

    public String getCADName() {
        return cadName;
    }

    public void setCADName(String cadName) {
        this.cadName = cadName;
    }

    public Log getLogger() {
        return logger;
    }

    public void setLogger(Log logger) {
        this.logger = logger;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMasterReference() {
        return masterReference;
    }

    public void setMasterReference(String masterReference) {
        this.masterReference = masterReference;
    }

    public Date getRepoLastModified() {
        return repoLastModified;
    }

    public void setRepoLastModified(Date lastModified) {
        this.repoLastModified = lastModified;
    }

    public String getTargetFileName() {
        return targetFileName;
    }

    public void setTargetFileName(String targetFilename) {
        // Each call moves the current name into oldFileName, so only the latest change is
        // remembered. For example, setting "a.pdf" then "b.pdf" leaves old "a.pdf" and target
        // "b.pdf", so the file has moved. Setting "b.pdf" once more makes both "b.pdf", so it has
        // not moved.
        this.oldFileName = this.targetFileName;
        this.targetFileName = targetFilename;
    }

    @Override
    public String toString() {
        // A null repoLastModified is shown as null; DateUtils.formatDate rejects it.
        return "SyncObj[" + "Name=" + StringUtils.singleQuote(this.name) + "(" + documentNumber + ")" + "; version="
                + version + "; LastModified=" + (repoLastModified == null ? null : DateUtils.formatDate(repoLastModified)) + "]";
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String number) {
        this.documentNumber = number;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getObjectId() {
        return objectid;
    }

    public void setObjectId(String objectid) {
        this.objectid = objectid;
    }

    /**
     * The source file name taken from the repository, which is separate from the target file name.
     */
    public String getFileName() {
        return this.sourceFileName;
    }

    public void setFileName(String fileName) {
        this.sourceFileName = fileName;
    }

    public boolean isDependent() {
        return isDependent;
    }

    public void setDependent(boolean isDependent) {
        this.isDependent = isDependent;
    }

    /**
     * True only when an earlier name is recorded and differs from the current target. An old name
     * of "x.pdf" with target "y.pdf" gives true, while an empty old name gives false whatever the
     * target is.
     */
    public boolean targetFileHasMoved() {
        if (StringUtils.isEmpty(oldFileName)) {
            return false;
        }
        // compare the old file name to the file name
        if (oldFileName.equals(targetFileName)) {
            return false;
        }
        return true;
    }

    public String getOldTargetFileName() {
        return oldFileName;
    }

    /**
     * Overrides the value that setTargetFileName records, so the next targetFileHasMoved compares
     * against this name.
     */
    public void setOldTargetFileName(String oldFileName) {
        this.oldFileName = oldFileName;
    }

}
