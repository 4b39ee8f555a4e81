/*
 * Routes the project's Logger calls to a java.util.logging logger: debug goes to FINE, info to
 * INFO, warn to WARNING, and error and fatal to SEVERE. The overloads that take a Throwable pass
 * it along so handlers can print its stack trace.
 */
package sk.renbelix.eKasaSK.lib.logger;

import java.util.logging.Level;

/**
 * Logger writing through java.util.logging (Logger.LOGGER_JAVA_LOG). java.util.logging has no
 * fatal level, so fatal is logged as SEVERE like error.
 */
public class LoggerJava extends Logger {

	private final java.util.logging.Logger logger;

	public LoggerJava(final String name) {
		// getLogger returns the same shared logger for equal names, so instances created with one
		// name share its level and handlers.
		logger = java.util.logging.Logger.getLogger(name);
	}

	@Override
	public void debug(final String text) {
		// FINE is below the default INFO threshold of java.util.logging, so debug text is dropped
		// unless the logger and handler levels are lowered.
		logger.log(Level.FINE, text);
	}

	@Override
	public void debug(final String text, final Throwable ex) {
		logger.log(Level.FINE, text, ex);
	}

	@Override
	public void info(final String text) {
		logger.log(Level.INFO, text);
	}

	@Override
	public void info(final String text, final Throwable ex) {
		logger.log(Level.INFO, text, ex);
	}

	@Override
	public void warn(final String text) {
		logger.log(Level.WARNING, text);
	}

	@Override
	public void warn(final String text, final Throwable ex) {
		logger.log(Level.WARNING, text, ex);
	}

	@Override
	public void error(final String text) {
		logger.log(Level.SEVERE, text);
	}

	@Override
	public void error(final String text, final Throwable ex) {
		logger.log(Level.SEVERE, text, ex);
	}

	@Override
	public void fatal(final String text) {
		logger.log(Level.SEVERE, text);
	}

	@Override
	public void fatal(final String text, final Throwable ex) {
		logger.log(Level.SEVERE, text, ex);
	}
}
