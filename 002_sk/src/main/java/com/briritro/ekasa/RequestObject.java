/*
 * Contract for a message that is built and sent using a Configuration. prepareRequest produces the
 * request text together with its PKP and OKP. sendData delivers the message and returns the
 * outcome as a ResponseObject. The checked exceptions cover I/O, XML parsing and canonicalisation,
 * signing, keystore, certificate and WS-Security failures.
 */
package com.briritro.ekasa;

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

public interface RequestObject {

	/**
	 * Every listed checked exception must be caught or declared by any caller of sendData.
	 */
	public ResponseObject sendData(Configuration cnf) throws IOException, ParserConfigurationException, CanonicalizationException, CertificateException, SignatureException, SAXException, InvalidCanonicalizerException, ParseException, NoSuchAlgorithmException, WSSecurityException, KeyStoreException, CredentialException;
	public PreparedRequest prepareRequest(Configuration cnf) throws NoSuchAlgorithmException, SignatureException, ParseException, IOException, WSSecurityException, CertificateException, KeyStoreException, CredentialException;
	
}
