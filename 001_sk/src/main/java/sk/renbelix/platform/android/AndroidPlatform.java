/*
 * Supplies the Android-side platform services: device drivers chosen from a connection string, TLS
 * sockets with hostname checking, PEM key parsing, Base64 decoding and Bouncy Castle provider
 * registration. init stores the application Context in a static field. The RS232 driver, the RS232
 * port listing and getDataDirectory read that field later, so init with a Context must come first.
 * Socket creation branches on the API level, performs the handshake and checks the host name with
 * the default HTTPS verifier before returning the socket.
 */
package sk.renbelix.platform.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.openssl.PEMDecryptorProvider;
import org.spongycastle.openssl.PEMEncryptedKeyPair;
import org.spongycastle.openssl.PEMException;
import org.spongycastle.openssl.PEMKeyPair;
import org.spongycastle.openssl.PEMParser;
import org.spongycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.spongycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.spongycastle.util.encoders.Base64;

import root.byte_.ErrorCodeException;
import root.float_.BitmapRenderer;

import sk.renbelix.ekasask.Configuration;
import sk.renbelix.ekasask.EKasaException;
import sk.renbelix.ekasask.printer.PrinterRenderer;
import sk.renbelix.ekasask.printer.RendererWorker;

public class AndroidPlatform {
	/**
	 * Holds the application context, not the caller's own, and stays null until init receives a
	 * non-empty argument list.
	 */
	@SuppressLint("StaticFieldLeak")
	private static Context context;

	public static void init(Object... objects) {
		// With no arguments the stored context is left as it was. A first argument that is not a
		// Context throws ClassCastException, and any extra arguments are ignored.
		if (objects == null || objects.length == 0) {
			return;
		}
		context = ((Context) objects[0]).getApplicationContext();
	}

	public static void createPrinterRendererInstance() throws EKasaException {
		// Creates a new bitmap renderer on each call and hands it to
		// RendererWorker.setPrinterRenderer.
		PrinterRenderer renderer = new BitmapRenderer.Factory().createInstance();
		RendererWorker.setPrinterRenderer(renderer);
	}

	/**
	 * The connection string is split on ':'. The type comes first; "rs232", "bt" or "tcp" is
	 * matched as a case-insensitive substring. An unknown type throws ErrorCodeException(5).
	 */
	public static root.catch_.PhysicalDriver createPhysicalDriverInstance(String connectionString) throws ErrorCodeException {
		// For example, "tcp:host|9100" splits into "tcp" and "host|9100", so only the pipe may
		// separate values inside a part.
		String[] conStrSplitted = connectionString.split(":");
		// String.split drops trailing empty strings, so an input made only of colons, such as ":",
		// yields zero parts and ends here.
		if (conStrSplitted.length == 0) {
			throw new ErrorCodeException(5);
		}
		// The checks run in the order rs232, bt, tcp and match substrings, so a type containing
		// more than one of these takes the first match.
		if (conStrSplitted[0].toLowerCase().contains("rs232")) {
			// default VID/PID, used when the connection string does not carry a valid pair
			int[] vidPidPair = { 1027, 24577 };
			// Expects "rs232:vid|pid:baud". A missing or non-numeric pair falls back to the
			// defaults through the catch below, while the third part is still read for the baud
			// rate.
			String[] tmp = conStrSplitted[1].split("\\|");
			try {
				int vid = Integer.parseInt(tmp[0]);
				int pid = Integer.parseInt(tmp[1]);

				vidPidPair[0] = vid;
				vidPidPair[1] = pid;
			} catch (Exception e) {
				// keep the defaults
			}
			return new root.short_.Rs232Driver(context, vidPidPair[0], vidPidPair[1],
					root.short_.Rs232Driver.BaudRate.fromBaudRate(conStrSplitted[2]),
					Configuration.getChduCommunicationTimeout(), 4096);
		} else if (conStrSplitted[0].toLowerCase().contains("bt")) {
			// The whole second part is passed as the Bluetooth port name.
			return new root.final_.BluetoothRfcommPort(conStrSplitted[1], Configuration.getChduCommunicationTimeout());
		} else if (conStrSplitted[0].toLowerCase().contains("tcp")) {
			// The TCP form is "tcp:host|port". A non-numeric port throws NumberFormatException
			// instead of ErrorCodeException.
			String[] tmp = conStrSplitted[1].split("\\|");
			return new root.double_.SocketPhysicalDriver(tmp[0], Integer.parseInt(tmp[1]),
					Configuration.getChduCommunicationTimeout());
		} else {
			throw new ErrorCodeException(5);
		}
	}

	/**
	 * Throws NullPointerException if init never stored a context.
	 */
	public static File getDataDirectory() {
		return context.getFilesDir();
	}

	/**
	 * Uses the same substring matching as createPhysicalDriverInstance; tcp and every other type
	 * give an empty array.
	 */
	public static String[] getAvailableConnectionPorts(String type) {
		if (type.toLowerCase().contains("rs232")) {
			return root.short_.Rs232Driver.listPorts(context);
		} else if (type.toLowerCase().contains("bt")) {
			return root.final_.BluetoothRfcommPort.listPorts();
		} else
			return new String[] {};
	}

	public static SSLSocket createSSLSocket(String address, int port, int timeout)
			throws UnknownHostException, IOException, NoSuchAlgorithmException, KeyManagementException {
		// API 19 and older get a TLS context with default managers, wrapped in root.super_.TlsSocketFactory.
		// Newer levels use the platform default factory. The read timeout is set before connect,
		// and connect uses the same timeout.
		if (Build.VERSION.SDK_INT <= 19) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, null);
			root.super_.TlsSocketFactory socketFactory = new root.super_.TlsSocketFactory(sslContext.getSocketFactory());
			SSLSocket sock = (SSLSocket) socketFactory.createSocket();
			sock.setSoTimeout(timeout);
			sock.connect(new InetSocketAddress(address, port), timeout);
			return verifyHostname(sock, address);
		} else {
			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			SSLSocket sock = (SSLSocket) factory.createSocket();
			sock.setSoTimeout(timeout);
			sock.connect(new InetSocketAddress(address, port), timeout);
			return verifyHostname(sock, address);
		}
	}

	/**
	 * Starts the handshake explicitly so the session exists before the check. On a mismatch the
	 * socket is closed before the exception is thrown, so callers never receive an unverified
	 * socket.
	 */
	private static SSLSocket verifyHostname(SSLSocket sock, String host) throws IOException {
		sock.startHandshake();
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sock.getSession())) {
			sock.close();
			throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
		}
		return sock;
	}

	/**
	 * Layers TLS over a socket that is already connected. autoClose true means closing the TLS
	 * socket also closes the tunnel. The url value serves as both the TLS peer name and the name
	 * that is verified.
	 */
	public static SSLSocket createSSLSocket(Socket tunnel, String url, int port)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {
		if (Build.VERSION.SDK_INT <= 19) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, null);
			root.super_.TlsSocketFactory socketFactory = new root.super_.TlsSocketFactory(sslContext.getSocketFactory());
			return verifyHostname((SSLSocket) socketFactory.createSocket(tunnel, url, port, true), url);
		} else {
			SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
			return verifyHostname((SSLSocket) factory.createSocket(tunnel, url, port, true), url);
		}
	}

	/**
	 * Reads the first PEM object and converts it to a public key; the cast throws
	 * ClassCastException for a non-RSA key. The parser is closed on every path.
	 */
	public static RSAPublicKey parsePublicKey(String pem) throws IOException {
		PEMParser pemParser = new PEMParser(new BufferedReader(new StringReader(pem)));
		try {
			SubjectPublicKeyInfo pub = SubjectPublicKeyInfo
					.getInstance(pemParser.readObject());
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			return (RSAPublicKey) converter.getPublicKey(pub);
		} catch (PEMException e) {
			throw e;
		} finally {
			pemParser.close();
		}
	}

	/**
	 * Accepts a plain or a password-encrypted key pair and returns only the private half. Any
	 * other first PEM object, such as a bare public key, throws IOException.
	 */
	public static RSAPrivateKey parsePrivateKey(String pem, String password) throws IOException {
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		PEMDecryptorProvider decProv = new JcePEMDecryptorProviderBuilder().build(password.toCharArray());

		PEMParser pemParser = new PEMParser(new BufferedReader(new StringReader(pem)));
		try {
			Object ret = pemParser.readObject();
			KeyPair pair;
			if (ret instanceof PEMKeyPair) {
				pair = converter.getKeyPair((PEMKeyPair) ret);
			} else if (ret instanceof PEMEncryptedKeyPair) {
				pair = converter.getKeyPair(((PEMEncryptedKeyPair) ret).decryptKeyPair(decProv));
			} else {
				throw new IOException("Didn't find OpenSSL key");
			}
			return (RSAPrivateKey) pair.getPrivate();
		} finally {
			pemParser.close();
		}
	}

	public static byte[] base64Decode(String data) {
		return Base64.decode(data);
	}

	@SuppressWarnings("unused")
	private static Context getContext() {
		return context;
	}

	public static void addCryptoProvider() {
		Security.addProvider(new BouncyCastleProvider());
	}
}
