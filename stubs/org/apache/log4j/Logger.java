// Stand-in for log4j's Logger: a named logger that hands each message on to java.util.logging.
package org.apache.log4j;

public class Logger {

	private final java.util.logging.Logger delegate;

	private Logger(String name) {
		delegate = java.util.logging.Logger.getLogger(name);
	}

	public static Logger getLogger(Class clazz) {
		return new Logger(clazz.getName());
	}

	public void log(Level level, Object message) {
		delegate.log(level.julLevel, String.valueOf(message));
	}
}
