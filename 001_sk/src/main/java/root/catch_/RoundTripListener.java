/*
 * RttListener holding a SecureSession.Builder; its onRtt ignores each round-trip time it is given.
 */
package root.catch_;

final class RoundTripListener implements SecureSession.RttListener {

	private SecureSession.Builder owner;

	private RoundTripListener(SecureSession.Builder invokeClassMethods) {
		this.owner = invokeClassMethods;
	}

	@Override
	public final void onRtt(long nanoseconds) {
	}
}
