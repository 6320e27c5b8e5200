/*
 * Fetches binary content for a URL location from a named Windchill repository, or from the filter
 * cache when its key is present, and writes the bytes either to a file or to a stream.
 */
package com.eltetra.cds.engine;

import com.eltetra.repo.RepositoryManager;
import com.eltetra.repo.WindchillRepository;

import java.io.File;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

/**
 * This class assists with retrieving binary content from Windchill.
 * 
 */
public class BinaryDeliveryPipe extends AbstractDeliveryPipe {

	protected String urlLocation;

	@Override
	public void run() throws Exception {
		// 1) Pick param out of hash table
		String repositoryName = (String) getRequiredParam("repository");
		String outputFile = (String) getParam("outputFile");
		OutputStream outputStream = (OutputStream) getParam("outputStream");
		// urlLocation is the cache key returned by getKey, so it must be assigned before isCached
		// and getFromCache run.
		urlLocation = (String) getParam("urlLocation");

		// 2) read file from input
		byte[] ba = null;
		if (!isCached()) {
			long startTime = System.currentTimeMillis();
			logger.debug("Exporting Binary-" + urlLocation);
			WindchillRepository repo = (WindchillRepository) RepositoryManager
					.getRepository(repositoryName);
			ba = repo.getContentForLocationURL(urlLocation);
			long estimatedTime = System.currentTimeMillis() - startTime;
			logger.debug("File Retrieved from server in " + estimatedTime
					+ " milliseconds");
		} else {
			logger.debug("Fetched from cache");
			ba = getFromCache();
		}
		// 3) Write file to output
		if (outputFile != null) {
			long startTime = System.currentTimeMillis();
			logger.debug("OFWrite(" + ba.length + ")-" + outputFile);
			File f = new File(outputFile);
			FileUtils.writeByteArrayToFile(f, ba);
			long estimatedTime = System.currentTimeMillis() - startTime;
			logger.debug("OF File written out in " + estimatedTime
					+ " milliseconds");
		} else if (outputStream != null) {
			logger.debug("OSWrite");
			long startTime = System.currentTimeMillis();
			outputStream.write(ba);
			outputStream.flush();
			// The caller's stream is closed here, so it cannot be written to after run returns.
			outputStream.close();
			long estimatedTime = System.currentTimeMillis() - startTime;
			logger.debug("OS File written out in " + estimatedTime
					+ " milliseconds");
		} else {
			// Reached only after the content has already been fetched, because the targets are
			// checked after retrieval.
			throw new Exception(
					"outputFile or outputStream must be specified.");
		}
	}

	@Override
	protected String getKey() {
		return urlLocation;
	}
}
