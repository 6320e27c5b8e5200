/*
 * Task component that reports which event triggers it.
 */
package com.eltetra.css.engine.hook;

import com.eltetra.css.engine.IComponent;

public interface ITaskHook extends IComponent {
	
	public ETaskHookEvent getEvent();
	
}
