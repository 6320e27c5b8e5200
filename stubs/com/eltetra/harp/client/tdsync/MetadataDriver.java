// Stands in for the TD client library (com.eltetra.harp.client): gives the metadata of each file a
// SyncManager uploads. sourcePath is the file's project path, e.g. "/folder/a.xml".
package com.eltetra.harp.client.tdsync;

import com.eltetra.harp.client.dto.HARPMetadataEntry;
import com.eltetra.harp.client.foldersync.MetadataLoadingException;

import java.io.File;
import java.util.List;

public interface MetadataDriver {

	List<HARPMetadataEntry> getMetadata(String sourcePath, File f) throws MetadataLoadingException;

	/** True for files that only carry metadata; they are not uploaded. */
	boolean isMetadataArtifact(String sourcePath, File f);
}
