package sk.renbelix.eKasaSK.lib.logger;

/**
 * Logger that drops every message (Logger.LOGGER_NONE).
 */
public class LoggerNone extends Logger {

	/**
	 * The name is ignored; every instance behaves the same.
	 */
	public LoggerNone(final String name) {
	}

	/**
	 * Every level, with or without a Throwable, discards its message.
	 */
	@Override
	public void debug(final String text) {
	}

	@Override
	public void debug(final String text, final Throwable ex) {
	}

	@Override
	public void info(final String text) {
	}

	@Override
	public void info(final String text, final Throwable ex) {
	}

	@Override
	public void warn(final String text) {
	}

	@Override
	public void warn(final String text, final Throwable ex) {
	}

	@Override
	public void error(final String text) {
	}

	@Override
	public void error(final String text, final Throwable ex) {
	}

	@Override
	public void fatal(final String text) {
	}

	@Override
	public void fatal(final String text, final Throwable ex) {
	}
}
