/*
 * Contract for classes run by JavaHook, given the task and firing event.
 */
package com.eltetra.css.engine.hook;

import com.eltetra.css.engine.task.ITask;

public interface IJavaHook {
	public void execute (ITask task, ETaskHookEvent event) throws Exception;
}
