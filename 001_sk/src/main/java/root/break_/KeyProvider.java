/*
 * Declares where RSA keys come from: the server's public key, this side's key pair, a label and an
 * identifier. Each getter may fail with KeyProviderException, and reset may fail with
 * SessionException.
 */
package root.break_;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public interface KeyProvider
{
	public RSAPublicKey getServerPublicKey()
		throws KeyProviderException;

	public RSAPrivateKey getPrivateKey()
		throws KeyProviderException;

	public RSAPublicKey getPublicKey()
		throws KeyProviderException;

	public String getLabel()
		throws KeyProviderException;

	public String getIdentifier()
		throws KeyProviderException;

	public void reset()
		throws SessionException;

}
