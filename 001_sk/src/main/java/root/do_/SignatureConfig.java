package root.do_;

import org.apache.xml.security.Init;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Holds the keystore, the certificate, a Signature initialised for signing and a SHA-256 digest;
 * the full constructor fails if the alias has no private key or the password is wrong.
 */
public class SignatureConfig {

	public String keystore_path;
	public String alias;
	public String password;
	public KeyStore keyStore;
	public Signature signature;
	public X509Certificate certificate;
	public String swid;
	public String url;
	public String port;
	public MessageDigest messageDigest;
	public boolean debug;
	public int timeout;

	public SignatureConfig(KeyStore keyStore_, String alias_, String password_, String swid_, String url_, String port_) throws NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException, InvalidKeyException {
		this.debug = false;
		// The default timeout is 2000 ms.
		this.timeout = 2000;
		this.keyStore = keyStore_;
		this.certificate = (java.security.cert.X509Certificate) keyStore_.getCertificate(alias_);
		this.signature = Signature.getInstance("SHA256withRSA");
		// A null password throws NullPointerException; a key that is not a PrivateKey causes a
		// ClassCastException.
		this.signature.initSign((PrivateKey) keyStore_.getKey(alias_, password_.toCharArray()));
		this.swid = swid_;
		this.url = url_;
		this.port = port_;
		this.alias = alias_;
		this.password = password_;
		// Initialises the XML security library before it is used.
		Init.init();
		messageDigest = MessageDigest.getInstance("SHA-256");

	}

	/**
	 * Získanie vopred nastaveného ttl pre odoslané správy
	 *
	 * @return hodnota ttl vyjadrená v ms
	 */
	public final int getTimeout() {
		return this.timeout;
	}

	/**
	 * Nastavenie ttl pre zaslanie odozvy
	 *
	 * @param timeout_ hodnota ttl vyjadrená v ms
	 */
	public final void setTimeout(int timeout_) {
		this.timeout = timeout_;
	}

	private boolean isDebug() {
		return debug;
	}

	/**
	 * Nastavenie debug módu (debug mód zostáva vždy vypnutý, hodnota parametra sa ignoruje)
	 *
	 * @param debug_ - požadovaná hodnota debug módu
	 */
	public final void setDebug(boolean debug_) {
		// Debug always stays false, whatever value is passed in.
		this.debug = false;
	}

	/**
	 * Získanie správnej url adresy do ktorej sa budu posielať žiadosti
	 *
	 * @return Url adresa na zaslanie dat.
	 */
	public final String getUrl() {
		return this.url;
	}

	private void setUrl(String url_) {
		this.url = url_;
	}
	
	/**
	 * Získanie portu pre zasielanie správ
	 *
	 * @return hodnota portu pre zaslanie dat
	 */
	public final String getPort() {
		return this.port;
	}

	private void setPort(String port_) {
		this.port = port_;
	}
	

	/**
	 * Získanie keystore, z ktorého sa načíta kľúč a certifikát
	 *
	 * @return java keystore Objekt
	 */
	public final KeyStore getKeyStore() {
		return this.keyStore;
	}

	private void setKeyStore(KeyStore keyStore_) {
		this.keyStore = keyStore_;
	}

	/**
	 * Získanie objektu signature (SHA256withRSA) inicializovaného súkromným kľúčom
	 *
	 * @return Objekt java.security.Signature
	 */
	public final Signature getSignature() {
		return this.signature;
	}

	private void setSignature(Signature signature_) {
		this.signature = signature_;
	}

	/**
	 * Získanie objektu MessageDigest (SHA-256)
	 *
	 * @return Objekt MessageDigest
	 */
	public final MessageDigest getMessageDigest() {
		return this.messageDigest;
	}

	private void setMessageDigest(MessageDigest messageDigest_) {
		this.messageDigest = messageDigest_;
	}

	/**
	 * Získanie certifikátu z keystore pre zadaný alias
	 *
	 * @return Objekt X509Certificate
	 */
	public final X509Certificate getCertificate() {
		return this.certificate;
	}

	private void setCertificate(X509Certificate certificate_) {
		this.certificate = certificate_;
	}

	/**
	 * Získanie cesty ku keystore
	 *
	 * @return cesta ku keystore
	 */
	public final String getKeystorePath() {
		return this.keystore_path;
	}

	private void setKeystorePath(String keystore_path_) {
		this.keystore_path = keystore_path_;
	}
	
	/**
	 * Získanie aliasu certifikátu v keystore
	 *
	 * @return alias certifikátu
	 */
	public final String getAlias() {
		return this.alias;
	}

	private void setAlias(String alias_) {
		this.alias = alias_;
	}
	
	/**
	 * Získanie hesla k certifikátu
	 *
	 * @return Heslo k certifikátu
	 */
	public final String getPassword() {
		return this.password;
	}

	private void setPassword(String password_) {
		this.password = password_;
	}
	
	/**
	 * Získanie SWID
	 *
	 * @return SWID
	 */
	public final String getSwid() {
		return this.swid;
	}

	private void setSwid(String swid_) {
		this.swid = swid_;
	}	

	/**
	 * The empty constructor leaves every field null, timeout at 0 and debug at false; the getters
	 * then return null.
	 */
	public SignatureConfig() {
	}

	private static String getDateTime() {
		SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
		SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");
		Date now = new Date();
		return sdfDate.format(now) + sdfTime.format(now);
	}

	// zapíše obsah do súboru log_<yyyyMMddHHmmss>.txt
	private static void writeLog(String content) {
		try {
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
			SimpleDateFormat sdfTime = new SimpleDateFormat("HHmmss");
			Date now = new Date();
			BufferedWriter out = new BufferedWriter(new FileWriter("log_" + sdfDate.format(now) + sdfTime.format(now) + ".txt"));
			out.write(content);
			// close is not called if write throws, so the file handle stays open.
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
