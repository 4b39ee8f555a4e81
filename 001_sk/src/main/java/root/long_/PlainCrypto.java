/*
 * Pass-through Crypto for unencrypted traffic: initialize does nothing.
 */
package root.long_;

/**
 * Plain crypto implementation wrapper
 */
public final class PlainCrypto implements Crypto {

	@Override
	public final void initialize() {
		// nothing to initialize
	}
	
	@Override
	public final byte[] encrypt(final byte[] bytes) {
		// Returns the caller's own array, so encrypt and decrypt share it with the caller.
		return bytes;
	}

	@Override
	public final byte[] decrypt(final byte[] bytes) {
		return bytes;
	}
	
	@Override
	public final String toString() {
		return "Unencrypted";
	}
}
