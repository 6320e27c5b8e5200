/*
 * Runs a named pipeline through PipelineBuilder, handing it the whole shared parameter map.
 */
package com.eltetra.cds.engine;

import com.puck.saxfilter.PipelineBuilder;

public class XMLDeliveryPipe extends AbstractDeliveryPipe {
    protected String pipelineName;

    /**
     * Private, so each instance carries a pipeline name set through the protected constructor.
     */
    private XMLDeliveryPipe() {
        super();
    }


    protected XMLDeliveryPipe(String pipelineName) {
        super();
        this.pipelineName = pipelineName;
    }

    public void run() throws Exception {
        logger.trace("Starting pipe " + pipelineName);
        PipelineBuilder pb = new PipelineBuilder();

        pb.runPipeline(pipelineName, parameters);
        logger.trace("Completed pipe " + pipelineName);

    }

    @Override
    protected String getKey() {
        // run never calls the cache helpers, so no key is supplied.
        return null;
    }

}
