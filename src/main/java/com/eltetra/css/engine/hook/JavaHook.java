/*
 * Runs the class named by the "class" parameter. Each execute loads it, makes a new instance
 * through its no-argument constructor, and passes it the parent task and the event.
 */
package com.eltetra.css.engine.hook;

import com.eltetra.css.engine.task.ITask;

public class JavaHook extends AbstractTaskHook {
	
	  protected String className;

	    
	  public void configure() throws Exception {
	    super.configure();
	    className = getRequiredParam("class");
	  }
	  
	public void execute() throws Exception {
			
		Class<?> compClass = Class.forName(className);
		IJavaHook javaHook =  (IJavaHook) compClass.newInstance();
		ITask task = (ITask) this.getParent();
		javaHook.execute(task, this.getEvent());				
		
	}
}
