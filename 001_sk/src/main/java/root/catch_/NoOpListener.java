package root.catch_;

/**
 * Listener that ignores every callback; the private constructor allows creation only from within
 * this class.
 */
final class NoOpListener implements SecureSession.StatusListener {

	private SecureSession.Builder owner;

	private NoOpListener(SecureSession.Builder invokeClassMethods) {
		this.owner = invokeClassMethods;
	}

	@Override
	public final void if__3() {
	}

	@Override
	public final void for__3() {
	}

	@Override
	public final void int__2() {
	}

	@Override
	public final void new__2() {
	}

	@Override
	public final void try__2() {
	}

	@Override
	public final void byte__2() {
	}

	@Override
	public final void case__2() {
	}

	@Override
	public final void char__2() {
	}

	@Override
	public final void else__2() {
	}

	@Override
	public final void goto__2() {
	}
}
