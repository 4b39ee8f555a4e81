package root.catch_;

public final class IfClosure implements Runnable {

	private SecureSession owner;

	public IfClosure(SecureSession invokeClass) {
		this.owner = invokeClass;
	}

	@Override
	public final void run() {
		try {
			// The keepalive stops itself when either owner flag is cleared.
			if (!this.owner.int__2 || !this.owner.for__3) {
				this.owner.super_.shutdown();
				return;
			}
			SecureSession.access$300(this.owner);
		} catch (Exception e) {
			this.owner.goto__2();
			SecureSession.access$400(this.owner, false);
			this.owner.catch_.set(false);
			this.owner.do__4.error("Keepalive sheduler exception: " + e);
			this.owner.super_.shutdown();
			this.owner.short_.if__3();
		}
	}
}
