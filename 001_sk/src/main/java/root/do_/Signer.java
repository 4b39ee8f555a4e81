/*
 * Declares two signing operations driven by a SignatureConfig: one yields an ItemData, the other
 * an EkasaRequest. Their throws lists let implementations pass XML parsing, canonicalization,
 * certificate, keystore, credential and WS-Security failures straight to the caller.
 */
package root.do_;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.CredentialException;
import org.xml.sax.SAXException;

public interface Signer
{
	ItemData sign(SignatureConfig req) throws IOException,
			ParserConfigurationException, InvalidCanonicalizerException,
			CanonicalizationException, SAXException, CertificateException,
			SignatureException, ParseException, NoSuchAlgorithmException,
			WSSecurityException, KeyStoreException, CredentialException;

	/**
	 * Unlike sign, this operation declares no XML parser, SAX or canonicalization exceptions.
	 */
	EkasaRequest createRequest(SignatureConfig req) throws NoSuchAlgorithmException,
			SignatureException, ParseException, IOException,
			WSSecurityException, CertificateException, KeyStoreException,
			CredentialException;

}
