/*
 * Defines a logging contract with five severities, each taking a message with or without a
 * Throwable, plus handler, filter, level and parent-handler controls that use java.util.logging
 * types.
 */
package sk.renbelix.common.logs;

import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;

public interface Logger {

	void debug(String message);

	void debug(String message, Throwable exception);

	void error(String message);

	void error(String message, Throwable exception);

	void fatal(String message);

	void fatal(String message, Throwable exception);

	void info(String message);

	void info(String message, Throwable exception);

	void warn(String message);

	void warn(String message, Throwable exception);

	void addHandler(Handler handler);

	void removeHandler(Handler handler);

	void removeAllHandler();

	void setFilter(Filter filter);

	void setLevel(Level level);

	void setUseParentHandlers(boolean useParentHandlers);

}
