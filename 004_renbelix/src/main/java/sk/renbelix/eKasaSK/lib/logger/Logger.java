/*
 * Defines a logging facade with five levels, each with and without a throwable. createLogger picks
 * the concrete subclass from the static LOGGER_TYPE, so that field must be set before loggers are
 * created.
 */
package sk.renbelix.eKasaSK.lib.logger;

public abstract class Logger {
	public static final int LOGGER_NONE = 0;
	public static final int LOGGER_LOG4J = 1;
	public static final int LOGGER_JAVA_LOG = 2;
	
	/**
	 * Read on each createLogger call, so a change affects only loggers created afterwards.
	 */
	public static int LOGGER_TYPE = LOGGER_NONE;
	
	public abstract void debug(final String text);
	
	public abstract void debug(final String text, final Throwable ex);
	
	public abstract void info(final String text);
	
	public abstract void info(final String text, final Throwable ex);
	
	public abstract void warn(final String text);
	
	public abstract void warn(final String text, final Throwable ex);
	
	public abstract void error(final String text);
	
	public abstract void error(final String text, final Throwable ex);
	
	public abstract void fatal(final String text);
	
	public abstract void fatal(final String text, final Throwable ex);
	
	public static Logger createLogger(final String name) {
		try {
			// Any other value, LOGGER_LOG4J included, falls to the default branch and gets
			// LoggerNone.
			switch (LOGGER_TYPE) {
				case LOGGER_JAVA_LOG: {
					System.out.println("Initializing JavaLog");
					return new LoggerJava(name);
				}
				default: {
					return new LoggerNone(name);
				}
			}
		} catch (final Exception e) {
			// Construction failures are printed and fall back to LoggerNone, so callers never
			// receive null.
			e.printStackTrace();
		}
		return new LoggerNone(name);
	}	
}
