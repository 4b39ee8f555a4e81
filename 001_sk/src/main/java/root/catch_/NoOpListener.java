/*
 * StatusListener in which every callback is empty, so session events passed to it have no effect.
 * It keeps the SecureSession.Builder it was created with.
 */
package root.catch_;

final class NoOpListener implements SecureSession.StatusListener {

	private SecureSession.Builder owner;

	private NoOpListener(SecureSession.Builder invokeClassMethods) {
		this.owner = invokeClassMethods;
	}

	@Override
	public final void onDisconnected() {
	}

	@Override
	public final void onConnecting() {
	}

	@Override
	public final void onSendStart() {
	}

	@Override
	public final void onKeepAlive() {
	}

	@Override
	public final void onSendEnd() {
	}

	@Override
	public final void onReceiveStart() {
	}

	@Override
	public final void onConnected() {
	}

	@Override
	public final void onReceiveEnd() {
	}

	@Override
	public final void onError() {
	}

	@Override
	public final void onClose() {
	}
}
