/*
 * Adapts the Logger interface onto a named java.util.logging logger. Each call maps to a
 * java.util.logging level: debug to FINE, info to INFO, warn to WARNING, and both error and fatal
 * to SEVERE, so fatal entries cannot be told apart from error entries in the output. The static
 * block sets the SimpleFormatter pattern when the class loads, before any logger is built here.
 */
package sk.renbelix.common.logs;

import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;

public class LoggerJava implements Logger {

	private java.util.logging.Logger logger;

	static {
		// [date time] [level  ] message
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tF %1$tT] [%4$-7s] %5$s %n");
	}

	/**
	 * LoggerManager finds this public static getLogger(String) by reflection, so its name and
	 * signature must stay as they are.
	 */
	public static Logger getLogger(String name) {
		return new LoggerJava(name);
	}

	public LoggerJava(String name) {
		logger = java.util.logging.Logger.getLogger(name);
		// At INFO, debug calls at FINE are dropped until setLevel lowers the level.
		logger.setLevel(Level.INFO);
	}

	@Override
	public void debug(String message) {
		logger.log(Level.FINE, message);
	}

	@Override
	public void debug(String message, Throwable exception) {
		logger.log(Level.FINE, message, exception);
	}

	@Override
	public void error(String message) {
		logger.log(Level.SEVERE, message);
	}

	@Override
	public void error(String message, Throwable exception) {
		logger.log(Level.SEVERE, message, exception);
	}

	@Override
	public void fatal(String message) {
		logger.log(Level.SEVERE, message);
	}

	@Override
	public void fatal(String message, Throwable exception) {
		logger.log(Level.SEVERE, message, exception);
	}

	@Override
	public void info(String message) {
		logger.log(Level.INFO, message);
	}

	@Override
	public void info(String message, Throwable exception) {
		logger.log(Level.INFO, message, exception);
	}

	@Override
	public void warn(String message) {
		logger.log(Level.WARNING, message);
	}

	@Override
	public void warn(String message, Throwable exception) {
		logger.log(Level.WARNING, message, exception);

	}

	@Override
	public void addHandler(Handler handler) {
		logger.addHandler(handler);
	}

	@Override
	public void removeHandler(Handler handler) {
		logger.removeHandler(handler);
	}

	@Override
	public void removeAllHandler() {
		// Loops over the array returned by getHandlers, so removing handlers inside the loop does
		// not disturb the iteration.
		for (Handler handler : logger.getHandlers()) {
			logger.removeHandler(handler);
		}
	}

	@Override
	public void setFilter(Filter filter) {
		logger.setFilter(filter);
	}

	@Override
	public void setLevel(Level level) {
		logger.setLevel(level);
	}

	@Override
	public void setUseParentHandlers(boolean useParentHandlers) {
		logger.setUseParentHandlers(useParentHandlers);
	}

}
