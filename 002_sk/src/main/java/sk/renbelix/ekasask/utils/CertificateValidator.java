/*
 * Loads a keystore from the authentication data with the given password and reads the certificate
 * stored under the configured alias. From that certificate it takes the expiry date and extracts
 * dic and dkp from the subject common name. Everything is decided in the constructor, and the
 * getters only report what it found. isValid is true only when a matching subject entry was
 * parsed. Any exception during loading or reading sets valid to false.
 */
package sk.renbelix.ekasask.utils;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import sk.renbelix.ekasask.xmlparser.AuthenticationData;

/**
 * Add certificate check
 */
public class CertificateValidator {

	private AuthenticationData authentificationData;
	private String password;
	private Date validTo;
	private String dic;
	private String dkp;
	private boolean valid = false;

	public CertificateValidator(AuthenticationData authentificationData, String password) {
		this.authentificationData = authentificationData;
		this.password = password;
		ByteArrayInputStream stream = new ByteArrayInputStream(authentificationData.getKeystoreData());
		valid = false;
		try {
			KeyStore keystore = KeyStore.getInstance(authentificationData.getKeyStoreType());
			keystore.load (stream, password.toCharArray());
			Certificate cert = keystore.getCertificate(authentificationData.getCertificateAlias());
			if (cert instanceof X509Certificate) {
				    // expected subject part: CN=VATSK-<dic> POKLADNICA <dkp>

					X509Certificate certificate = (X509Certificate) cert;
					// validTo is read before the subject check, so it can be non-null even when
					// isValid returns false.
					validTo = certificate.getNotAfter();
					X500Principal principal = certificate.getSubjectX500Principal();
			        // The subject name is split on commas and each part is checked in turn. For a
			        // part CN=VATSK-123 POKLADNICA 456, splitting on spaces gives three pieces:
			        // dkp becomes 456 and dic becomes 123, the text after the nine-character
			        // CN=VATSK- prefix. Only the first matching part is used.
			        String[] params = principal.getName().split(",");
			        for (String param:params) {
			        	if (param.startsWith("CN=VATSK-")) {
			        		String[] parts = param.split(" ");
			        		if (parts.length >= 3 && parts[1].equals("POKLADNICA")) {
			        			dkp = parts[2];
			        			dic = parts[0].substring(9);
			        			valid = true;
			        			break;
			        		}
			        	}
			        }
			}
		} catch (Exception e) {
			valid = false;
		}
	}

	public Date getValidTo() {
		return validTo;
	}

	public String getDic() {
		return dic;
	}

	public String getDkp() {
		return dkp;
	}

	public boolean isValid() {
		return valid;
	}


}
