/*
 * Hands out delivery pipes: initialize and cleanup delegate to FilterCacheManager, and each getter
 * builds a new pipe on every call.
 */
package com.eltetra.cds.engine;

import com.eltetra.cds.engine.cache.FilterCacheManager;

public class DeliveryEngine {

	public void initialize() {
		FilterCacheManager.initialize();
	}

	public void cleanup() {
		FilterCacheManager.cleanup();
	}

	public IDeliveryPipeline getXMLPipeline(final String pipelineName) {
		return new XMLDeliveryPipe(pipelineName);
	}

	public IDeliveryPipeline getBinaryPipeline() {
		return new BinaryDeliveryPipe();
	}

}
