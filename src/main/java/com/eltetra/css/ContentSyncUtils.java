package com.eltetra.css;

import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;

/**
 * Configures log4j from the resource folder and returns the logger used by the rest of the sync
 * run.
 */
public class ContentSyncUtils {
	
	public static Log configureLogging(String workingFolder, String resourceFolder) throws Exception{
		String logFile = FilenameUtils.concat(resourceFolder, "log4j.properties");
		Properties p = new Properties();
		// A missing file throws before any logging is configured.
		try (FileInputStream in = new FileInputStream(logFile)) {
			p.load(in);
		}
		PropertyConfigurator.configure(p);
		
		Logger tl = Logger.getRootLogger();
		Appender appender = tl.getAppender("fileout");
		
		// Resolve the rolling log file relative to the working folder
		if(appender instanceof RollingFileAppender){
            RollingFileAppender ra = (RollingFileAppender) appender;
            String fileName = ra.getFile();
            // FilenameUtils.concat returns the second path unchanged when it is absolute, so an
            // absolute log path in the properties is kept.
            String fullFileName = FilenameUtils.concat(workingFolder, fileName);
            ra.setFile(fullFileName);
            // reopen the file at the new path
            ra.activateOptions();
		}
		
		return LogFactory.getLog(ContentSyncMain.class);
	}
}
