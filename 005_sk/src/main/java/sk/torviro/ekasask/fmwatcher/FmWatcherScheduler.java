package sk.torviro.ekasask.fmwatcher;

import java.util.Timer;

import sk.renbelix.ekasask.fm.interfaces.GUIThreadListener;

/**
 * Trieda zabezpecuje naplanovanie vlakna pre monitorovanie prikazoveho suboru
 */
public class FmWatcherScheduler {

	private GUIThreadListener listener;

	public FmWatcherScheduler(GUIThreadListener listener) {
		this.listener = listener;
	}

	public void init(long period) {
		Timer timer = new java.util.Timer(true);
		// Runs first at once, then every period milliseconds; the timer thread is a daemon, so it
		// does not keep the process alive.
		timer.schedule(new FmWatcherRunnable(listener), 0, period); // Naplanuj cinnost v Zadanych casoch
	}
}
