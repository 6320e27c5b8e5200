/*
 * Hook that prints the task's exportToFolderPath parameter twice and, only for a WC2TDTask, hands
 * that task's syncDir to ShellMap.findShellMaps; other task types get just the printout.
 */
package com.eltetra.css.engine.hook.custom;

import com.eltetra.css.engine.hook.ETaskHookEvent;
import com.eltetra.css.engine.hook.IJavaHook;
import com.eltetra.css.engine.task.ITask;
import com.eltetra.css.engine.task.WC2TDTask;
import com.eltetra.utils.ShellMap;

import java.io.File;

public class DITAValUpdater implements IJavaHook {
	
	public DITAValUpdater(){
		
	}

	/**
	 * The event argument is never read, so the hook acts the same for every hook event it is
	 * attached to.
	 */
	public void execute(ITask task, ETaskHookEvent event) throws Exception {
		
		System.out.println(task.getParameters().getProperty("exportToFolderPath"));
		
		System.out.println(task.getParameters().getProperty("exportToFolderPath"));
		if(task instanceof WC2TDTask){
			WC2TDTask curTask = (WC2TDTask) task;
			File exportDir = curTask.syncDir;
			
			ShellMap.findShellMaps(exportDir);
			
		}
		
	}

}
