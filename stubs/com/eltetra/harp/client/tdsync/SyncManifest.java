// Stands in for the TD client library (com.eltetra.harp.client): the project paths a sync will
// upload, download and delete.
package com.eltetra.harp.client.tdsync;

import java.util.ArrayList;
import java.util.Collection;

public class SyncManifest {

	public final Collection<String> toUpload = new ArrayList<String>();
	public final Collection<String> toDownload = new ArrayList<String>();
	public final Collection<String> toDelete = new ArrayList<String>();
}
