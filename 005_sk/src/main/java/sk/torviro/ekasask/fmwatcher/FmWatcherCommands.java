/*
 * Holds the command text that the watcher compares with each line of _fm.command.
 */
package sk.torviro.ekasask.fmwatcher;

public class FmWatcherCommands {
	public static final String STOP = "STOP";
}
