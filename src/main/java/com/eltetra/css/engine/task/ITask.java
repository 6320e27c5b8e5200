package com.eltetra.css.engine.task;

import com.eltetra.cds.engine.DeliveryEngine;
import com.eltetra.css.engine.IComponent;

/**
 * A task component that is given the delivery engine it exports content through.
 */
public interface ITask extends IComponent {

	/**
	 * Sets the delivery engine used by this task
	 * @param dpipe the delivery engine
	 */
	public void setDeliveryEngine(DeliveryEngine dpipe) throws Exception;
}
