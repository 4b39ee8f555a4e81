/*
 * Holds an integer state reported by an FM source, together with the creation time in
 * milliseconds; all fields are fixed when it is constructed.
 */
package sk.renbelix.eKasaSK.lib.holder;

import sk.renbelix.eKasaSK.lib.LowLevelFMInterface;

public class FMStateEvent {

	private long when;
	private LowLevelFMInterface source;
	private int state;
	
	public FMStateEvent(LowLevelFMInterface source, int state) {
		super();
		this.source = source;
		this.state = state;
		when = System.currentTimeMillis();
	}
	
	public long getWhen() {
		return when;
	}

	public LowLevelFMInterface getSource() {
		return source;
	}

	public int getState() {
		return state;
	}
}
