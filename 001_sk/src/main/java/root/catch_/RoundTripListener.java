package root.catch_;

/**
 * Round-trip timing listener whose callback discards the measured nanoseconds.
 */
final class RoundTripListener implements if_.if__2 {

	private if_.do_ owner;

	private RoundTripListener(if_.do_ invokeClassMethods) {
		this.owner = invokeClassMethods;
	}

	@Override
	public final void do__4(long nanoseconds) {
	}
}
