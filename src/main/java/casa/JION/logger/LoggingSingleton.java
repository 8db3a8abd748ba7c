/*
 * Keeps one logger per JVM, named casa.JION and built on first use, that appends to the file at
 * Configuration.logger_path. Its records reach the parent console handlers only in verbose mode,
 * and each call to log names its source class and method.
 */
package casa.JION.logger;

import casa.JION.configuration.Configuration;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * The JION log, written into Configuration.logger_path, and on the console too when verbose.
 */
public class LoggingSingleton {

	private static LoggingSingleton instance = null;

	private Logger logger = Logger.getLogger("casa.JION");

	private LoggingSingleton() {
		// With parent handlers off, records go only to the file handler added below.
		logger.setUseParentHandlers(Configuration.getJionVerbose());
		try {
			// true makes the handler append to an existing log file instead of truncating it.
			FileHandler handler = new FileHandler(Configuration.logger_path, true);
			handler.setFormatter(new SimpleFormatter());
			logger.addHandler(handler);
		} catch (IOException e) {
			// If the file can't be opened, the stack trace is printed and the logger keeps working
			// without a file handler.
			e.printStackTrace();
		}
	}

	public static synchronized LoggingSingleton getInstance() {
		if (instance == null)
			instance = new LoggingSingleton();
		return instance;
	}

	public void log(Level level, String sourceClass, String sourceMethod, String message) {
		logger.logp(level, sourceClass, sourceMethod, message);
	}
}
