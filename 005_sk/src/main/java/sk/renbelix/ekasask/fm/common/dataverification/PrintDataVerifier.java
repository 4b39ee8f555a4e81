package sk.renbelix.ekasask.fm.common.dataverification;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs raw print data the daemon hands to the core (binary print items), so that the print data
 * can be told apart from data that did not pass through the daemon. The key is made once per run
 * by {@link #init()}; the signature is an HMAC-SHA256 of the data.
 */
public final class PrintDataVerifier {

	private static final String ALGORITHM = "HmacSHA256";

	private static SecretKeySpec key;

	private PrintDataVerifier() {
	}

	public static synchronized void init() {
		if (key == null) {
			byte[] secret = new byte[32];
			new SecureRandom().nextBytes(secret);
			key = new SecretKeySpec(secret, ALGORITHM);
		}
	}

	public static byte[] signData(byte[] data) {
		init();
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(key);
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
