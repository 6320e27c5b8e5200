/*
 * Runs a configured command file through "cmd /c" when the hook fires. configure resolves the file
 * against the resource folder and fails if it is absent. execute runs it and copies non-empty
 * output lines to the task log. It logs rather than rethrows any failure, including a non-zero
 * exit code.
 */
package com.eltetra.css.engine.hook;

import com.eltetra.css.engine.Configuration;
import com.eltetra.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.apache.commons.io.FilenameUtils;

public class CommandLineHook extends AbstractTaskHook {
  
  protected String command;
    
  public void configure() throws Exception {
    super.configure();
    command = getRequiredParam("command");   
    // An absolute command path is used as it stands rather than being joined onto the resource
    // folder.
    command = FilenameUtils.concat(Configuration.getResourceFolder(), command);    
    File f = new File(command);
    if (!f.exists()) {
      Exception e = new Exception("Command file does not exist: "+StringUtils.singleQuote(command));
      logger.fatal(e.getMessage(),e);
      throw e;
    }
                   
  }  
  
  public void initialize() throws Exception {
    super.initialize();
     }
  
  public void execute() throws Exception {
    try {
    	    	
      runCommand(command);
    
    } catch(Exception e) {
      logger.error(e.getMessage(), e);
    }
  }
  
  private void runCommand(String sysCmd) throws Exception {
    logger.debug("Running command: " + sysCmd);
    String[] cmdArgs = {"cmd", "/c", sysCmd}; 
    // Standard error is merged into standard output, so the loop below drains both and the
    // command cannot block on a full error pipe.
    Process pr = new ProcessBuilder(cmdArgs).redirectErrorStream(true).start();
    // Closing standard input right away makes a command that reads input see end of input instead
    // of waiting forever.
    pr.getOutputStream().close();
    
    BufferedReader input = new BufferedReader(new InputStreamReader(
        pr.getInputStream()));
    
    String line = null;
    // Both streams' lines go to the task log.
    while ((line = input.readLine()) != null) {
      if (StringUtils.isEmpty(line))
        continue;
      taskLogger.info(line);
    }
    input.close();
    
    int exitCode = pr.waitFor();
    
    if (exitCode != 0) {
      throw new Exception("An unknown error occurred in command: "+StringUtils.singleQuote(sysCmd));
    }

  }
  
}
