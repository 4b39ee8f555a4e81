package root.do_;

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
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/*
 * This class is used to sign plain text and derive tag identifiers
 * from the resulting signature.
 */
public class SwidGenerator {

	KeyStore keyStore;
	private Signature signatureEngine;
	private MessageDigest digest;
	private String text;
	X509Certificate certificate;
	String alias;
	String password;
	private String path;
	public byte[] signature;
	public String tagId;
	public String swid;
	public String uuid;
	private static byte CONST_3 = 3;
	private static byte CONST_23 = 23;
	private static byte CONST_27 = 27;
	private static byte CONST_28 = 28;
	private static byte CONST_29 = 29;
	private static byte CONST_43 = 43;
	private static byte CONST_44 = 44;
	private static byte CONST_45 = 45;
	private static byte CONST_59 = 59;
	private static byte CONST_58 = 58;
	private static byte CONST_75 = 75;
	private static byte CONST_47 = 47;
	private static byte CONST_46 = 46;
	private static byte CONST_91 = 91;
	private static byte CONST_90 = 90;
	private static byte CONST_29_PUBLIC = 29;
	private static byte CONST_48 = 48;

	/**
	 * The signature engine and digest are shared by all methods of this instance, so it should not
	 * be used from several threads at once.
	 */
	public SwidGenerator(KeyStore keyStore, Signature signatureEngine,
			MessageDigest digest, X509Certificate certificate,
			String alias, String password, String path) {
		super();
		this.keyStore = keyStore;
		this.signatureEngine = signatureEngine;
		this.digest = digest;
		this.certificate = certificate;
		this.alias = alias;
		this.password = password;
		this.path = path;
	}

	/**
	 * @return the alias
	 */
	public final String getAlias() {
		return alias;
	}

	/**
	 * @return the password
	 */
	public final String getPassword() {
		return password;
	}

	/**
	 * @return the path
	 */
	private String getPath() {
		return path;
	}
	
	/**
	 * @return the keyStore
	 */
	public final KeyStore getKeyStore() {
		return keyStore;
	}

	/**
	 * @param keyStore the keyStore to set
	 */
	private void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	/**
	 * @param text
	 *            : the ASCII String to sign
	 */
	public final void generate(String text, String alias)
			throws SignatureException, ParseException, NoSuchAlgorithmException,
			UnsupportedEncodingException {
		this.text = text;
		// text signature : from the plain text, sign and get the bytes
		// representation of the signed ASCII String
		signature = this.signText();

		// SHA-1 yields 20 bytes, so toHex gives 40 lowercase hex characters; the substrings below
		// rely on that fixed length.
		String generatedHash = SwidGenerator.toHex(MessageDigest.getInstance(
				"SHA-1").digest(signature));

		// Splits the 40 hex characters into five groups of 8 with four hyphens, e.g. "0123abcd..."
		// becomes "0123ABCD-........-........-........-........" after upper-casing (44 characters
		// in all).
		generatedHash = generatedHash.substring(0, 8) + "-"
				+ generatedHash.substring(8, 16) + "-"
				+ generatedHash.substring(16, 24) + "-"
				+ generatedHash.substring(24, 32) + "-"
				+ generatedHash.substring(32);
		// setting the Id of the tag
		tagId = generatedHash.toUpperCase();

		// The swid is set to the alias argument, not to the alias field given to the constructor.
		this.swid = alias;

		// The uuid is random on every call, so it is not derived from the text and differs between
		// runs, while tagId is the same for the same signature bytes.
		uuid = UUID.randomUUID().toString();
	}

	/**
	 * @param alias
	 *            the swid to set
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public final void initSwid(String alias) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		this.swid = alias;

		this.uuid = SwidGenerator.randomUuid();
	}

	private static String randomUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * @return a signed byte array from the text input
	 * @throws UnsupportedEncodingException
	 * @throws SignatureException
	 */
	private byte[] signText() throws SignatureException,
			UnsupportedEncodingException {
		// Signature.update and sign must run in this order; sign resets the engine, so each call
		// signs only this text. The engine must already be initialised for signing, or update
		// throws SignatureException.
		signatureEngine.update(text.getBytes("UTF-8"));
		return signatureEngine.sign();
	}

	/**
	 * @param companyName
	 * @param productName
	 * @param productVersion
	 * @return the hash (in hex format) of the concatenation of
	 *         {companyName+productName+productVersion}.
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	private String identityHash(String companyName, String productName,
			String productVersion) throws NoSuchAlgorithmException,
			UnsupportedEncodingException {
		StringBuilder concatenated = new StringBuilder();
		// Concatenated with no separator, so different splits of the same characters, such as
		// "ab"+"c" and "a"+"bc", give the same hash. A null part is appended as "null".
		concatenated.append(companyName).append(productName)
				.append(productVersion);
		return SwidGenerator.toHex(MessageDigest.getInstance("SHA-1").digest(
				concatenated.toString().getBytes("UTF-8")));
	}

	/**
	 * @return the SHA-1 digest of the input as uppercase hex, split into
	 *         hyphen-separated groups of 8 characters
	 */
	private String pkpToUuid(byte[] pkp) throws NoSuchAlgorithmException, ParseException{
		String hashHex = SwidGenerator.toHex(MessageDigest.getInstance(
				"SHA-1").digest(pkp));
		// Same grouping as in generate: 40 hex characters into five hyphen-separated groups of 8.
		hashHex = hashHex.substring(0, 8) + "-" + hashHex.substring(8, 16)
				+ "-" + hashHex.substring(16, 24) + "-"
				+ hashHex.substring(24, 32) + "-" + hashHex.substring(32);

		return hashHex.toUpperCase();
	}

	/**
	 * @param hash
	 * @return the hexadecimal String representation of a byte array.
	 */
	private static String toHex(byte[] hash) {
		// The Formatter writes to an internal StringBuilder, so no I/O resource is held.
		Formatter formatter = new Formatter();
		byte[] bytes = hash;
		int length = bytes.length;
		for (int i = 0; i < length; i++) {
			byte b = bytes[i];
			// "%02x" keeps leading zeros, so each byte yields exactly two characters; the byte is
			// formatted as its unsigned value, e.g. -1 gives "ff". An empty array gives an empty
			// string.
			formatter.format("%02x", Byte.valueOf(b));
		}
		return formatter.toString();
	}

	private String signCanonical(String text)
			throws org.apache.xml.security.c14n.InvalidCanonicalizerException,
			IOException, ParserConfigurationException, SAXException,
			org.apache.xml.security.c14n.CanonicalizationException,
			SignatureException {
		// canonical XML 20010315 = Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS =
		// "http://www.w3.org/TR/2001/REC-xml-c14n-20010315"
		org.apache.xml.security.c14n.Canonicalizer canonicalizer = org.apache.xml.security.c14n.Canonicalizer
				.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		// Canonicalization (C14N without comments) is applied before signing so that equivalent
		// XML serialisations give the same signed bytes; the text must be well-formed XML or
		// parsing fails.
		byte[] canonicalized = canonicalizer.canonicalize(text
				.getBytes("UTF-8"));
		signatureEngine.update(canonicalized);
		byte[] pkpDigest = signatureEngine.sign();
		return ByteCodec.encode(pkpDigest);
	}

	private String digestCanonical(String text)
			throws org.apache.xml.security.c14n.InvalidCanonicalizerException,
			IOException, ParserConfigurationException, SAXException,
			org.apache.xml.security.c14n.CanonicalizationException {

		org.apache.xml.security.c14n.Canonicalizer canonicalizer = org.apache.xml.security.c14n.Canonicalizer
				.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
		byte[] canonicalized = canonicalizer.canonicalize(text
				.getBytes("UTF-8"));
		// The canonical bytes are decoded and re-encoded as UTF-8 before digesting, which yields
		// the same bytes because canonical XML output is UTF-8.
		String canonicalzedString = new String(canonicalized, "UTF-8");
		// Uses the digest supplied to the constructor; MessageDigest.digest resets it, so repeated
		// calls do not carry state over.
		byte[] digest = this.digest.digest(canonicalzedString.getBytes("UTF-8"));
		return ByteCodec.encode(digest);
	}

	/**
	 * @return the certificate
	 */
	public final X509Certificate getCertificate() {
		return certificate;
	}

	/**
	 * @return the signature
	 */
	public final byte[] getSignature() {
		return signature;
	}

	/**
	 * @param signature
	 *            the signature to set
	 */
	private void setSignature(byte[] signature) {
		this.signature = signature;
	}

	/**
	 * @return the tagId
	 */
	public final String getTagId() {
		return tagId;
	}

	/**
	 * @param tagId
	 *            the tagId to set
	 */
	private void setTagId(String tagId) {
		this.tagId = tagId;
	}

	/**
	 * @return the swid
	 */
	public final String getSwid() {
		return swid;
	}

	/**
	 * @param swid
	 *            the swid to set
	 */
	private void setSwid(String swid) {
		this.swid = swid;
	}

	/**
	 * @return the uuid
	 */
	public final String getUuid() {
		return uuid;
	}

	/**
	 * @param uuid
	 *            the uuid to set
	 */
	private void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/**
	 * @param text
	 * @return the encoded String representation of the given bytes.
	 */
	private static String identityHashOf(byte[] text) {
		return ByteCodec.encode(text);
	}

	/**
	 * Leaves every field null; generate and the canonical methods then fail with
	 * NullPointerException.
	 */
	public SwidGenerator() {
	}
}
