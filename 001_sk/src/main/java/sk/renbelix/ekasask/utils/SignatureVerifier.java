/*
 * Checks a SHA256withRSA signature over a byte array against one public key held as a Base64
 * constant. Any failure in key parsing or verification is thrown to the caller.
 */
package sk.renbelix.ekasask.utils;

import java.security.PublicKey;
import java.security.Signature;

import sk.renbelix.platform.Platform;

public final class SignatureVerifier
{
    private static final String PUBLIC_KEY_BASE64 = "LS0tLS1CRUdJTiBQVUJMSUMgS0VZLS0tLS0KTUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUEyRXdFbTJwMHdrUXFLaVd3ck9ETgovUlhQY0tkSjFvbXgrbXpMcWM3UFc1eUNqUEhjSlZoTXBtL3hRY0ZEcnZBSkFhRDVHdEJHWkV6dW80UnFTd29jCi9ZQkZlNjF0dkhuRFdxN256M29JbXptTlEybFBWVEMrNGFMNExNaDV5TDFhN3pGR0w2RldCcUQza2s2RFA1aGoKWmNqYzlIU3YzbW56Ni84dFk2RDVFT1BIejJFbm9Tek5hMjVsTW5zeFczbUlrd3ZnMEpXWjRlR1dDWmhqa1Q2MQpacFZTSitrZENTd28xYWpnQzRZZlNxWTNhVGZvZ2t4MTNYZjA0ZmplcisvTWR1SGJyVW1FTkp2UDJPL29TSWNXCk9GREpWWDR4TmU0cTdnVnFHd3pXeWw2cENWM3JBWGtUYjVPNFZlVTUwMnN1TXE3VHQyZzVCRWRXbVV1VTV4UXcKZlFJREFRQUIKLS0tLS1FTkQgUFVCTElDIEtFWS0tLS0t";

	private static boolean verifyWithKey(final byte[] bytes, final byte[] array, final PublicKey key) throws Exception
	{
		// A new Signature object per call keeps calls independent of each other.
		final Signature instance = Signature.getInstance("SHA256withRSA");
		instance.initVerify(key);
		instance.update(bytes);
		return instance.verify(array);
	}

	/**
	 * The key is decoded and parsed again on every call; a signature that does not match gives
	 * false.
	 */
	public static boolean verify(final byte[] bytes, final byte[] signature) throws Exception
    {
        return verifyWithKey(bytes, signature, root.class_.PemKeys.parsePublicKey(new String(Platform.Base64Decode(PUBLIC_KEY_BASE64))));
    }
}
