/*
 * Keep-alive task for a SecureSession's executor. It shuts the executor down once the session is
 * not both secured and connected, and otherwise runs the check. Any exception closes the session,
 * clears its state and reports a disconnection.
 */
package root.catch_;

public final class IfClosure implements Runnable {

	private SecureSession owner;

	public IfClosure(SecureSession invokeClass) {
		this.owner = invokeClass;
	}

	@Override
	public final void run() {
		try {
			if (!this.owner.secured || !this.owner.connected) {
				this.owner.keepAliveExecutor.shutdown();
				return;
			}
			SecureSession.runKeepAliveCheck(this.owner);
		} catch (Exception e) {
			this.owner.close();
			SecureSession.clearSecured(this.owner, false);
			this.owner.keepAliveActive.set(false);
			this.owner.log.error("Keepalive sheduler exception: " + e);
			this.owner.keepAliveExecutor.shutdown();
			this.owner.statusListener.onDisconnected();
		}
	}
}
