package com.eltetra.css.engine.util;

import com.eltetra.css.engine.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;

/**
 * This contains helper methods for logging.
 *
 */
public class LoggerUtils {
	
	/**
	 * Obtain logger for a task.
	 * @param task The task name.
	 * @param clazz The owning class.
	 * @return
	 */
	public static Log getTaskLogger(String task, Class<?> clazz) {
        // The task logger is named by the task name alone; clazz is ignored.
        String logName = getTaskLoggerName(task, clazz);
        Log logger = LogFactory.getLog(logName);
        return logger;
    }

	/**
	 * Obtain logger for the application.
	 * @param task The task name.
	 * @param clazz The owning class.
	 * @return
	 */
	public static Log getLogger(String task, Class<?> clazz) {
		String logName = getLoggerName(task, clazz);		
		Log logger = LogFactory.getLog(logName);		
		return logger;
    }
	
	/**
	 * Configure log file for the application.
	 */
	public static void configureLogger(String resourceFolder, String workingFolder)
	{
		// Errors go to stdout because log4j is not configured yet at this point.
		String logFile = FilenameUtils.concat(resourceFolder, "log4j.properties");
		
		// pre-load the properties.
		Properties p = new Properties();
		try {
			try (FileInputStream in = new FileInputStream(logFile)) {
				p.load(in);
			}
		} catch (Exception e) {
			System.out.println(e.getLocalizedMessage());
			e.printStackTrace();
			// can't run unless we get logging
			return;
		}
		
		// process the log file properties.
		String key = "log4j.appender.fileout.File";
		String fo = p.getProperty(key);
		if (!StringUtils.isEmpty(fo)) {
			// Relative paths are joined to workingFolder, e.g. "logs/app.log" under "/work" gives
			// "/work/logs/app.log"; an absolute value is returned as it stands.
			String foNew = FilenameUtils.concat(workingFolder, fo);
			p.setProperty(key, foNew);
		}
		
		// also resolve the appender directory against the working folder
		key = "log4j.appender.fileout.Directory";
		fo = p.getProperty(key);
		if (!StringUtils.isEmpty(fo)) {
			String foNew = FilenameUtils.concat(workingFolder, fo);
			p.setProperty(key, foNew);
		}
				
		// reconfigure now.
		PropertyConfigurator.configure(p);

	}

	/**
	 * Configures the task logger.
	 * @param taskName The task name.
	 * @param clazz The owning class.
	 */
	public static void configureTaskLogger(String taskName, Class<?> clazz)
	{
		String taskLoggerName = getTaskLoggerName(taskName, clazz);
		Logger tl = Logger.getLogger(taskLoggerName);
		tl.setLevel(Level.INFO);

		// log to task file
		String logFileName = FilenameUtils.concat(Configuration.getWorkingFolder(), "logs/") + taskName + "-sync.log";	
		File lf = new File(logFileName);
		// The parent folder has to exist before the appender opens the file.
		lf.getParentFile().mkdirs();
		
		Appender to = tl.getAppender("taskout");
		// Repeated calls for the same task add the "taskout" appender only once, so lines are not
		// written twice.
		if (to == null) {
			RollingFileAppender fa = new RollingFileAppender();
			fa.setName("taskout");
			fa.setFile(logFileName);
			fa.setLayout(new PatternLayout("%d{yyyy-MM-dd HH:mm:ss} %m%n"));
			fa.setAppend(true);
			// Must follow the setters; it opens the file with the settings made above.
			fa.activateOptions();

			tl.addAppender(fa);
		}
	}
	
	/**
	 * Determine the LoggerName for the Task.
	 * @param task
	 * @param clazz
	 * @return
	 */
	public static String getLoggerName(String task, Class<?> clazz) {
		// The name has the form "com.x.Cls [task]", so it is distinct from the task logger name.
		return clazz.getName() + " [" + task + "]";
	}

	/**
	 * Determine the LoggerName for the Task.
	 * @param task
	 * @param clazz
	 * @return
	 */
	public static String getTaskLoggerName(String task, Class<?> clazz) {
		// Only the task name is used, so tasks with the same name share one logger and one log
		// file.
		return task;
	}
	
	/**
	 * Logs a variable name and value. Only logs when at debug-level.
	 * @param logger The logger to use.
	 * @param name The variable name.
	 * @param value The value.
	 */
	public static void debug(Log logger, String name, String value) {
		String msg = "VARIABLE: " + name + "=" + value;
		logger.debug(msg);
	}
	
	/**
	 * Logs a variable name and int value. Only logs when at debug-level. 
	 * @param logger The logger to use.
	 * @param name The variable name.
	 * @param value The int value.
	 */
	public static void debug(Log logger, String name, int value) {
		debug(logger, name, String.valueOf(value));
	}
	
	
	/**
	 * Logs invocation. Only logs when at debug-level.
	 * @param logger The logger to use.
	 * @param functionName The function name.
	 */
	public static void enter(Log logger, String functionName) {
		String msg = "enter: " + functionName;
		logger.debug(msg);
	}
	
	/**
	 * Logs return. Only logs when at debug-level.
	 * @param logger The logger to use.
	 * @param functionName The function name.
	 */
	public static void exit(Log logger, String functionName) {
		String msg = "exit: " + functionName;
		logger.debug(msg);
	}
	
}
