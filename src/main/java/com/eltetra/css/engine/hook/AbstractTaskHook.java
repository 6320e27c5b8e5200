/*
 * Base for task hooks: the component name picks the firing event, the parent component's name is
 * the task name, and definitions use TaskHookDef.
 */
package com.eltetra.css.engine.hook;

import com.eltetra.css.engine.AbstractComponent;

public abstract class AbstractTaskHook extends AbstractComponent implements ITaskHook {
	public ETaskHookEvent getEvent() {
		return ETaskHookEvent.fromString(this.getName());
	}
	
	public String getTaskName() {
		return this.parent.getName();
	}
	
	 public String getComponentDescription() { return this.name+" Task Hook"; }
	 
	 public String getComponentDefName() {
	    return "TaskHookDef"; 
	 }
	
}
