/*
 * Keeps a process-wide cache of loggers by name, plus handler, filter and level rules keyed by
 * name prefix. getLogger builds each name once through a static getLogger(String) on the
 * configured class, turns it off and strips its handlers, then applies every stored rule whose
 * prefix the name starts with. addHandler, setFilter and setLevel store a rule and also push it
 * onto loggers already cached.
 */
package sk.renbelix.common.logs;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;

public class LoggerManager {

	private static final Map<String, Logger>  loggers      = new HashMap<String, Logger>();
	private static final Map<String, Handler> handlers     = new HashMap<String, Handler>();
	private static final Map<String, Filter>  filters      = new HashMap<String, Filter>();
	private static final Map<String, Level>   levels       = new HashMap<String, Level>();
	/**
	 * The class must declare a public static getLogger(String); changing it affects only names not
	 * yet cached.
	 */
	private static Class< ? extends Logger>   loggerClass  = LoggerJava.class;

	public static void setLoggerClass(Class< ? extends Logger> logger) {
		loggerClass = logger;
	}

	public synchronized static Logger getLogger(final String name) {
		if (loggers.containsKey(name)) { return loggers.get(name); }

		try {
			Method method = loggerClass.getMethod("getLogger", String.class);
			Logger logger = loggerClass.cast(method.invoke(null, name));
			logger.setUseParentHandlers(false);
			// A logger stays OFF unless a level rule matches, so with no rule "a.b.C" logs
			// nothing; a rule for "a.b" enables it.
			logger.setLevel(Level.OFF);
			logger.removeAllHandler();
			for (String pattern : handlers.keySet()) {
				if (name.startsWith(pattern)) {
					logger.addHandler(handlers.get(pattern));
				}
			}

			for (String pattern : filters.keySet()) {
				if (name.startsWith(pattern)) {
					logger.setFilter(filters.get(pattern));
				}
			}

			// When several prefixes match, HashMap order decides which filter or level is applied
			// last and wins.
			for (String pattern : levels.keySet()) {
				if (name.startsWith(pattern)) {
					logger.setLevel(levels.get(pattern));
				}
			}

			loggers.put(name, logger);
			return logger;
		} catch (Exception e) {
		}
		// Any reflection or invocation failure lands here, and nothing is cached for the name.
		return null;
	}

	public synchronized static boolean addHandler(String name, Handler handler) {
		boolean result = false;
		handlers.put(name, handler);
		// The rule is stored even when no cached logger matches, in which case the method returns
		// false.
		for (String logger : loggers.keySet()) {
			if (logger.startsWith(name)) {
				result = true;
				loggers.get(logger).addHandler(handler);
			}
		}
		return result;
	}

	public synchronized boolean removeHandler(Handler handler) {
		boolean sucess = false;
		Iterator<String> keys = handlers.keySet().iterator();
		while (keys.hasNext()) {
			String key = keys.next();
			// Compares by identity, so every prefix mapped to this same handler object is removed
			// through the iterator.
			if (handlers.get(key) == handler) {
				for (String logger : loggers.keySet()) {
					if (logger.startsWith(key)) {
						loggers.get(logger).removeHandler(handler);
						sucess = true;
					}
				}
				keys.remove();
			}
		}
		return sucess;
	}

	/**
	 * Detaches all handlers from every cached logger, including any not added through this class.
	 */
	public synchronized void removeAllHandler() {
		for (String logger : loggers.keySet()) {
			loggers.get(logger).removeAllHandler();
		}
		handlers.clear();
	}

	public static boolean setFilter(String name, Filter filter) {
		boolean result = false;
		filters.put(name, filter);
		for (String logger : loggers.keySet()) {
			if (logger.startsWith(name)) {
				result = true;
				loggers.get(logger).setFilter(filter);
			}
		}
		return result;
	}

	public static boolean setLevel(String name, Level level) {
		boolean result = false;
		levels.put(name, level);
		for (String logger : loggers.keySet()) {
			if (logger.startsWith(name)) {
				result = true;
				loggers.get(logger).setLevel(level);
			}
		}
		return result;
	}

}
