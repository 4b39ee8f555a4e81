/*
 * Derives the security values a request needs from the shared Signature and MessageDigest. Signing
 * the receipt plaintext gives the raw PKP. Hashing the PKP with SHA-1 gives the OKP, an upper-case
 * hex code split into five dashed groups. A random UUID and the software id are stored next to
 * them. For XML, the body is canonicalised with inclusive C14N 1.0 and then turned into a Base64
 * SHA-256 digest or a Base64 signature. The Signature and MessageDigest objects are reused across
 * calls, so each call's data goes through the same instances one after another.
 */
package com.briritro.ekasa;

import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.Formatter;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class Encryption {
	
	private KeyStore ks;
	private Signature signature;
	private MessageDigest md;
	private String plaintext;
	private X509Certificate certificate;
	private String alias;
	private String password;
	private String path;
	/**
	 * Raw signature bytes of the plaintext, set by GenerateSecrets.
	 */
	private byte[] pkp;
	/**
	 * SHA-1 of pkp as dashed upper-case hex, so it changes whenever pkp does.
	 */
	private String okp;
	private String SWID;
	private String UUID;
	

	public Encryption(KeyStore ks, Signature signature, MessageDigest md, X509Certificate certificate, String alias, String password, String path) {
		this.ks = ks;
		this.signature = signature;
		this.md = md;
		this.certificate = certificate;
		this.alias = alias;
		this.password = password;
		this.path = path;
	}

	public String getAlias() {
		return alias;
	}

	public String getPassword() {
		return password;
	}

	public String getPath() {
		return path;
	}
	
	public KeyStore getKs() {
		return ks;
	}

	public void setKs(KeyStore ks) {
		this.ks = ks;
	}

	/**
	 * PKP has to be computed before OKP because OKP is derived from it; each call also draws a new
	 * UUID.
	 */
	public void GenerateSecrets (String plaintext, String swid) throws SignatureException, ParseException, NoSuchAlgorithmException, UnsupportedEncodingException{
		this.plaintext 	= plaintext;
		this.setPkp (CalculatePKP ());
		this.setOkp (CalculateOKP (this.getPkp ()));
		this.setSWID (swid);
		this.setUUID (GenerateUUID ());
	}
	
	/**
	 * Sets only SWID and UUID; pkp and okp keep whatever an earlier GenerateSecrets left, or null.
	 */
	public void GenerateSecretsLocation(String swid) throws NoSuchAlgorithmException, UnsupportedEncodingException{
		this.setSWID (swid);
		this.setUUID (GenerateUUID ());
	}
	
	private String GenerateUUID (){
		return java.util.UUID.randomUUID ().toString ();
	}

	/**
	 * Signs the plaintext and returns the raw signature (PKP)
	 */
	private byte[] CalculatePKP () throws SignatureException, UnsupportedEncodingException {
		// sign() resets the Signature to its freshly initialised state, which is what lets
		// SignBody reuse the same object afterwards.
		signature.update (this.plaintext.getBytes ("UTF-8"));
		return signature.sign ();
	}
	
	/**
	 * 
	 *  Generates SWID
	 *  
	 *  @param company
	 *  
	 *  @param product
	 *  
	 *  @param version
	 *  
	 *  @return
	 * @throws UnsupportedEncodingException 
	 * @throws NoSuchAlgorithmException 
	 */
	
	private String CalculateSWID(String company, String product, String version) throws NoSuchAlgorithmException, UnsupportedEncodingException{
		// The parts are joined without separators, so ("ab","c") and ("a","bc") give the same
		// 40-character lowercase hex SHA-1.
		StringBuilder message = new StringBuilder ();
		message.append(company).append (product).append (version);
		MessageDigest md = MessageDigest.getInstance ("SHA-1");
		
		return byteArray2Hex (md.digest (message.toString ().getBytes ("UTF-8")));
		
	}
	
	/**
	 *
	 * @param pkp = a byte array
	 * @return
	 * @throws NoSuchAlgorithmException
	 * @throws ParseException
	 */
	private String CalculateOKP( final byte[] pkp) throws NoSuchAlgorithmException, ParseException {
		//hash this byte array with SHA-1
		MessageDigest md = MessageDigest.getInstance ("SHA-1");
		// SHA-1 yields 20 bytes, that is 40 hex characters, which the next line cuts into five
		// groups of 8.
		String hash_sha1 = byteArray2Hex (md.digest (pkp));
		// Example: "0123456789abcdef0123456789abcdef01234567" becomes
		// "01234567-89ABCDEF-01234567-89ABCDEF-01234567" after upper-casing.
		String str = hash_sha1.substring (0,8) + "-" + hash_sha1.substring (8,16) + "-" + hash_sha1.substring (16, 24) + "-" + hash_sha1.substring (24, 32) + "-" + hash_sha1.substring (32);
		return str.toUpperCase ();
	}
	
	private String byteArray2Hex(final byte[] hash) {
	    Formatter formatter = new Formatter ();
	    
	    for (byte b : hash) {
	        // Formatter renders a negative byte as its unsigned value, so -1 becomes "ff", and
	        // every byte gives exactly two digits.
	        formatter.format ("%02x", b);
	    }
	    return formatter.toString ();
	}

    /**
     * Function signs the canonicalized body of the message
     *
     * @param body Document to be signed
     * @return Base64 encoded signature
     * @throws InvalidCanonicalizerException
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws CanonicalizationException
     * @throws SignatureException
     */
    public String SignBody(String body) throws InvalidCanonicalizerException, IOException, ParserConfigurationException, SAXException, CanonicalizationException, SignatureException {

        // The canonicalizer parses the input text, hence the parser and SAX exceptions; it relies
        // on Init.init() having run in Configuration.
        Canonicalizer canon = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        byte[] canonXmlBytes = canon.canonicalize(body.getBytes("UTF-8"));

        // The same Signature is used here as for PKP, so a sign call must finish before another
        // update starts.
        signature.update(canonXmlBytes);
        byte[] xml_signature = signature.sign();

        return getBase64Encoded(xml_signature);
    }

    /**
     * Function generate SOAP body digest
     *
     * @param body Document to be digested
     * @return document digest
     * @throws InvalidCanonicalizerException
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws CanonicalizationException
     */
    public String generateDigest(String body) throws InvalidCanonicalizerException, IOException, ParserConfigurationException, SAXException, CanonicalizationException {

        Canonicalizer canon = Canonicalizer.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
        byte[] canonXmlBytes = canon.canonicalize(body.getBytes("UTF-8"));
        String canonXmlString = new String (canonXmlBytes, "UTF-8");
        // md is the SHA-256 instance from Configuration; digest() resets it, so each call hashes
        // only this body.
        return getBase64Encoded(md.digest(canonXmlString.getBytes("UTF-8")));
    }
	
	public X509Certificate getCertificate() {
		return certificate;
	}
	
	public byte[] getPkp() {
		return pkp;
	}

	private void setPkp (byte[] pkp) {
		this.pkp = pkp;
	}

	public String getOkp() {
		return okp;
	}

	private void setOkp(String okp) {
		this.okp = okp;
	}

	public String getSWID() {
		return SWID;
	}

	private void setSWID(String SWID) {
		this.SWID = SWID;
	}

	public String getUUID() {
		return UUID;
	}

	private void setUUID(String uUID) {
		UUID = uUID;
	}

	/**
	 * Get Base64 encoded string
	 * @param text
	 * @return
	 */
	private String getBase64Encoded(byte[] text){
		return xBase64.toString (text);
	}
}
