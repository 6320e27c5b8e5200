/*
 * Pipelines take named parameters through addParameter, then do their work in run.
 */
package com.eltetra.cds.engine;

public interface IDeliveryPipeline {
	void addParameter(String name, Object value);

	void run() throws Exception;

}
