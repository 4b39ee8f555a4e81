/*
 * Holds a boolean signal value reported by an FM source, stamped with the creation time in
 * milliseconds; every field is set once in the constructor and never changed.
 */
package sk.renbelix.eKasaSK.lib.holder;

import sk.renbelix.eKasaSK.lib.LowLevelFMInterface;

public class FMSignalEvent {

	private long when;
	private LowLevelFMInterface source;
	private boolean signal;
	
	public FMSignalEvent(LowLevelFMInterface source, boolean signal) {
		super();
		this.source = source;
		this.signal = signal;
		when = System.currentTimeMillis();
	}
	
	public long getWhen() {
		return when;
	}

	public LowLevelFMInterface getSource() {
		return source;
	}

	public boolean isSignal() {
		return signal;
	}
	
}
