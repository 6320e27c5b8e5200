package com.eltetra.css.engine.task;

import com.eltetra.cds.engine.ReferenceResolver;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A reference resolver that maps uri references to local file names using a lookup table
 */
public class SyncReferenceResolver implements ReferenceResolver {
	private Log logger = LogFactory.getLog(this.getClass());
	private Map<String, String> localFileByReference;
	private ArrayList<String> passthroughProtocols;

	/**
	 * Creates an instance of a Sync Reference Resolver
	 */
	public SyncReferenceResolver() {
		// Hashtable does not accept null keys or values, so addLookup with a null argument throws.
		localFileByReference = new Hashtable<String, String>();
		passthroughProtocols = new ArrayList<String>();
		passthroughProtocols.add("http:");
		passthroughProtocols.add("https:");
		passthroughProtocols.add("file:");
	}

	/**
	 * Adds an entry to the lookup table definition
	 * @param xmlRef The remote reference
	 * @param localFileName The local file name
	 */
	public void addLookup(String xmlRef, String localFileName) {
		localFileByReference.put(xmlRef, localFileName);
	}

	/**
	 * Removes the specified xml reference from the internal lookup table
	 * @param xmlRef The xml reference to remove.
	 */
	public void removeLookup(String xmlRef) {
		localFileByReference.remove(xmlRef);
	}

	@Override
	public String resolve(String path, boolean shouldExport) {
		String uriPath = path;
		try {			
			//replace hash
			String[] parts = path.split("#");
			String wcFileReference = parts[0];

			uriPath = resolveToLocal(wcFileReference);
			// An unresolved reference returns an empty string with no fragment, e.g. "x.xml#id"
			// that has no lookup entry gives "".
			if (!StringUtils.isEmpty(uriPath) && parts.length > 1) {
				uriPath += '#' + parts[1] ;
			}
			
		} catch (Exception e) {
			logger.fatal(e.getMessage(), e);
		}
		return uriPath;
	}

	private String resolveToLocal(String reference) throws Exception {
		
		//if the reference is a known passthrough (or reserved protocol), return the original uri.
		for (String protocol : passthroughProtocols) {
			if (reference.startsWith(protocol)) {
				return reference;
			}
		}

		return lookup(reference);
	}

	
	private String lookup(String wcFileReference) {
		String wcLocalRef = lookupInSyncObjects(wcFileReference);
		// Missing entries become an empty string rather than null.
		if (wcLocalRef == null) {
			wcLocalRef = "";
		}

		return wcLocalRef;
	}

	private String lookupInSyncObjects(String wcFileReference) {
		return localFileByReference.get(wcFileReference);
	}
}
